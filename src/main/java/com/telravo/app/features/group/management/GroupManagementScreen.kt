/*
 * Builds the group management page, where a member views and edits a chat group's profile, join
 * rules, permissions, red packet, reward and messaging settings, and where the owner can dissolve
 * the group. GroupManagementScreenModel owns the data: the screen collects its chatGroup and
 * avatarUploading flows, and renders every row from the current chatGroup. Switches, dialogs and
 * the image picker send user choices back to the model through its edit methods. Rows that open a
 * sub-page push another Voyager screen. When the navigator stack shrinks back to this page, the
 * screen asks the model to refresh, so edits made on sub-pages show up here.
 */
package com.telravo.app.features.group.management

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import cafe.adriel.voyager.core.model.rememberScreenModel
import coil3.compose.AsyncImage
import com.telravo.app.api.WalletApi
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.ui.IosConfirmDialog
import com.telravo.app.core.ui.clearFocusOnTap
import com.telravo.app.core.util.PlatformClipboard
import com.telravo.app.features.chat.widgets.picker.IosStyleImagePickerSheet
import com.telravo.app.features.chat.widgets.picker.PhotoItem
import com.telravo.app.features.group.MemberAction
import com.telravo.app.features.group.MultiMemberActionScreen
import com.telravo.app.features.group.SelectFriendsScreen
import com.telravo.app.features.group.SelectGroupMembersScreen
import com.telravo.app.features.group.expansion.GroupExpansionScreen
import com.telravo.app.features.group.members.AllMembersScreen
import com.telravo.app.features.group.widgets.GroupSettingsTopBar
import com.telravo.app.features.group.widgets.SettingsArrowRow
import com.telravo.app.features.group.widgets.SettingsCard
import com.telravo.app.features.group.widgets.SettingsDivider
import com.telravo.app.features.group.widgets.SettingsSwitchRow
import com.telravo.app.features.profile.settings.GroupMemberLogsScreen
import com.telravo.app.features.profile.settings.GroupUnclaimedRedPacketScreen
import com.telravo.app.features.tips.RewardSettingCache
import com.telravo.app.features.tips.TipSettingsScreen
import kotlinx.coroutines.launch

/**
 * A Voyager screen for one group. conversationID defaults to an empty string and is passed to the
 * screen model and to GroupExpansionScreen without being checked here.
 */
