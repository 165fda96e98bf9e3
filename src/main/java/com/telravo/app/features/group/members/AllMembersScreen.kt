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
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.setValue
import androidx.compose.animation.core.Animatable
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil3.compose.AsyncImage
import com.telravo.app.core.ui.IosConfirmDialog
import com.telravo.app.core.ui.VipNicknameText
import com.telravo.app.core.ui.registerImeTapRegion
import com.telravo.app.core.ui.rememberPrettyNumberGradientBrush
import com.telravo.app.core.util.currentTimeMillis
import com.telravo.app.features.contacts.widgets.ContactColors
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ArrowLeft2
import io.github.rabehx.iconsax.outline.CloseCircle
import io.github.rabehx.iconsax.outline.Messages1
import io.github.rabehx.iconsax.outline.SearchNormal1
import java.util.Locale
import kotlin.math.roundToInt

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
    internal val currentMemberType: String = "member",
    internal val canViewBusinessCard: String = "Y"
) : Screen {

    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        // Created once per screen entry, so later changes to the constructor values do not reach
        // an existing model.
        val model = rememberScreenModel {
            AllMembersScreenModel(rawGroupId = groupId, currentMemberType = currentMemberType)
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
                    navigator.push(ChatScreen(conversationID = convId, userID = member.userId, showName = member.nickname, faceURL = member.portrait, conversationType = 1))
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
            // Every type that is not admin-like counts as a normal member here. Admin-like types
            // go to adminMembers instead.
            val normals = filteredMembers.filter { it.memberType.lowercase() !in listOf("master", "owner", "manager", "admin") }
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
                    count = allMembers.size,
                    onBack = { navigator.pop() }
                )

                // ── 搜索栏 ──
                MembersSearchBar(query = searchQueryState, onQueryChange = { model.updateQuery(it) })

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
                                        onManageQuickClick = { OpenFriendProfileAction(this@AllMembersScreen, it, navigator)() },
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
                                            onManageQuickClick = { OpenFriendProfileAction(this@AllMembersScreen, it, navigator)() },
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
                                            onManageQuickClick = { OpenFriendProfileAction(this@AllMembersScreen, it, navigator)() },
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
                disableConfirm = isOperating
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
                disableConfirm = isOperating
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
                disableConfirm = isOperating
            )
        }

        // ── 禁言时长选择 ──
        muteTarget.value?.let { target ->
            MuteDurationDialog(
                nickname = target.nickname,
                onPick = { seconds ->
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
        // Owner is recognised by "master" or "owner". isAdmin matches "manager" or "admin", so any
        // other type is treated as neither here.
        val isOwner = member.memberType.lowercase() in listOf("master", "owner")
        val isAdmin = member.memberType.lowercase() in listOf("manager", "admin")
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

/*
 * Renders a group's member list: a top bar with a member count badge, a search bar, swipeable
 * member rows and a mute-duration picker. MemberRow builds its action buttons from the permission
 * flags and sets the swipe distance from how many there are. It keeps the horizontal offset in a
 * local Animatable and reports open and closed through onExpandChange, while a LaunchedEffect
 * closes the row when the caller's expanded flag turns false. MemberContent draws one row's
 * avatar, nickname, tags and ID line, using highlighted and highlightedWithSuffix for search
 * matches and maskUserNo and formatRemaining for the ID and mute text. The caller owns the query,
 * the expanded state and all member actions, and these functions only report changes through
 * callbacks.
 */
// ── 色板 ──
internal val AccentRed = Color(0xFFEF4444)
/**
 * Used for the mute button's gradient end, the owner role tag and the dots in the mute-duration
 * dialog.
 */
private val AccentOrange = Color(0xFFF59E0B)
/**
 * Used for the admin role tag.
 */
internal val AccentBlue = Color(0xFF3B82F6)
/**
 * The search bar's focus accent: it colours the cursor, the focused border, the icon tint and the
 * shadow.
 */
private val AccentCyan = Color(0xFF4DD9D9)
// 关键字高亮 / 徽标
internal val AccentPurple = Color(0xFF8B5CF6)

// 页面文字层级
private val SurfaceWhite = Color(0xFFFFFFFF)
internal val TextPrimary = Color(0xFF1A1A2E)
private val TextSecondary = Color(0xFF6B7280)
/**
 * Colours the search placeholder, the unfocused search icon and the secondary ID line.
 */
internal val TextTertiary = Color(0xFF9CA3AF)
private val TextMuted = Color(0xFFBDC4CF)

// 分隔线
private val DividerColor = Color(0xFFF0F0F3)

// 顶栏阴影
private val TopBarShadow = Color(0x08000000)

// 页面渐变背景
internal val BgGradientStart = Color(0xFFFCFAFF)
internal val BgGradientMid = Color(0xFFF8FAFC)
internal val BgGradientEnd = Color(0xFFFFFFFF)

// 高亮底色
private val HighlightBg = Color(0xFFF5EDFF)

// 每个滑动操作按钮宽度
private val ActionBtnWidth = 64.dp

/**
 * The badge is skipped when count is zero or negative, so an empty or unloaded list shows only the
 * title. statusBarsPadding comes before background, so the white fill starts below the status bar
 * rather than behind it.
 */
@Composable
/**
 * 顶部栏：返回按钮 + 标题 + 成员总数徽标。
 */
internal fun MembersTopBar(title: String, count: Int, onBack: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .shadow(1.dp, spotColor = TopBarShadow)
            .background(SurfaceWhite)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The whole 36dp rounded box is the tap target, not just the 20dp icon inside it.
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(Color(0xFFF5F5F7))
                .clickable { onBack() },
            contentAlignment = Alignment.Center
        ) {
            Icon(Iconsax.Outline.ArrowLeft2, contentDescription = "返回", tint = TextPrimary, modifier = Modifier.size(20.dp))
        }
        Spacer(Modifier.width(12.dp))
        Text(title, color = TextPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        // 成员总数徽标
        if (count > 0) {
            Spacer(Modifier.width(8.dp))
            Text(
                text = "$count",
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(HighlightBg)
                    .padding(horizontal = 8.dp, vertical = 2.dp),
                color = AccentPurple,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}

@Composable
/**
 * @param query 当前搜索内容
 * @param onQueryChange 搜索变更回调
 */
internal fun MembersSearchBar(query: String, onQueryChange: (String) -> Unit) {
    // Set by the text field's onFocusChanged and read by the border, the icon tint, the shadow and
    // the placeholder, so all four change together when focus changes.
    var focused by remember { mutableStateOf(false) }
    val cursorBrush = remember { SolidColor(AccentCyan) }
    // Focus wins over content. A focused field gets the 0.50 alpha border whether or not it has
    // text, an unfocused field with text gets 0.12, and an empty unfocused field gets a
    // transparent border.
    val borderColor by animateColorAsState(
        targetValue = when {
            focused -> AccentCyan.copy(alpha = 0.50f)
            query.isNotEmpty() -> AccentCyan.copy(alpha = 0.12f)
            else -> Color.Transparent
        },
        animationSpec = tween(250),
        label = "searchBorder"
    )
    val iconTint by animateColorAsState(
        targetValue = if (focused) AccentCyan else TextTertiary,
        animationSpec = tween(250),
        label = "searchIconTint"
    )
    // Unlike the border and tint, the elevation is not animated, so the shadow appears and
    // disappears at once when focus changes.
    val shadowElevation = if (focused) 6.dp else 0.dp
    val shape = RoundedCornerShape(16.dp)
    Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .shadow(shadowElevation, shape, spotColor = AccentCyan.copy(alpha = 0.08f), ambientColor = AccentCyan.copy(alpha = 0.08f))
                .clip(shape)
                .background(SurfaceWhite)
                .border(1.2.dp, borderColor, shape)
                .padding(horizontal = 14.dp, vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Iconsax.Outline.SearchNormal1, contentDescription = "搜索", tint = iconTint, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(10.dp))
            // The placeholder and the field are stacked in one Box, so the hint sits under the
            // empty field. The hint is hidden as soon as the field gains focus, even while the
            // query is still empty.
            Box(Modifier.weight(1f)) {
                if (query.isEmpty() && !focused) {
                    Text("搜索成员昵称 / ID", color = TextTertiary, fontSize = 14.sp)
                }
                // The field is fully controlled: it shows only the query the caller passes back,
                // so a caller that ignores onQueryChange leaves the text unchanged.
                BasicTextField(
                    value = query,
                    onValueChange = onQueryChange,
                    modifier = Modifier
                        .fillMaxWidth()
                        .onFocusChanged { focused = it.isFocused }
                        .registerImeTapRegion(),
                    textStyle = TextStyle(color = TextPrimary, fontSize = 14.sp),
                    singleLine = true,
                    cursorBrush = cursorBrush
                )
            }
            // The clear button exists only while there is text. It sends an empty string through
            // the same callback and leaves focus where it is.
            AnimatedVisibility(
                visible = query.isNotEmpty(),
                enter = fadeIn(tween(200)),
                exit = fadeOut(tween(150))
            ) {
                Box(
                    modifier = Modifier
                        .size(20.dp)
                        .clip(CircleShape)
                        .background(TextTertiary.copy(alpha = 0.15f))
                        .clickable { onQueryChange("") },
                    contentAlignment = Alignment.Center
                ) {
                    Icon(Iconsax.Outline.CloseCircle, contentDescription = "清除", tint = TextSecondary, modifier = Modifier.size(15.dp))
                }
            }
        }
    }
}

/**
 * Caller is expected to pass expanded = false for every row except the one last reported open,
 * because this row closes itself only through that flag or a tap.
 */
@Composable
/**
 * 成员行：左滑展开右侧操作按钮。
 *
 * @param ui 成员 UI 模型
 * @param query 当前搜索内容
 * @param expanded 对应成员是否已左滑展开
 * @param showSwipe true = 左滑展开操作按钮；false = 不显示操作按钮
 * @param canKick 是否显示移出按钮
 * @param canSetAdmin 是否显示设管理按钮
 * @param canCancelAdmin 是否显示取消管理按钮
 * @param canMute 是否显示禁言 / 解禁按钮
 * @param isMuted 成员是否被禁言（决定按钮是禁言还是解禁）
 * @param onExpandChange 展开状态变更回调
 * @param onCollapse 收起回调
 * @param onKick 移出回调
 * @param onSetAdmin 设管理回调
 * @param onCancelAdmin 取消管理回调
 * @param onMute 禁言回调
 * @param onUnmute 解禁回调
 * @param onMessageClick 单聊按钮点击（null 则不显示）
 * @param onClick 行点击回调（若左滑已展开则收起）
 */
internal fun MemberRow(
    ui: AllMemberItemUI,
    query: String,
    expanded: Boolean,
    showSwipe: Boolean,
    canKick: Boolean,
    canSetAdmin: Boolean,
    canCancelAdmin: Boolean,
    canMute: Boolean,
    isMuted: Boolean,
    onExpandChange: (Boolean) -> Unit,
    onCollapse: () -> Unit,
    onKick: () -> Unit,
    onSetAdmin: () -> Unit,
    onCancelAdmin: () -> Unit,
    onMute: () -> Unit,
    onUnmute: () -> Unit,
    onMessageClick: (() -> Unit)? = null,
    onClick: () -> Unit = {}
) {
    // 按钮定义（渐变底色）
    data class Btn(val label: String, val gradStart: Color, val gradEnd: Color, val onClick: () -> Unit)
    // Order fixes the layout from left to right: mute or unmute, set admin, cancel admin, then
    // kick against the row's right edge. isMuted picks exactly one of mute and unmute, and only
    // when canMute is true.
    val buttons = buildList {
        if (canMute) {
            if (isMuted) add(Btn("解禁", Color(0xFF34D399), Color(0xFF10B981), onUnmute))
            else add(Btn("禁言", Color(0xFFFBBF77), AccentOrange, onMute))
        }
        if (canSetAdmin) add(Btn("设管理", Color(0xFF818CF8), Color(0xFF6366F1), onSetAdmin))
        if (canCancelAdmin) add(Btn("取消管理", Color(0xFFA0AEC0), Color(0xFF64748B), onCancelAdmin))
        if (canKick) add(Btn("移出", Color(0xFFFB7185), Color(0xFFF43F5E), onKick))
    }
    // When swiping is off or no permission produced a button, no button layer is drawn and no drag
    // handler is installed, so the row only responds to taps.
    val showButtons = showSwipe && buttons.isNotEmpty()

    val density = LocalDensity.current
    // Reveal distance equals the combined button width. For example, three buttons give 3 × 64dp =
    // 192dp, converted to pixels for the current density.
    val totalPx = with(density) { (ActionBtnWidth * buttons.size).toPx() }

    // 前景内容水平偏移
    val offsetX = remember { Animatable(0f) }
    // Scope tied to this row's composition, used to run offset animations from gesture and click
    // lambdas that are not suspend functions.
    val scope = rememberCoroutineScope()

    // 外部 expanded 变化时同步收起
    LaunchedEffect(expanded) {
        // Reacts only to a change of expanded. Passing true does not open the row, since only a
        // drag opens it. Passing false animates an open row back to 0 and does nothing if the row
        // is already closed.
        if (!expanded && offsetX.value != 0f) offsetX.animateTo(0f, tween(180))
    }

    // Buttons are drawn first and the foreground second, so the foreground hides them until it is
    // shifted left. The divider below starts at 72dp, which equals 16dp row padding + 44dp avatar
    // + 12dp spacer, lining it up with the nickname column.
    Box(modifier = Modifier.fillMaxWidth().background(SurfaceWhite)) {
        // 右侧操作按钮层（铺满整行高度，垫在前景内容之下）
        if (showButtons) {
            // matchParentSize gives the button layer the foreground's height without taking part
            // in measuring the row. Arrangement.End pins the buttons to the right edge that the
            // offset uncovers.
            Row(
                modifier = Modifier.matchParentSize().padding(start = 0.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                buttons.forEach { btn ->
                    Box(
                        modifier = Modifier
                            .width(ActionBtnWidth)
                            .fillMaxHeight()
                            .background(
                                brush = Brush.verticalGradient(listOf(btn.gradStart, btn.gradEnd))
                            )
                            .clickable {
                                // The close animation is launched and not awaited, so the button's
                                // callback runs while the row is still sliding shut.
                                scope.launch { offsetX.animateTo(0f, tween(180)) }
                                // 先收起再触发业务回调
                                btn.onClick()
                            },
                        contentAlignment = Alignment.Center
                    ) { Text(btn.label, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.3.sp) }
                }
            }
        }

        // 前景内容层（随手势水平偏移露出右侧操作按钮）
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .offset { IntOffset(offsetX.value.roundToInt(), 0) }
                .background(SurfaceWhite)
                .clickable {
                    // Any leftward offset, full or partial, counts as open: a tap then closes the
                    // row and reports false instead of calling onClick.
                    if (offsetX.value < 0f) {
                        scope.launch { offsetX.animateTo(0f, tween(180)) }
                        onExpandChange(false)
                    } else onClick()
                }
                .then(
                    if (showButtons) Modifier.pointerInput(buttons.size) {
                        // Each drag step is clamped to [-totalPx, 0], so the row moves only left
                        // and never past the buttons. On release or cancel it snaps open if it
                        // passed half the distance. For example, with two buttons (128dp), a
                        // release beyond -64dp opens the row fully, and anything less closes it.
                        detectHorizontalDragGestures(
                            onHorizontalDrag = { change, dragAmount ->
                                change.consume()
                                val next = (offsetX.value + dragAmount).coerceIn(-totalPx, 0f)
                                scope.launch { offsetX.snapTo(next) }
                            },
                            onDragEnd = {
                                val reveal = offsetX.value < -totalPx / 2f
                                scope.launch { offsetX.animateTo(if (reveal) -totalPx else 0f, tween(180)) }
                                onExpandChange(reveal)
                            },
                            onDragCancel = {
                                val reveal = offsetX.value < -totalPx / 2f
                                scope.launch { offsetX.animateTo(if (reveal) -totalPx else 0f, tween(180)) }
                                onExpandChange(reveal)
                            }
                        )
                    } else Modifier
                )
        ) {
            // isMuted is passed on so the content can show the mute tag and the remaining-time
            // suffix.
            MemberContent(ui, query, isMuted, onMessageClick = onMessageClick)
        }
    }

    // 分隔线：左侧缩进 72dp 到行尾
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 72.dp)
            .height(0.5.dp)
            .background(DividerColor)
    )
}

@Composable
/**
 * 成员行内容：
 *   头像（渐变圆形，含首字/网络图）+ [ 昵称(+VIP徽章+角色标签 inline) / 「荟音号: 脱敏ID」(+禁言状态) ]。
 * 不显示在线状态文字。
 */
private fun MemberContent(
    ui: AllMemberItemUI,
    query: String,
    isMuted: Boolean,
    onMessageClick: (() -> Unit)? = null
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 头像
        val (gradStart, gradEnd) = ContactColors.avatarGradientFor(ui.nickname)
        // Gradient colours come from the nickname, so the fallback avatar's look follows the name
        // and not the portrait.
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(CircleShape)
                .background(Brush.linearGradient(listOf(gradStart, gradEnd))),
            contentAlignment = Alignment.Center
        ) {
            // A blank portrait falls back to the first character, uppercased. An empty nickname
            // leaves the circle with only its gradient.
            if (ui.portrait.isNotBlank()) {
                AsyncImage(model = ui.portrait, contentDescription = ui.nickname, modifier = Modifier.fillMaxSize().clip(CircleShape), contentScale = ContentScale.Crop)
            } else {
                Text(ui.nickname.take(1).uppercase(), color = ContactColors.avatarText, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            }
        }

        Spacer(Modifier.width(12.dp))

        // 中央列：第一行昵称（VIP/角色标签 inline），第二行「荟音号: 脱敏ID」
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            // Role tags compare memberType in lowercase: "master" or "owner" gets the owner tag,
            // "manager" or "admin" gets the admin tag, and any other value gets none. The mute tag
            // follows, then the balance text, which is shown as given whenever it is non-blank.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // While a search is active, plain highlighted text replaces VipNicknameText, so
                // VIP and pretty-number nickname styling is not shown in search results.
                if (query.isNotBlank()) {
                    Text(
                        text = highlighted(ui.nickname, query),
                        color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f)
                    )
                } else {
                    VipNicknameText(
                        text = ui.nickname,
                        isVip = ui.isVip,
                        isPrettyNumber = ui.isPrettyNumber,
                        fontSize = 15.sp, fontWeight = FontWeight.Medium,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f)
                    )
                }
                // 角色标签（inline 放在昵称后）
                when (ui.memberType.lowercase()) {
                    "master", "owner" -> { Spacer(Modifier.width(6.dp)); RoleTag("群主", Color(0xFFFFF7ED), AccentOrange) }
                    "manager", "admin" -> { Spacer(Modifier.width(6.dp)); RoleTag("管理员", Color(0xFFEFF6FF), AccentBlue) }
                    else -> {}
                }
                // 禁言状态标签
                if (isMuted) { Spacer(Modifier.width(6.dp)); RoleTag("禁言中", Color(0xFFFFF1F2), AccentRed) }
                // 余额（非空时显示）
                if (ui.platformBalance.isNotBlank()) {
                    Spacer(Modifier.width(10.dp))
                    Text(
                        text = ui.platformBalance,
                        color = Color(0xFF3B82F6),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1
                    )
                }
            }
            Spacer(Modifier.height(3.dp))
            // 第二行：「荟音号: <value>」+「 · 剩余时长后解禁」（红色）；query 搜索时整串按关键字高亮。
            val idPrefix = "荟音号: "
            // The four owner and admin type names are the same ones that get role tags. Those
            // members show their full number, and everyone else shows a masked one.
            val idValue = if (ui.memberType.lowercase() in listOf("master", "owner", "manager", "admin")) ui.userNo else maskUserNo(ui.userNo)
            // Remaining time is worked out only when the row recomposes, so the text does not
            // count down by itself while it stays on screen.
            val muteSuffix = if (isMuted) " · ${formatRemaining(ui.muteEndTime)}后解禁" else ""
            val secondaryLine = idPrefix + idValue
            // The gradient number is used only with no active search, so search highlighting takes
            // priority over pretty-number styling.
            val annotated: AnnotatedString = if (ui.isPrettyNumber && query.isBlank()) {
                // 靓号：号码部分用渐变色
                val shader = rememberPrettyNumberGradientBrush()
                buildAnnotatedString {
                    withStyle(SpanStyle(color = TextTertiary)) { append(idPrefix) }
                    withStyle(SpanStyle(brush = shader)) { append(idValue) }
                    if (muteSuffix.isNotEmpty()) withStyle(SpanStyle(color = AccentRed)) { append(muteSuffix) }
                }
            } else highlightedWithSuffix(secondaryLine, query, muteSuffix)
            // TextTertiary is the base colour for every span that does not set its own, such as
            // the unhighlighted parts of the search result.
            Text(
                text = annotated,
                color = TextTertiary, fontSize = 11.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis
            )
        }

        // The chat button is left out completely, not just disabled, when no callback is given.
        if (onMessageClick != null) {
            Spacer(Modifier.width(8.dp))
            Box(
                modifier = Modifier
                    .size(34.dp)
                    .clip(CircleShape)
                    .background(HighlightBg)
                    .clickable { onMessageClick() },
                contentAlignment = Alignment.Center
            ) {
                Icon(Iconsax.Outline.Messages1, contentDescription = "发消息", tint = AccentPurple, modifier = Modifier.size(18.dp))
            }
        }
    }
}

