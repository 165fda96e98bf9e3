package com.telravo.app.features.group.members

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Block
import androidx.compose.material.icons.rounded.PersonRemove
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.telravo.app.core.storage.AccountManager
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.ui.clearFocusOnTap
import com.telravo.app.features.chat.ChatScreen
import com.telravo.app.features.contacts.widgets.ContactsIndexBar
import com.telravo.app.features.contacts.widgets.ContactsSectionHeader
import com.telravo.app.features.group.isGroupManagerRole
import com.telravo.app.openim.OpenIMConversationManager
import kotlinx.coroutines.launch

/**
 * 群全员页面。
 *
 * - 有搜索词：不显示分区
 * - 无搜索词：群组置顶分区(群主/管理员) + 普通成员ABC分区 + IndexBar跳转
 *
 * 长按显示操作菜单：设为管理员/取消管理员/禁言/移出群聊
 */
class AllMembersScreen(
    private val groupId: String,
    private val currentMemberType: String = "member",
    private val canViewBusinessCard: String = "Y"
) : Screen {

    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        // Created once per screen entry, so later changes to the constructor values do not reach
        // an existing model.
        val model = rememberScreenModel {
            AllMembersScreenModel(groupId = groupId, currentMemberType = currentMemberType)
        }

        val allMembers by model.members.collectAsState()
        val searchQueryState by model.searchQuery.collectAsState()
        val isLoading by model.isLoading.collectAsState()
        val isOperating by model.isOperating.collectAsState()
        val selectedLetter = remember { mutableStateOf<String?>(null) }
        val scope = rememberCoroutineScope()

        // A non-null target shows its dialog, and null hides it. Each confirm clears the target
        // before calling the model, so the dialog closes at once.
        val kickTarget = remember { mutableStateOf<AllMemberItemUI?>(null) }
        val adminTarget = remember { mutableStateOf<AllMemberItemUI?>(null) }
        val cancelAdminTarget = remember { mutableStateOf<AllMemberItemUI?>(null) }
        val muteTarget = remember { mutableStateOf<AllMemberItemUI?>(null) }

        // Read once and kept for this composition.
        val currentUserId = remember { AccountManager.getCurrentServerUserId() }
        // Based on the role passed into the screen, not on the loaded member list.
        val canManageMember = isGroupManagerRole(currentMemberType)

        // The message button appears only for another member with a non-blank id, and only when
        // the viewer can manage members or the target holds a manager role.
        fun canShowMessageEntry(member: AllMemberItemUI): Boolean =
            member.userId.isNotBlank() && member.userId != currentUserId &&
                    (canManageMember || isGroupManagerRole(member.memberType))

        fun openPeerChat(member: AllMemberItemUI) {
            // Same id guard as canShowMessageEntry, so a direct call cannot open a chat with
            // oneself.
            if (member.userId.isNotBlank() && member.userId != currentUserId) {
                // A throwing lookup is treated like an empty id. Both end in the toast instead of
                // pushing a chat with no conversation.
                val convId = runCatching {
                    // Session type 1 matches conversationType = 1 passed to ChatScreen below.
                    OpenIMConversationManager.getConversationIDBySessionType(member.userId, 1)
                }.getOrDefault("")
                if (convId.isNotEmpty()) {
                    navigator.push(ChatScreen(conversationId = convId, peerUserId = member.userId, peerDisplayName = member.nickname, peerAvatar = member.portrait, conversationType = 1))
                } else { AppToast.show("打开聊天失败，请重试") }
            }
        }

        val filteredMembers = remember(allMembers, searchQueryState) {
            if (searchQueryState.isBlank()) allMembers
            else {
                // The query is trimmed and lower-cased once. It is matched as a substring of
                // either nickname or userId, ignoring case. A blank query returns allMembers
                // unchanged.
                val query = searchQueryState.trim().lowercase()
                allMembers.filter { m ->
                    m.nickname.lowercase().contains(query) || m.userId.lowercase().contains(query)
                }
            }
        }

        val isSearching = searchQueryState.isNotBlank()

        val allGrouped = remember(filteredMembers) {
            if (isSearching) emptyMap<String, List<AllMemberItemUI>>() else filteredMembers.groupBy { it.section }
        }
        val allSections = remember(allGrouped) {
            // false sorts before true, so "#" always goes last and every other key is ordered
            // alphabetically.
            allGrouped.keys.sortedWith(compareBy<String> { it == "#" }.thenBy { it })
        }

        // ── 无搜索词时分区 ──
        val adminMembers = remember(filteredMembers) {
            // Computed even during a search but only read in the non-search branch.
            filteredMembers.filter { it.memberType.lowercase() in listOf("master", "owner", "manager", "admin") }
        }
        val normalGrouped = remember(filteredMembers) {
            // While searching no sections are built, so sortedSections is empty and the index bar
            // is hidden.
            if (isSearching) return@remember emptyMap<String, List<AllMemberItemUI>>()
            // Only blank or "member" types count as normal members here. Admin-like types go to
            // adminMembers instead.
            val normals = filteredMembers.filter { it.memberType.lowercase() in listOf("", "member") }
            normals.groupBy { it.section }
        }
        val sortedSections = remember(normalGrouped) {
            // Same order as the index bar receives, so letter positions and header order agree.
            normalGrouped.keys.sortedWith(compareBy<String> { it == "#" }.thenBy { it })
        }

        // ── 滚动索引：基于固定项 + 动态分区 ──
        // 结构：[pad_top] [sec_admin] [admins items] [sec_A] [n1] [n2] ... [sec_B] ... [pad_bottom]
        val scrollIndexMap: Map<String, Int> = remember(adminMembers, sortedSections, normalGrouped) {
            val map = mutableMapOf<String, Int>()
            var idx = 1 // pad_top
            if (adminMembers.isNotEmpty()) {
                idx += 1 + adminMembers.size // "sec_admin" + items
            }
            sortedSections.forEach { section ->
                map[section] = idx
                // sec_X(1) + items
                idx += 1 + (normalGrouped[section]?.size ?: 0)
            }
            map
        }

        val listState = rememberLazyListState()

        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    brush = Brush.verticalGradient(
                        colors = listOf(BgGradientStart, BgGradientMid, BgGradientEnd),
                        startY = 0f, endY = 800f
                    )
                )
                .clearFocusOnTap(LocalFocusManager.current)
        ) {
            Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {

                // ── TopBar ──
                MembersTopBar(
                    title = "群成员",
                    memberCount = allMembers.size,
                    onBack = { navigator.pop() }
                )

                // ── 搜索栏 ──
                MembersSearchBar(searchQuery = searchQueryState, onSearchChange = { model.updateQuery(it) })

                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    // The spinner shows only on a load with no data yet. A reload while members
                    // exist keeps the list on screen.
                    if (isLoading && allMembers.isEmpty()) {
                        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(color = AccentPurple, strokeWidth = 3.dp)
                        }
                    } else if (filteredMembers.isEmpty() && searchQueryState.isNotBlank()) {
                        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Text(
                                text = "没有匹配 \"${searchQueryState}\" 的成员",
                                color = TextTertiary, fontSize = 13.sp
                            )
                        }
                    } else {
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            state = listState
                        ) {
                            // ── 顶部 padding（索引0）──
                            item(key = "__top_pad__") {}

                            if (isSearching) {
                                // Lazy keys must be unique across the whole list, and a duplicate
                                // throws. The "s_", "oa_" and "n_" prefixes keep search, admin and
                                // normal rows apart. Two members with the same userId in one group
                                // would still clash.
                                items(filteredMembers.size, key = { "s_${filteredMembers[it].userId}" }) { i ->
                                    MemberItem(
                                        member = filteredMembers[i],
                                        canManageMember = canManageMember,
                                        currentUserId = currentUserId,
                                        canShowMessageEntry = canShowMessageEntry(filteredMembers[i]),
                                        onManageQuickClick = { _ -> },
                                        onSetAdmin = { adminTarget.value = it },
                                        onCancelAdmin = { cancelAdminTarget.value = it },
                                        onMute = { muteTarget.value = it },
                                        onKick = { kickTarget.value = it },
                                        onSendMessage = { openPeerChat(it) }
                                    )
                                }
                            } else {
                                // ── 群主 / 管理员置顶分区 ──
                                if (adminMembers.isNotEmpty()) {
                                    // Renders nothing but still takes one index slot, which
                                    // scrollIndexMap counts.
                                    item(key = "sec_admin") {}
                                    items(adminMembers.size, key = { "oa_${adminMembers[it].userId}" }) { i ->
                                        MemberItem(
                                            member = adminMembers[i],
                                            canManageMember = canManageMember,
                                            currentUserId = currentUserId,
                                            canShowMessageEntry = canShowMessageEntry(adminMembers[i]),
                                            onManageQuickClick = { _ -> },
                                            onSetAdmin = { adminTarget.value = it },
                                            onCancelAdmin = { cancelAdminTarget.value = it },
                                            onMute = { muteTarget.value = it },
                                            onKick = { kickTarget.value = it },
                                            onSendMessage = { openPeerChat(it) }
                                        )
                                    }
                                }

                                // ── 普通成员ABC分区 ──
                                sortedSections.forEach { section ->
                                    val sectionMembers = normalGrouped[section] ?: emptyList()
                                    item(key = "sec_$section") {
                                        ContactsSectionHeader(section)
                                    }
                                    items(sectionMembers.size, key = { "n_${sectionMembers[it].userId}" }) { i ->
                                        MemberItem(
                                            member = sectionMembers[i],
                                            canManageMember = canManageMember,
                                            currentUserId = currentUserId,
                                            canShowMessageEntry = canShowMessageEntry(sectionMembers[i]),
                                            onManageQuickClick = { _ -> },
                                            onSetAdmin = { adminTarget.value = it },
                                            onCancelAdmin = { cancelAdminTarget.value = it },
                                            onMute = { muteTarget.value = it },
                                            onKick = { kickTarget.value = it },
                                            onSendMessage = { openPeerChat(it) }
                                        )
                                    }
                                }
                            }

                            // ── 底部 padding ──
                            item(key = "__bottom_pad__") {}
                        }

                        // ── 右侧索引栏（仅无搜索词时显示）──
                        if (!isSearching && sortedSections.isNotEmpty()) {
                            ContactsIndexBar(sortedSections, onLetterClick = { letter ->
                                val targetIdx = scrollIndexMap[letter]
                                if (targetIdx != null) {
                                    // scrollToItem jumps without animation. A letter missing from
                                    // the map is ignored.
                                    scope.launch { listState.scrollToItem(targetIdx) }
                                }
                            }, modifier = Modifier.align(Alignment.CenterEnd).padding(end = 4.dp))
                        }
                    }
                }
            }
        }

        // ── 移出群聊确认 ──
        kickTarget.value?.let { target ->
            ConfirmDialog(
                title = "移出成员",
                message = "确定要将 ${target.nickname} 移出群聊吗？",
                confirmText = "移出",
                confirmColor = AccentRed,
                onConfirm = {
                    kickTarget.value = null
                    model.kickMember(target.userId)
                },
                onDismiss = { kickTarget.value = null },
                loading = isOperating
            )
        }

        // ── 设置管理员确认 ──
        adminTarget.value?.let { target ->
            ConfirmDialog(
                title = "设置管理员",
                message = "确定要将 ${target.nickname} 设为管理员吗？",
                confirmText = "确定",
                confirmColor = AccentBlue,
                onConfirm = {
                    adminTarget.value = null
                    model.setAdmin(target.userId)
                },
                onDismiss = { adminTarget.value = null },
                loading = isOperating
            )
        }

        // ── 取消管理员确认 ──
        cancelAdminTarget.value?.let { target ->
            ConfirmDialog(
                title = "取消管理员",
                message = "确定要取消 ${target.nickname} 的管理员身份吗？",
                confirmText = "取消管理员",
                confirmColor = AccentBlue,
                onConfirm = {
                    cancelAdminTarget.value = null
                    model.cancelAdmin(target.userId)
                },
                onDismiss = { cancelAdminTarget.value = null },
                loading = isOperating
            )
        }

        // ── 禁言时长选择 ──
        muteTarget.value?.let { target ->
            MuteDurationDialog(
                memberName = target.nickname,
                onConfirm = { seconds ->
                    muteTarget.value = null
                    model.muteMember(target.userId, seconds)
                },
                onDismiss = { muteTarget.value = null }
            )
        }
    }

    @Composable
    private fun MemberItem(
        member: AllMemberItemUI,
        canManageMember: Boolean,
        currentUserId: String?,
        canShowMessageEntry: Boolean,
        onManageQuickClick: (AllMemberItemUI) -> Unit,
        onSetAdmin: (AllMemberItemUI) -> Unit,
        onCancelAdmin: (AllMemberItemUI) -> Unit,
        onMute: (AllMemberItemUI) -> Unit,
        onKick: (AllMemberItemUI) -> Unit,
        onSendMessage: (AllMemberItemUI) -> Unit = {}
    ) {
        val isSelf = member.userId == currentUserId
        // Owner is recognised by "master" or "owner". isAdmin matches only "admin", so any other
        // type is treated as neither here.
        val isOwner = member.memberType.lowercase() in listOf("master", "owner")
        val isAdmin = member.memberType.lowercase() == "admin"
        val roleText = when {
            isOwner -> "群主"
            isAdmin -> "管理员"
            // Blank or "member" gets no role label. Any other unrecognised type is shown with its
            // raw value.
            member.memberType.isBlank() || member.memberType.lowercase() == "member" -> null
            else -> member.memberType  // 直接显示 memberType 原始值
        }
        // Used only as the action-sheet title. It falls back to userId when the nickname is blank,
        // while the row itself receives the raw nickname.
        val displayName = member.nickname.ifBlank { member.userId }

        // Actions appear only when the viewer can manage members and the target is neither the
        // owner nor the viewer. Set-admin and cancel-admin are mutually exclusive through isAdmin.
        val entries = buildList {
            if (canManageMember && !isOwner && !isSelf && !isAdmin) {
                add(BottomActionEntry("设为管理员", AccentBlue, Icons.Rounded.Shield, onClick = { onSetAdmin(member) }))
            }
            if (canManageMember && !isOwner && !isSelf && isAdmin) {
                add(BottomActionEntry("取消管理员", AccentBlue, Icons.Rounded.Shield, onClick = { onCancelAdmin(member) }))
            }
            if (canManageMember && !isOwner && !isSelf) {
                add(BottomActionEntry("禁言", Color(0xFFF59E0B), Icons.Rounded.Block, onClick = { onMute(member) }))
            }
            if (canManageMember && !isOwner && !isSelf) {
                add(BottomActionEntry("移出群聊", AccentRed, Icons.Rounded.PersonRemove, onClick = { onKick(member) }))
            }
        }

        // An empty action list passes null, so rows without actions do not react to long-press.
        MemberListItem(
            memberName = member.nickname,
            memberId = member.userId,
            memberRole = roleText,
            memberAvatarUrl = member.portrait,
            canShowMessageEntry = canShowMessageEntry,
            onClick = { onManageQuickClick(member) },
            onSendMessage = { onSendMessage(member) },
            onLongClick = if (entries.isNotEmpty()) {
                { com.telravo.app.core.ui.showBottomActionSheet(displayName, entries) }
            } else null
        )
    }

}