class GroupManagementScreen(
    private val groupId: String,
    private val conversationID: String = ""
) : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        val focusManager = LocalFocusManager.current
        // rememberScreenModel keeps one model for this screen entry while it stays on the
        // navigator stack, so the state survives recomposition. Because the factory lambda only
        // runs when no model exists yet, a later change to groupId or conversationID would not
        // rebuild the model.
        val screenModel = rememberScreenModel { GroupManagementScreenModel(groupId, conversationID) }

        // chatGroup is read on every recomposition, and every switch and label below is derived
        // from it. A switch therefore only flips once the model publishes an updated chatGroup,
        // not when the user taps it.
        val chatGroup by screenModel.chatGroup.collectAsState()
        val avatarUploading by screenModel.avatarUploading.collectAsState()

        val scrollState = rememberScrollState()
        // scrollState.value is the scroll offset in pixels. Wrapping the comparison in
        // derivedStateOf means readers recompose only when the offset crosses 60, not on every
        // scrolled pixel.
        val isScrolled by remember { derivedStateOf { scrollState.value > 60 } }

        // Keyed on isScrolled, so the model hears only about changes of that flag. Scrolling
        // within one side of the threshold does not trigger it.
        LaunchedEffect(isScrolled) {
            screenModel.updateHeaderScrolled(isScrolled)
        }

        // memberType is compared as a raw string. Only "master" counts as owner.
        val isMaster = chatGroup.memberType == "master"
        // The admin check covers both the owner and "manager", so the owner also sees every block
        // guarded by isAdmin.
        val isAdmin = chatGroup.memberType == "master" || chatGroup.memberType == "manager"

        // 图片选择器显示状态
        var showImagePicker by remember { mutableStateOf(false) }

        // The scope is tied to this composable and is cancelled when the screen leaves
        // composition.
        val scope = rememberCoroutineScope()

        // Dissolving the group sets finish. Every screen back to the root is then popped, since
        // the pages under this one belong to a group that is gone.
        LaunchedEffect(Unit) {
            // Keyed on Unit, so the watcher starts once when the screen enters composition and is
            // not restarted by recomposition.
            observeFinish(screenModel, navigator)
        }

        // 预取打赏设置，供打赏设置行展示摘要
        LaunchedEffect(groupId) {
            // Any failure is swallowed, and a null result is not cached. In either case the reward
            // settings row falls back to its placeholder subtitle, or to whatever the cache
            // already holds for this group.
            try {
                val data = WalletApi.getRewardSetting(groupId, false)
                if (data != null) {
                    RewardSettingCache.put(groupId, data)
                }
            } catch (_: Exception) {
            }
        }

        // 从子页面返回时刷新群信息
        var lastStackSize by rememberSaveable { mutableIntStateOf(navigator.items.size) }
        // rememberSaveable keeps the last seen stack size across configuration changes. Example:
        // while this page sits at depth 3, pushing a sub-page makes the size 4, which is stored
        // without a refresh. Popping back gives 3 < 4, so refreshInfo runs and 3 is stored. Growth
        // never triggers a refresh.
        LaunchedEffect(navigator.items.size) {
            val size = navigator.items.size
            if (size < lastStackSize) {
                screenModel.refreshInfo()
            }
            lastStackSize = size
        }

        // A non-null value opens the text edit dialog at the end of Content. Setting it back to
        // null closes the dialog.
        var editField by remember { mutableStateOf<EditField?>(null) }

        // showDissolveConfirm shows the dissolve confirmation only while true, and both of its
        // buttons reset it.
        var showDissolveConfirm by remember { mutableStateOf(false) }
        // showDelayDialog opens the delay picker. Two paths set it: turning the delay switch on,
        // and tapping the delay time row.
        var showDelayDialog by remember { mutableStateOf(false) }
        // 开启延迟到账时，先选择延迟时间再提交
        var pendingEnableDelay by remember { mutableStateOf(false) }

        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFFF9FAFB))
                .systemBarsPadding()
                .clearFocusOnTap(focusManager)
        ) {
            // The Column scrolls under the top bar. GroupSettingsTopBar is drawn later in the same
            // Box and so sits above this content.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(scrollState)
                    .padding(horizontal = 15.dp)
            ) {
                // Together with the next spacer, this leaves room at the top so the first card
                // starts below the overlaid top bar instead of under it.
                Spacer(modifier = Modifier.height(60.dp))
                Spacer(modifier = Modifier.height(10.dp))

                // 基本信息卡片（头像+名称+ID+复制）
                SettingsCard {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 15.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // 头像区域（点击打开图片选择器，仅群主/管理员）
                        Box(
                            modifier = Modifier
                                .size(50.dp)
                                .clip(CircleShape)
                                .background(Color(0xFFE5E7EB))
                                .clickable {
                                    // The permission check comes first, so a non-admin sees the
                                    // permission message even while an upload is running. Only an
                                    // admin with no upload in progress can open the picker.
                                    if (!isAdmin) {
                                        AppToast.show("仅群主/管理员可修改群头像")
                                    } else if (avatarUploading) {
                                        AppToast.show("头像上传中...")
                                    } else {
                                        // The picker is opened by a state change that
                                        // IosStyleImagePickerSheet reads below.
                                        scope.launch { showImagePicker = true }
                                    }
                                }
                        ) {
                            // The current portrait is loaded into the circle. While
                            // avatarUploading is true, a dimmed overlay with a spinner is drawn
                            // over the image, and taps are refused by the click handler.
                            AsyncImage(
                                model = chatGroup.portrait,
                                contentDescription = null,
                                contentScale = ContentScale.Crop,
                                modifier = Modifier
                                    .size(50.dp)
                                    .clip(CircleShape)
                            )
                            if (avatarUploading) {
                                Box(
                                    modifier = Modifier
                                        .size(50.dp)
                                        .clip(CircleShape)
                                        .background(Color(0x80000000)),
                                    contentAlignment = Alignment.Center
                                ) {
                                    CircularProgressIndicator(
                                        color = Color.White,
                                        modifier = Modifier.size(22.dp),
                                        strokeWidth = 2.dp
                                    )
                                }
                            }
                        }
                        Spacer(modifier = Modifier.width(15.dp))
                        Column(
                            modifier = Modifier.weight(1f)
                        ) {
                            Text(
                                text = chatGroup.groupName,
                                color = Color.Black,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                            Spacer(modifier = Modifier.height(4.dp))
                            // The label shows groupNo unless it is empty. The copy button uses
                            // takeIf { it.isNotBlank() } instead, so a groupNo made only of spaces
                            // is displayed here but groupId is copied.
                            Text(
                                text = "群 ID: ${chatGroup.groupNo.ifEmpty { chatGroup.groupId }}",
                                color = Color(0xFF9CA3AF),
                                fontSize = 12.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                        Spacer(modifier = Modifier.width(8.dp))
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(4.dp))
                                .background(Color(0xFFF3F4F6))
                                .clickable {
                                    val idToCopy = chatGroup.groupNo.takeIf { it.isNotBlank() }
                                        ?: chatGroup.groupId
                                    // If both groupNo and groupId are blank, nothing is copied and
                                    // no toast appears.
                                    if (idToCopy.isNotBlank()) {
                                        PlatformClipboard.copy(idToCopy)
                                        AppToast.show("已复制群 ID: $idToCopy")
                                    }
                                }
                                .padding(horizontal = 8.dp, vertical = 4.dp)
                        ) {
                            Text(
                                text = "复制",
                                color = Color(0xFF6B7280),
                                fontSize = 12.sp
                            )
                        }
                    }
                    // "admin" is mapped to the admin label here, although isAdmin above only
                    // accepts "master" and "manager". Any other value, including an empty one,
                    // shows the ordinary-member label.
                    val roleText = when (chatGroup.memberType) {
                        "master" -> "群主"
                        "admin", "manager" -> "管理员"
                        else -> "普通成员"
                    }
                    // Renaming is owner-only. Other members get a toast instead of the dialog.
                    SettingsArrowRow(
                        title = "群名称",
                        value = chatGroup.groupName,
                        valueColor = Color.Black,
                        onClick = {
                            if (isMaster) {
                                // The key "groupName" must match the branch in the save handler of
                                // TextEditDialog, or the new value is dropped. The current name is
                                // passed in as the starting text.
                                editField = EditField("groupName", "修改群名称", chatGroup.groupName, 20)
                            } else {
                                AppToast.show("仅群主可操作")
                            }
                        }
                    )
                    SettingsDivider()
                    SettingsArrowRow(
                        title = "成员类别",
                        value = roleText,
                        valueColor = Color.Black,
                        onClick = null,
                        showArrow = false
                    )
                    SettingsDivider()
                    // The capacity is chosen in order: maxMembers when above 0, then memberTotal
                    // parsed as a positive Int, then 200. Example: maxMembers 0 with memberTotal
                    // "500" gives 500. maxMembers 0 with memberTotal "abc" gives 200. maxMembers
                    // 300 gives 300 whatever memberTotal holds.
                    val maxMembers = chatGroup.maxMembers.takeIf { it > 0L }?.toInt()
                        ?: chatGroup.memberTotal.toIntOrNull()?.takeIf { it > 0 }
                        ?: 200
                    // The expansion page gets chatGroup.groupId, or the constructor's groupId
                    // while the loaded group's id is blank.
                    SettingsArrowRow(
                        title = "群聊扩容",
                        value = "${chatGroup.memberSize}/$maxMembers",
                        valueColor = Color(0xFF3B82F6),
                        onClick = {
                            val targetId = chatGroup.groupId.ifBlank { groupId }
                            navigator.push(GroupExpansionScreen(targetId, conversationID))
                        }
                    )
                }

                Spacer(modifier = Modifier.height(20.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(50.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(Color(0xFFEEF2FF))
                            .clickable {
                                // The member list receives the caller's memberType and the raw
                                // canViewBusinessCard flag, so that page can adapt to this
                                // member's role and to the protection setting.
                                navigator.push(
                                    AllMembersScreen(groupId, chatGroup.memberType, chatGroup.canViewBusinessCard)
                                )
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = "群成员",
                            color = Color(0xFF4F46E5),
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(50.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(Color(0xFFFEF2F2))
                            .clickable { navigator.push(GroupUnclaimedRedPacketScreen(groupId)) },
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = "未领红包",
                            color = Color(0xFFEF4444),
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }

                Spacer(modifier = Modifier.height(20.dp))

                // 群公告
                SettingsCard {
                    // An empty notice shows a prompt as the subtitle. The dialog still opens with
                    // the empty string, not the prompt.
                    SettingsArrowRow(
                        title = "群公告",
                        subtitle = chatGroup.notice.ifEmpty { "请编辑群公告" },
                        onClick = {
                            if (isMaster) {
                                // The "notice" key routes the saved text to editNotice. This
                                // EditField also receives 1000 and false, where the group name
                                // call passes 20 and the default.
                                editField = EditField("notice", "修改群公告", chatGroup.notice, 1000, false)
                            } else {
                                AppToast.show("仅群主可操作")
                            }
                        }
                    )
                }

                Spacer(modifier = Modifier.height(20.dp))

                // 成员管理
                SettingsCard {
                    // Owner-only rows. The divider at the end of the block separates them from
                    // whichever row follows.
                    if (isMaster) {
                        SettingsArrowRow(
                            title = "设置管理员",
                            subtitle = "协助群主管理群聊",
                            onClick = {
                                navigator.push(
                                    MultiMemberActionScreen(groupId, MemberAction.SET_ADMIN, chatGroup.memberType)
                                )
                            }
                        )
                        SettingsDivider()
                        SettingsArrowRow(
                            title = "群成员日志",
                            subtitle = "查看群成员进出记录",
                            onClick = { navigator.push(GroupMemberLogsScreen(groupId)) }
                        )
                        SettingsDivider()
                        SettingsArrowRow(
                            title = "转让群主",
                            subtitle = "将群主身份转让给其他成员",
                            onClick = {
                                navigator.push(
                                    SelectGroupMembersScreen(groupId, MemberAction.TRANSFER_OWNER, chatGroup.memberType)
                                )
                            }
                        )
                        SettingsDivider()
                    }
                    // Shown to the owner and to "manager" members.
                    if (isAdmin) {
                        SettingsArrowRow(
                            title = "成员禁言",
                            subtitle = "选择成员并设置禁言时长",
                            onClick = {
                                navigator.push(
                                    MultiMemberActionScreen(groupId, MemberAction.MUTE, chatGroup.memberType)
                                )
                            }
                        )
                        SettingsDivider()
                    }
                    // The invite row appears for admins, or for anyone once configInvite is "Y".
                    // This uses the same flag as the invite switch further down.
                    if (isAdmin || chatGroup.configInvite == "Y") {
                        SettingsArrowRow(
                            title = "邀请加群",
                            subtitle = "邀请好友加入群聊",
                            onClick = { navigator.push(SelectFriendsScreen(groupId)) }
                        )
                        SettingsDivider()
                    }
                    // These two rows have no role check and are shown to every member. Each pushes
                    // the member picker with an action and the caller's memberType.
                    SettingsArrowRow(
                        title = "移出成员",
                        subtitle = "将成员移出本群",
                        onClick = {
                            navigator.push(
                                SelectGroupMembersScreen(groupId, MemberAction.KICK, chatGroup.memberType)
                            )
                        }
                    )
                    SettingsDivider()
                    SettingsArrowRow(
                        title = "管理群昵称",
                        subtitle = "修改成员在群内的昵称",
                        onClick = {
                            navigator.push(
                                SelectGroupMembersScreen(groupId, MemberAction.EDIT_NICKNAME, chatGroup.memberType)
                            )
                        }
                    )
                }

                Spacer(modifier = Modifier.height(20.dp))

                // 进群方式
                SettingsCard {
                    // Each switch reads a "Y"/"N" string flag from chatGroup and hands the new
                    // Boolean to the matching model method. The screen keeps no local copy of the
                    // toggle state.
                    SettingsSwitchRow(
                        "扫码进群",
                        chatGroup.privacyScan == "Y",
                        { screenModel.editPrivacyScan(it) },
                        "允许通过扫描群二维码进群"
                    )
                    SettingsDivider()
                    SettingsSwitchRow(
                        "群号搜索进群",
                        chatGroup.privacyNo == "Y",
                        { screenModel.editPrivacyNo(it) },
                        "允许通过搜索群号进群"
                    )
                    SettingsDivider()
                    SettingsSwitchRow(
                        "群名称搜索进群",
                        chatGroup.privacyName == "Y",
                        { screenModel.editPrivacyName(it) },
                        "允许通过搜索群名称进群"
                    )
                }

                Spacer(modifier = Modifier.height(20.dp))

                // 群权限
                SettingsCard {
                    SettingsSwitchRow(
                        "进群审核",
                        chatGroup.configAudit == "Y",
                        { screenModel.editConfigAudit(it) },
                        "开启后进群需管理员审核"
                    )
                    SettingsDivider()
                    // This switch is inverted: it shows on when configSpeak is "N", meaning
                    // speaking is off for ordinary members.
                    SettingsSwitchRow(
                        "全员禁言",
                        chatGroup.configSpeak == "N",
                        { screenModel.editConfigSpeakForbidden(it) },
                        "只允许群主和管理员发言"
                    )
                    SettingsDivider()
                    SettingsSwitchRow(
                        "允许修改群昵称",
                        chatGroup.configNickname == "Y",
                        { screenModel.editConfigNickname(it) },
                        "群成员可以修改自己的群昵称"
                    )
                    SettingsDivider()
                    SettingsSwitchRow(
                        "允许群成员邀请加群",
                        chatGroup.configInvite == "Y",
                        { screenModel.editConfigInvite(it) },
                        "开启后群成员可邀请好友进群"
                    )
                    SettingsDivider()
                    // Also inverted: protection shows on when canViewBusinessCard is "N".
                    SettingsSwitchRow(
                        "群成员保护",
                        chatGroup.canViewBusinessCard == "N",
                        { screenModel.editMemberProtect(it) },
                        "群成员非好友不能互加好友"
                    )
                }

                Spacer(modifier = Modifier.height(20.dp))

                // 红包与打赏
                SettingsCard {
                    SettingsSwitchRow(
                        "允许发红包",
                        chatGroup.configPacket == "Y",
                        { screenModel.editConfigPacket(it) },
                        "群成员可以在群内发送红包"
                    )
                    SettingsDivider()
                    SettingsSwitchRow(
                        "允许领红包",
                        chatGroup.configReceive == "Y",
                        { screenModel.editConfigReceive(it) },
                        "群成员可以在群内领取红包"
                    )
                    SettingsDivider()
                    // The subtitle only reflects whether the whitelist flag is on. The list itself
                    // is edited on the pushed page.
                    SettingsArrowRow(
                        title = "禁抢白名单",
                        subtitle = if (chatGroup.configReceiveWhitelist == "Y") "已开启" else "设置可领取红包的成员名单",
                        onClick = { navigator.push(RedPacketBanWhitelistScreen(groupId)) }
                    )
                    SettingsDivider()
                    SettingsSwitchRow(
                        "显示红包金额",
                        chatGroup.configAmount == "Y",
                        { screenModel.editConfigAmount(it) },
                        "在聊天页面显示红包具体金额"
                    )
                    SettingsDivider()
                    // Turning the delay on is deferred. The flag is only sent after minutes are
                    // picked. Turning it off goes straight to the model.
                    SettingsSwitchRow(
                        "群红包延迟到账",
                        chatGroup.configPacketDelay == "Y",
                        { enabled ->
                            if (enabled) {
                                // pendingEnableDelay tells the picker's confirm handler to enable
                                // the delay with the chosen minutes, rather than only editing the
                                // minutes.
                                pendingEnableDelay = true
                                showDelayDialog = true
                            } else {
                                screenModel.disableConfigPacketDelay()
                            }
                        },
                        "开启后，领取红包需延迟到账"
                    )
                    // The delay time row exists only while the delay is on. A minutes string that
                    // does not parse as an Int is shown as 120.
                    if (chatGroup.configPacketDelay == "Y") {
                        SettingsDivider()
                        SettingsArrowRow(
                            title = "延迟时间",
                            subtitle = formatDelayMinutes(chatGroup.configPacketDelayMinutes.toIntOrNull() ?: 120),
                            onClick = { showDelayDialog = true }
                        )
                    }
                    // Reward rows are owner-only. The switch and the settings row are independent,
                    // so the settings page stays reachable with rewards turned off.
                    if (isMaster) {
                        SettingsDivider()
                        SettingsSwitchRow(
                            "开启打赏",
                            chatGroup.configReward == "Y",
                            { screenModel.editConfigReward(it) },
                            "允许群成员打赏"
                        )
                        SettingsDivider()
                        // The cache is read during composition. It holds whatever the prefetch
                        // above, or other code sharing RewardSettingCache, stored for this group.
                        // Without an entry, the placeholder subtitle is shown.
                        val rewardSetting = RewardSettingCache.get(groupId)
                        val rewardSubtitle = if (rewardSetting != null) {
                            val receiver = rewardSetting.receiverNickname.ifBlank { "未命名" }
                            // 金额以分为单位
                            val minAmount = rewardSetting.minRewardAmount.toLong()
                            // Integer division and remainder split the amount into yuan and cents,
                            // padding single-digit cents. Example: 1205 gives 12 and 5, shown as
                            // "12.05". 300 gives "3" with no decimals. 1230 gives "12.30".
                            val yuan = minAmount / 100
                            val cents = minAmount % 100
                            val amountText = if (cents == 0L) {
                                yuan.toString()
                            } else {
                                "$yuan." + (if (cents < 10L) "0$cents" else cents.toString())
                            }
                            "接收人：$receiver，最低 ¥$amountText"
                        } else {
                            "选择接收人与最低金额"
                        }
                        SettingsArrowRow(
                            title = "打赏设置",
                            subtitle = rewardSubtitle,
                            onClick = { navigator.push(TipSettingsScreen(groupId)) }
                        )
                    }
                }

                Spacer(modifier = Modifier.height(20.dp))

                // 消息与通话
                SettingsCard {
                    SettingsSwitchRow(
                        "允许发送多媒体",
                        chatGroup.configMedia == "Y",
                        { screenModel.editConfigMedia(it) },
                        "允许发送图片、视频、文件等"
                    )
                    SettingsDivider()
                    SettingsSwitchRow(
                        "允许发送二维码",
                        chatGroup.configScan == "Y",
                        { AppToast.show("二维码开关暂不支持") },
                        "允许在群内发送二维码图片"
                    )
                    SettingsDivider()
                    SettingsSwitchRow(
                        "群语音通话",
                        chatGroup.configCall == "Y",
                        { screenModel.editConfigCall(it) },
                        "允许群成员发起语音通话"
                    )
                    SettingsDivider()
                    SettingsSwitchRow(
                        "显示群成员头衔",
                        chatGroup.configTitle == "Y",
                        { screenModel.editConfigTitle(it) },
                        "在聊天页面显示群成员头衔"
                    )
                }

                Spacer(modifier = Modifier.height(20.dp))

                if (isMaster) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(60.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(Color.White)
                            .clickable { showDissolveConfirm = true },
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = "解散群聊",
                            color = Color.Red,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                    Spacer(modifier = Modifier.height(40.dp))
                }
            }

            // Drawn after the Column so it overlays the scrolling content. isScrolled lets it
            // change its look once the content scrolls past the threshold, and the back action
            // pops this screen.
            GroupSettingsTopBar(isScrolled, "群管理") { navigator.pop() }
        }

        // The dialog exists only while editField is set. Both callbacks clear it first, so a save
        // closes the dialog before the model call runs.
        editField?.let { field ->
            TextEditDialog(
                field,
                { editField = null },
                { newValue ->
                    editField = null
                    // Only the keys "groupName" and "notice" are handled. Any other key closes the
                    // dialog without saving.
                    when (field.key) {
                        "groupName" -> screenModel.editGroupName(newValue)
                        "notice" -> screenModel.editNotice(newValue)
                    }
                }
            )
        }

        if (showDissolveConfirm) {
            // Confirming hides the dialog and asks the model to dissolve the group. Leaving the
            // page then relies on the finish watcher started above.
            IosConfirmDialog(
                title = "解散群聊",
                message = "解散后该群的所有成员将被移出，确定继续？",
                confirmText = "确定",
                confirmColor = Color(0xFFE53935),
                onConfirm = {
                    showDissolveConfirm = false
                    screenModel.dismissGroup()
                },
                onDismiss = { showDissolveConfirm = false }
            )
        }

        if (showDelayDialog) {
            // The picker starts at the stored minutes when they parse to a positive Int, otherwise
            // at 120. Example: "0" or "" gives 120, and "30" gives 30.
            val initialMinutes = chatGroup.configPacketDelayMinutes.toIntOrNull()?.takeIf { it > 0 } ?: 120
            DelayPickerDialog(
                initialMinutes,
                {
                    // Cancelling also clears pendingEnableDelay. A later tap on the delay time row
                    // then edits the minutes instead of re-enabling the delay.
                    showDelayDialog = false
                    pendingEnableDelay = false
                },
                { minutes ->
                    showDelayDialog = false
                    // When the dialog was opened by turning the switch on, the chosen minutes are
                    // sent with the enable call. When it was opened from the delay time row, only
                    // the minutes are updated.
                    if (pendingEnableDelay) {
                        screenModel.enableConfigPacketDelay(minutes.toString())
                        pendingEnableDelay = false
                    } else {
                        screenModel.editConfigPacketDelayMinutes(minutes.toString())
                    }
                }
            )
        }

        // The sheet is always composed and shown only while showImagePicker is true. Every
        // callback hides it first. The camera and video callbacks only show a toast.
        IosStyleImagePickerSheet(
            showImagePicker,
            { showImagePicker = false },
            {
                showImagePicker = false
                AppToast.show("拍照功能开发中")
            },
            {
                showImagePicker = false
                AppToast.show("视频录制功能开发中")
            },
            { picked: List<PhotoItem> ->
                showImagePicker = false
                // Only the first picked item is used, and an empty selection changes nothing. The
                // model receives the item's id, not image data.
                val item = picked.firstOrNull()
                if (item != null) {
                    screenModel.changeAvatar(item.id)
                }
            },
            "选择",
            1
        )
    }
}