/**
 * Small rounded label shared by the role and mute tags, with the caller choosing background and
 * text colours.
 */
@Composable
private fun RoleTag(label: String, bg: Color, fg: Color) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(bg)
            .padding(horizontal = 6.dp, vertical = 2.dp)
    ) { Text(label, color = fg, fontSize = 10.sp, fontWeight = FontWeight.SemiBold) }
}

/* ── 工具函数 ── */

private fun highlighted(text: String, query: String): AnnotatedString {
    // A blank query returns the text unstyled, and this is the path MemberContent takes for the
    // second line when not searching.
    if (query.isBlank()) return AnnotatedString(text)
    // Query is trimmed, and both sides are lowercased, so matching ignores case and surrounding
    // spaces while the original casing is still what gets appended.
    val q = query.trim().lowercase()
    val lowerText = text.lowercase()
    if (q.isEmpty() || !lowerText.contains(q)) return AnnotatedString(text)
    return buildAnnotatedString {
        var cur = 0
        // Walks through non-overlapping matches. For example, text "AbcAB" with query "ab"
        // highlights "Ab" at 0, appends "c", highlights "AB" at 3, and ends with cur = 5.
        while (cur < text.length) {
            val found = lowerText.indexOf(q, cur)
            if (found < 0) { append(text.substring(cur)); break }
            if (found > cur) append(text.substring(cur, found))
            withHighlightStyle { append(text.substring(found, found + q.length)) }
            cur = found + q.length
        }
    }
}

