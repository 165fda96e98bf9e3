/*
 * Renders the settings page of one group chat and turns each tap into navigation, a toast, a
 * confirmation dialog or a call on GroupChatSettingsScreenModel. The screen model owns the group
 * and member state, which this composable collects as flows. It also exposes a finish flow; once
 * that emits true, the screen acknowledges it and returns the user to the navigator root with the
 * home tab index reset to 0. Remembered local flags decide which dialog is open. A reward setting,
 * read first from RewardSettingCache and then refreshed from WalletApi, decides together with the
 * group's fields whether the contribution entry appears. A scrolling column of sections sits under
 * a floating top bar whose look follows the scroll offset.
 */
package com.telravo.app.features.group

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.telravo.app.api.WalletApi
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.ui.IosConfirmDialog
import com.telravo.app.core.ui.clearFocusOnTap
import com.telravo.app.core.util.PlatformClipboard
import com.telravo.app.features.chat.search.MessageSearchScreen
import com.telravo.app.features.group.management.GroupManagementScreen
import com.telravo.app.features.group.members.AllMembersScreen
import com.telravo.app.features.group.widgets.ChatSettingsSection
import com.telravo.app.features.group.widgets.ContributionSection
import com.telravo.app.features.group.widgets.GroupInfoSection
import com.telravo.app.features.group.widgets.GroupSettingsTopBar
import com.telravo.app.features.group.widgets.MembersSection
import com.telravo.app.features.group.widgets.MenuSection
import com.telravo.app.features.group.widgets.NicknameSection
import com.telravo.app.features.group.widgets.SettingsActionButton
import com.telravo.app.features.home.HomeScreen
import com.telravo.app.features.profile.FriendProfileScreen
import com.telravo.app.features.profile.settings.GroupRedPacketRecordScreen
import com.telravo.app.features.profile.settings.InformScreen
import com.telravo.app.features.profile.settings.ReportTarget
import com.telravo.app.features.tips.RewardRecordScreen
import com.telravo.app.features.tips.RewardSettingCache
import kotlinx.coroutines.flow.collectLatest

/**
 * Voyager screen for a single group. conversationID defaults to an empty string, in which case
 * message search relies on the screen model's resolveConversationID lookup.
 */