/**
 * 文本（按 query 关键字高亮）+ 后缀（红色）。
 */
private fun highlightedWithSuffix(text: String, query: String, suffix: String): AnnotatedString {
    // Only the body is searched, and the suffix is appended afterwards in AccentRed, so mute text
    // is never highlighted. An empty suffix returns the body unchanged.
    val body = highlighted(text, query)
    if (suffix.isEmpty()) return body
    return buildAnnotatedString {
        append(body)
        withStyleSuffix { append(suffix) }
    }
}

/**
 * pop(start) closes the style back to the level returned by pushStyle, so any styles pushed inside
 * block are closed as well.
 */
private inline fun AnnotatedString.Builder.withHighlightStyle(block: AnnotatedString.Builder.() -> Unit) {
    val start = pushStyle(SpanStyle(color = AccentPurple, fontWeight = FontWeight.SemiBold))
    block()
    pop(start)
}

/**
 * Same push and pop pattern as withHighlightStyle, with AccentRed as the style.
 */
private inline fun AnnotatedString.Builder.withStyleSuffix(block: AnnotatedString.Builder.() -> Unit) {
    val start = pushStyle(SpanStyle(color = AccentRed))
    block()
    pop(start)
}

/**
 * muteEndSec is in seconds, and the current time is converted from milliseconds to match. Integer
 * division rounds down: for example, diff 5400 is under 86400 but at least 3600, so it shows as 1
 * hour. Zero or a past end time returns the mute-lifted label.
 */
private fun formatRemaining(muteEndSec: Long): String {
    val now = currentTimeMillis() / 1000
    val diff = muteEndSec - now
    if (diff <= 0) return "已解禁"
    return when {
        diff < 60 -> "${diff}秒"
        diff < 3600 -> "${diff / 60}分钟"
        diff < 86400 -> "${diff / 3600}小时"
        else -> "${diff / 86400}天"
    }
}

/**
 * Examples: "" or "7" gives "***", "1234" gives "1***4", and "12345678" gives "12****78". The
 * first branch catches empty strings before first() could throw.
 */
private fun maskUserNo(userNo: String): String = when {
    userNo.length <= 2 -> "***"
    userNo.length <= 4 -> "${userNo.first()}***${userNo.last()}"
    else -> "${userNo.take(2)}****${userNo.takeLast(2)}"
}

@Composable
private fun ConfirmDialog(
    title: String,
    message: String,
    confirmText: String,
    confirmColor: Color,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    disableConfirm: Boolean = false
) {
    IosConfirmDialog(
        title = title,
        message = message,
        confirmText = confirmText,
        confirmColor = confirmColor,
        confirmEnabled = !disableConfirm,
        onConfirm = onConfirm,
        onDismiss = onDismiss
    )
}

/**
 * onPick only reports the chosen duration in seconds. The dialog does not close itself, so the
 * caller has to stop showing it.
 */