class GroupChatSettingsScreen(
    private val groupId: String,
    private val conversationID: String = "",
) : Screen {
    @Composable
    override fun Content() {
        // currentOrThrow fails if this screen is composed outside a Voyager Navigator.
        val navigator = LocalNavigator.currentOrThrow
        // rememberScreenModel keeps one model for this screen across recompositions, so groupId
        // and conversationID are read only when the model is first created.
        val screenModel =
            rememberScreenModel { GroupChatSettingsScreenModel(groupId, conversationID) }
        val group by screenModel.chatGroup.collectAsState()
        val members by screenModel.members.collectAsState()
        val scrollState = androidx.compose.foundation.rememberScrollState()
        // derivedStateOf turns the scroll offset, measured in pixels, into a boolean, so readers
        // recompose only when it crosses 60 and not on every scrolled pixel.
        val isCollapsed by androidx.compose.runtime.remember {
            androidx.compose.runtime.derivedStateOf { scrollState.value > 60 }
        }
        // Because it is keyed on the boolean, this effect restarts only when the header flips
        // between expanded and collapsed, and it pushes each new value into the model.
        androidx.compose.runtime.LaunchedEffect(isCollapsed) {
            screenModel.updateHeaderScrolled(isCollapsed)
        }

        androidx.compose.runtime.LaunchedEffect(Unit) {
            // The collector lives as long as the composition. On true, the model is acknowledged
            // before navigating; then home tab index 0 is selected and every screen above the root
            // is popped.
            screenModel.finish.collectLatest { f ->
                if (f) {
                    screenModel.onFinishHandled()
                    HomeScreen.selectedTabState.value = 0
                    navigator.popUntilRoot()
                }
            }
        }

        // 打赏设置（用于判断当前用户是否能看贡献值）
        var rewardSetting by androidx.compose.runtime.remember {
            // Starts from the cached setting, so the contribution check can pass on the first
            // frame without waiting for the network.
            androidx.compose.runtime.mutableStateOf(RewardSettingCache.get(groupId))
        }
        androidx.compose.runtime.LaunchedEffect(groupId) {
            // runCatching swallows any failure and a null response is ignored, leaving the cached
            // value in place. Only a non-null result is written back to the cache and to state,
            // which re-evaluates canSeeContribution.
            runCatching { WalletApi.getRewardSetting(groupId, showError = false) }
                .onSuccess { fresh ->
                    if (fresh != null) {
                        RewardSettingCache.put(groupId, fresh)
                        rewardSetting = fresh
                    }
                }
        }

        // Each flag shows one dialog declared after the main layout. The flags live in remember,
        // so they reset when this screen leaves composition.
        var showClearHistoryDialog by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
        var showLogoutDialog by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
        var showRemarkDialog by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
        var showNoticeDialog by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }

        // 角色判断：memberType 为 master 表示群主
        val isOwner = group.memberType == "master"

        // 是否展示「群贡献值」入口：
        //   群主本人，或打赏设置中的收款人（按 receiverUserId / receiverUserNo 匹配）可见。
        //   必须 configReward=="Y"。
        val currentServerUserId = com.telravo.app.core.storage.AccountManager.currentServerUserId
        // Example: configReward "Y", memberType "member", receiverUserId 1001 and a current server
        // user id of "1001" make the entry visible. With configReward "N" it stays hidden even for
        // the owner. The numeric receiverUserId is converted to a string before the comparison.
        val canSeeContribution = group.configReward == "Y" && (
            group.memberType == "master" ||
                rewardSetting?.receiverUserId?.toString() == currentServerUserId ||
                rewardSetting?.receiverUserNo == currentServerUserId
            )

        val focusManager = androidx.compose.ui.platform.LocalFocusManager.current
        // The Box stacks the scrolling column and the top bar; the bar is declared last, so it
        // draws above the content.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFFF9FAFB))
                .systemBarsPadding()
                .clearFocusOnTap(focusManager),
            contentAlignment = Alignment.TopStart,
        ) {
            // This column drives scrollState, the same state that feeds isCollapsed.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(scrollState)
                    .padding(horizontal = 12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Top spacer — leave room for the floating header
                Spacer(modifier = Modifier.height(60.dp))

                // Tapping a member either shows a toast, when shouldBlockByMemberProtection
                // returns true for the viewer's role, the member's role and canViewBusinessCard,
                // or opens FriendProfileScreen with the GROUP source. onViewAll and onSetAdmin
                // both open AllMembersScreen with the same arguments.
                MembersSection(
                    members = members,
                    chatGroup = group,
                    onMember = { member ->
                        if (shouldBlockByMemberProtection(group.memberType, member.memberType, group.canViewBusinessCard)) {
                            AppToast.show("已开启群成员保护，无法查看非好友资料")
                        } else {
                            navigator.push(FriendProfileScreen(member.userId, member.nickname, member.portrait, com.telravo.app.api.model.FriendSource.GROUP))
                        }
                    },
                    onInvite = { navigator.push(SelectFriendsScreen(groupId)) },
                    onKick = { navigator.push(SelectGroupMembersScreen(groupId, MemberAction.KICK, group.memberType)) },
                    onViewAll = { navigator.push(AllMembersScreen(groupId, group.memberType, group.canViewBusinessCard)) },
                    onSetAdmin = { navigator.push(AllMembersScreen(groupId, group.memberType, group.canViewBusinessCard)) },
                )
                SectionSpacer()

                GroupInfoSection(
                    chatGroup = group,
                    onQr = {
                        navigator.push(GroupQrCodeScreen(group.groupId, group.groupName, group.portrait, group.groupNo))
                    },
                    onNoticeView = { showNoticeDialog = true },
                    onManage = { navigator.push(GroupManagementScreen(groupId, conversationID)) },
                    onCopyNo = {
                        val no = group.groupNo.ifBlank { group.groupId }
                        if (no.isNotBlank()) {
                            // The group number falls back to the group id when blank. If both are
                            // blank, nothing is copied and no toast appears.
                            PlatformClipboard.copy(no)
                            AppToast.show("已复制群号: $no")
                        }
                    },
                )
                SectionSpacer()

                NicknameSection(chatGroup = group, onEdit = { showRemarkDialog = true })
                SectionSpacer()

                if (canSeeContribution) {
                    // The section and its spacer are added together, so hiding the entry leaves no
                    // extra gap.
                    ContributionSection(chatGroup = group, onClick = { navigator.push(RewardRecordScreen(groupId)) })
                    SectionSpacer()
                }

                // Message search needs a conversation ID: the one passed in, else the group's,
                // looked up. With none found it falls back to showTodo.
                MenuSection(
                    onHistory = {
                        val cid = screenModel.resolveConversationID()
                        if (cid.isNotBlank()) {
                            navigator.push(MessageSearchScreen(cid, true))
                        } else {
                            screenModel.showTodo()
                        }
                    },
                    onRedPacket = { navigator.push(GroupRedPacketRecordScreen(groupId)) },
                    onInvite = {
                        // 群主可关闭成员邀请权限：configInvite='N' 且当前用户非群主/管理员时禁止
                        val blocked = group.configInvite == "N" &&
                            group.memberType != "master" && group.memberType != "manager"
                        if (blocked) {
                            // Example: configInvite "N" with memberType "manager" still opens
                            // SelectFriendsScreen, while a plain member gets this toast. Any
                            // configInvite value other than "N" never blocks.
                            AppToast.show("群主已关闭群成员邀请权限")
                        } else {
                            navigator.push(SelectFriendsScreen(groupId))
                        }
                    },
                )
                SectionSpacer()

                // Top and do-not-disturb toggles are handed straight to setTop and setDisturb
                // through method references.
                ChatSettingsSection(
                    chatGroup = group,
                    onTop = screenModel::setTop,
                    onDisturb = screenModel::setDisturb,
                )
                SectionSpacer()

                // 举报群聊（普通成员也能操作）
                SettingsActionButton(
                    title = "举报群聊",
                    onClick = { navigator.push(InformScreen(ReportTarget.Group(groupId))) },
                    textColor = Color(0xFFE53935),
                )
                SectionSpacer()

                SettingsActionButton(title = "清空聊天记录", onClick = { showClearHistoryDialog = true }, textColor = Color(0xFFE53935))
                SectionSpacer()

                // The same button dissolves the group for the owner and leaves it for anyone else.
                // Both paths reach screenModel.logout through the dialog; only the wording
                // differs.
                SettingsActionButton(
                    title = if (isOwner) "解散群聊" else "退出群聊",
                    onClick = { showLogoutDialog = true },
                    textColor = Color(0xFFE53935),
                )

                Spacer(modifier = Modifier.height(40.dp))
            }

            // Receives isCollapsed so its look can change once the content scrolls past the
            // threshold. It overlays the 60.dp spacer at the top of the column.
            GroupSettingsTopBar(
                scrolled = isCollapsed,
                title = group.groupName,
                onBack = { navigator.pop() },
            )
        }

        // Dialogs are declared after the Box, so they sit outside the scrolling content. Each
        // confirm clears its flag before calling the model.
        if (showClearHistoryDialog) {
            IosConfirmDialog(
                title = "提示",
                message = "确定要清空该群的聊天记录吗？",
                confirmColor = Color(0xFFE53935),
                onConfirm = {
                    showClearHistoryDialog = false
                    screenModel.clearHistory()
                },
                onDismiss = { showClearHistoryDialog = false },
            )
        }

        if (showLogoutDialog) {
            IosConfirmDialog(
                title = if (isOwner) "解散群聊" else "退出群聊",
                message = if (isOwner) "解散后该群的所有成员将被移出，确定继续？" else "退出后将不再接收该群消息，确定继续？",
                confirmColor = Color(0xFFE53935),
                onConfirm = {
                    showLogoutDialog = false
                    screenModel.logout()
                },
                onDismiss = { showLogoutDialog = false },
            )
        }

        if (showRemarkDialog) {
            // Input is capped at 20 characters. onCleared writes an empty remark at once and
            // leaves the dialog open, whereas confirm closes the dialog first and then saves the
            // new name.
            BeautifulInputDialog(
                title = "修改群内昵称",
                initial = group.memberRemark,
                placeholder = "请输入群内昵称",
                maxLength = 20,
                onCancel = { showRemarkDialog = false },
                onConfirm = { newName -> showRemarkDialog = false; screenModel.setMemberRemark(newName) },
                onCleared = { screenModel.setMemberRemark("") },
            )
        }

        if (showNoticeDialog) {
            // Only an empty notice gets the placeholder text; a notice made only of spaces is
            // shown as is.
            val noticeMsg = if (group.notice.isEmpty()) "暂无群公告" else group.notice
            // Passes null as cancelText. Confirm and dismiss both just close the notice view.
            IosConfirmDialog(
                title = "群公告",
                message = noticeMsg,
                cancelText = null,
                onConfirm = { showNoticeDialog = false },
                onDismiss = { showNoticeDialog = false },
            )
        }
    }
}