@Composable
/**
 * 禁言时长选择弹窗。
 */
internal fun MuteDurationDialog(
    nickname: String,
    onPick: (Long) -> Unit,
    onDismiss: () -> Unit
) {
    data class Option(val label: String, val seconds: Long)
    // Durations in seconds: 600 = 10 × 60, 604800 = 7 × 86400 and 2592000 = 30 × 86400.
    val options = listOf(
        Option("10分钟", 600L),
        Option("1小时", 3600L),
        Option("1天", 86400L),
        Option("7天", 604800L),
        Option("30天", 2592000L)
    )
    // With the platform default width turned off, the Surface sizes itself. Its max of 300dp
    // includes the 40dp side padding, so on a wide screen the white card is 300 − 80 = 220dp.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        val shape = RoundedCornerShape(16.dp)
        Surface(
            modifier = Modifier.widthIn(max = 300.dp).fillMaxWidth().padding(horizontal = 40.dp),
            shape = shape,
            color = Color.White
        ) {
            Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                Spacer(Modifier.height(24.dp))
                Text(
                    text = "禁言时长",
                    color = Color(0xFF111827),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(horizontal = 20.dp)
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    text = "选择要禁言 $nickname 的时长：",
                    color = Color(0xFF6B7280),
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(horizontal = 20.dp)
                )
                Spacer(Modifier.height(16.dp))
                options.forEach { opt ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onPick(opt.seconds) }
                            .padding(horizontal = 20.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Box(Modifier.size(6.dp).clip(CircleShape).background(AccentOrange))
                        Spacer(Modifier.width(10.dp))
                        Text(opt.label, color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                    }
                }
                // 分割线 + 取消按钮
                Box(Modifier.fillMaxWidth().height(0.5.dp).background(Color(0xFFE5E7EB)))
                // Cancel and a tap outside the dialog both call onDismiss, so the caller cannot
                // tell them apart.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(50.dp)
                        .clickable { onDismiss() },
                    contentAlignment = Alignment.Center
                ) {
                    Text("取消", color = Color(0xFF6B7280), fontSize = 16.sp)
                }
            }
        }
    }
}
