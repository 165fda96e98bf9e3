/*
 * Shows a group's members, filters them locally by a search query, and lets the user pick one
 * member as the target of the action given at construction. Content reads four state flows from
 * SelectGroupMembersScreenModel: members, query, loading and operating. From these it builds the
 * filtered list and the title. A tap on an eligible row goes one of two ways: EDIT_NICKNAME opens
 * NicknameEditDialog, and every other action opens a confirmation dialog that calls performAction
 * and pops navigation in its callback. MembersTopBar, MembersSearchBar and MemberItemRow keep no
 * screen state of their own; the search bar sends edits back through updateQuery, so filtering
 * re-runs on the next recomposition.
 */
package com.telravo.app.features.group

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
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
import com.telravo.app.core.ui.IosConfirmDialog
import com.telravo.app.core.ui.clearFocusOnTap
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil3.compose.AsyncImage
import com.telravo.app.core.ui.VipNicknameText
import com.telravo.app.core.ui.registerImeTapRegion
import com.telravo.app.features.contacts.widgets.ContactColors
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ArrowLeft2
import io.github.rabehx.iconsax.outline.CloseCircle
import io.github.rabehx.iconsax.outline.SearchNormal1

/**
 * 选择群成员并执行管理操作的页面。
 * 支持本地搜索过滤，点击成员后弹出确认弹窗或群昵称编辑弹窗。
 */
class SelectGroupMembersScreen(
    private val groupId: String,
    private val action: MemberAction,
    private val currentMemberType: String = ""
) : Screen {

    @Composable
    override fun Content() {
        // currentOrThrow throws if no Voyager navigator is provided above this screen in the
        // composition.
        val navigator = LocalNavigator.currentOrThrow
        // The factory runs once for this screen instance. The model, and the state it holds,
        // survive recomposition rather than being rebuilt on every pass.
        val screenModel = rememberScreenModel {
            SelectGroupMembersScreenModel(groupId, action, currentMemberType)
        }
        // Each collectAsState subscription recomposes Content when its flow emits, and the derived
        // values below are recomputed from the new snapshots.
        val members by screenModel.members.collectAsState()
        val searchQuery by screenModel.searchQuery.collectAsState()
        val isLoading by screenModel.isLoading.collectAsState()
        val isOperating by screenModel.isOperating.collectAsState()

        // 本地搜索过滤
        val filteredMembers = remember(members, searchQuery) {
            // A blank query, including whitespace only, returns the member list itself, so no list
            // is copied.
            if (searchQuery.isBlank()) {
                members
            } else {
                // Both sides are lowercased and the query is trimmed. For example, " Ab " becomes
                // "ab", which matches the nickname "Gabby" or the userId "AB12". Matching is a
                // substring match on either field.
                val query = searchQuery.trim().lowercase()
                members.filter { member ->
                    member.nickname.lowercase().contains(query) ||
                        member.userId.lowercase().contains(query)
                }
            }
        }

        // This when is an expression over the enum, so it must be exhaustive. Adding a
        // MemberAction entry will not compile until each such when here gets a branch.
        val actionTitle = when (action) {
            MemberAction.KICK -> "移出成员"
            MemberAction.SET_ADMIN -> "设置管理员"
            MemberAction.TRANSFER_OWNER -> "转让群主"
            MemberAction.EDIT_NICKNAME -> "管理群昵称"
            MemberAction.MUTE -> "选择成员"
        }

        // A non-null value means that dialog is showing. Each tap sets only one of the two,
        // depending on the action, and each dialog clears its own target to close.
        var confirmTarget by remember { mutableStateOf<GroupMemberItemUI?>(null) }
        var nicknameTarget by remember { mutableStateOf<GroupMemberItemUI?>(null) }

        val focusManager = LocalFocusManager.current
        // endY is in pixels. Below 800px the gradient clamps to its end colour.
        val bgGradient = Brush.verticalGradient(
            colors = listOf(BgGradientStart, BgGradientMid, BgGradientEnd),
            startY = 0f, endY = 800f,
        )
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(brush = bgGradient)
                .clearFocusOnTap(focusManager)
        ) {
            MembersTopBar(
                title = actionTitle,
                onBack = { navigator.pop() }
            )

            MembersSearchBar(
                query = searchQuery,
                onQueryChange = { screenModel.updateQuery(it) }
            )

            // weight(1f) gives this box all the height left after the top bar and search bar.
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                when {
                    // The spinner shows only while loading with no members yet. A reload that
                    // already has data keeps the old list visible.
                    isLoading && members.isEmpty() -> {
                        CircularProgressIndicator(
                            modifier = Modifier.align(Alignment.Center),
                            strokeWidth = 3.dp,
                            color = Color(0xFF4DD9D9)
                        )
                    }
                    // The not-found message needs a non-blank query. An empty member list with a
                    // blank query falls through to the else branch and shows an empty list.
                    filteredMembers.isEmpty() && searchQuery.isNotBlank() -> {
                        Text(
                            text = "没有找到 \"$searchQuery\" 相关成员",
                            modifier = Modifier.align(Alignment.Center),
                            color = Color(0xFF999999),
                            fontSize = 14.sp
                        )
                    }
                    else -> {
                        LazyColumn(modifier = Modifier.fillMaxSize()) {
                            // Rows are keyed by userId so they keep their identity as the filter
                            // changes. LazyColumn requires unique keys, so each userId must appear
                            // only once in members.
                            items(filteredMembers.size, key = { filteredMembers[it].userId }) { idx ->
                                val member = filteredMembers[idx]
                                MemberItemRow(
                                    member = member,
                                    onClick = {
                                        if (member.isActionable && !isOperating) {
                                            // A tap does nothing while an operation is running or
                                            // when the member is not actionable. MemberItemRow
                                            // also disables the click for non-actionable rows.
                                            if (action == MemberAction.EDIT_NICKNAME) {
                                                nicknameTarget = member
                                            } else {
                                                confirmTarget = member
                                            }
                                        }
                                    }
                                )
                            }
                        }
                    }
                }
            }
        }

        // 操作确认弹窗
        confirmTarget?.let { member ->
            val (confirmTitle, confirmMsg) = when (action) {
                // EDIT_NICKNAME taps never set confirmTarget, because they open the nickname
                // dialog instead. Its branch exists only to keep the when exhaustive.
                MemberAction.KICK -> "移出成员" to "确定要将 ${member.nickname} 移出群聊吗？"
                MemberAction.SET_ADMIN -> "设置管理员" to "确定要将 ${member.nickname} 设为管理员吗？"
                MemberAction.TRANSFER_OWNER -> "转让群主" to "确定要将群主转让给 ${member.nickname} 吗？转让后你将变为普通成员。"
                MemberAction.EDIT_NICKNAME -> "" to ""
                MemberAction.MUTE -> "" to ""
            }
            val confirmColor = when (action) {
                MemberAction.KICK -> AccentRed
                MemberAction.SET_ADMIN -> AccentBlue
                MemberAction.TRANSFER_OWNER -> AccentOrange
                MemberAction.EDIT_NICKNAME -> AccentCyan
                MemberAction.MUTE -> AccentCyan
            }
            // The target is cleared before performAction is called, so the dialog closes at once
            // and cannot fire twice for the same member.
            IosConfirmDialog(
                title = confirmTitle,
                message = confirmMsg,
                positiveColor = confirmColor,
                onPositiveClick = {
                    confirmTarget = null
                    screenModel.performAction(member.userId) {
                        // The pop runs inside the callback passed to performAction, so this screen
                        // stays until the screen model invokes it.
                        navigator.pop()
                        // 转让群主后再多返回一层
                        if (action == MemberAction.TRANSFER_OWNER) {
                            navigator.pop()
                        }
                    }
                },
                onNegativeClick = { confirmTarget = null }
            )
        }

        // 群昵称编辑弹窗
        nicknameTarget?.let { member ->
            NicknameEditDialog(
                member = member,
                onDismiss = { nicknameTarget = null },
                onConfirm = { nickname ->
                    val target = nicknameTarget!!
                    nicknameTarget = null
                    screenModel.setMemberNickname(target.userId, nickname) {
                        // The list is reloaded in the setMemberNickname callback, so the row shows
                        // the new nickname once the model calls back.
                        screenModel.refreshMembers()
                    }
                }
            )
        }
    }

}

/**
 * This palette is shared by every composable in this file and by other code in the same module.
 */
internal val AccentRed = Color(0xFFE53935)
internal val AccentBlue = Color(0xFF3B82F6)
internal val AccentOrange = Color(0xFFF59E0B)
internal val AccentCyan = Color(0xFF4DD9D9)
internal val SurfaceWhite = Color(0xFFFFFFFF)
internal val TextPrimary = Color(0xFF1A1A2E)
internal val TextSecondary = Color(0xFF6B7280)
internal val TextTertiary = Color(0xFF9CA3AF)
internal val DividerColor = Color(0xFFF0F0F3)
internal val TopBarShadow = Color(0x08000000)
internal val BgGradientStart = Color(0xFFFCFAFF)
internal val BgGradientMid = Color(0xFFF8FAFC)
internal val BgGradientEnd = Color(0xFFFFFFFF)
/**
 * A modal dialog for editing one member's in-group nickname. It owns the draft text and reports
 * the result through onConfirm; it does not close itself on confirm. Instead, the caller's
 * onConfirm clears nicknameTarget, which removes the dialog.
 */
@Composable
internal fun NicknameEditDialog(
    member: GroupMemberItemUI,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit
) {
    // Keying on member resets the draft when the dialog opens for a different member.
    // TextFieldValue built from a string starts with the cursor at position 0.
    var text by remember(member) { mutableStateOf(TextFieldValue(member.nickname)) }
    val focusManager = LocalFocusManager.current

    // With the platform width off, the Surface below sets the size. It is at most 340dp wide, and
    // with 32dp padding on each side the content is at most 276dp.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Surface(
            modifier = Modifier
                .widthIn(max = 340.dp)
                .fillMaxWidth()
                .padding(horizontal = 32.dp)
                .clearFocusOnTap(focusManager),
            shape = RoundedCornerShape(16.dp),
            color = SurfaceWhite,
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Spacer(Modifier.height(24.dp))

                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .clip(CircleShape)
                        .background(
                            Brush.linearGradient(
                                colors = listOf(AccentCyan, Color(0xFF3B82F6))
                            )
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // take(1) on an empty nickname gives an empty string, so the circle is left
                    // blank rather than failing.
                    Text(
                        text = member.nickname.take(1),
                        color = Color.White,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                }

                Spacer(Modifier.height(12.dp))

                VipNicknameText(
                    nickname = member.nickname,
                    isVip = member.isVip,
                    isPrettyNumber = member.isPrettyNumber,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )

                Spacer(Modifier.height(4.dp))

                Text(
                    text = "修改群内昵称",
                    color = Color(0xFF111827),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )

                Spacer(Modifier.height(20.dp))

                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .border(1.dp, AccentCyan.copy(alpha = 0.3f), RoundedCornerShape(10.dp))
                        .background(Color(0xFFF8FAFC))
                        .padding(horizontal = 14.dp, vertical = 12.dp)
                ) {
                    // Length is counted in UTF-16 chars, and an edit over the limit is rejected
                    // whole rather than cut short. For example, pasting 3 chars into 18 would give
                    // 21, so the text stays at 18.
                    androidx.compose.foundation.text.BasicTextField(
                        value = text,
                        onValueChange = { newVal ->
                            // Input longer than 20 characters is ignored
                            if (newVal.text.length <= 20) text = newVal
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .registerImeTapRegion(),
                        textStyle = androidx.compose.ui.text.TextStyle(
                            color = TextPrimary,
                            fontSize = 15.sp
                        ),
                        singleLine = true,
                        cursorBrush = androidx.compose.ui.graphics.SolidColor(AccentCyan),
                        decorationBox = { innerTextField ->
                            if (text.text.isEmpty()) {
                                // The placeholder is drawn in the same decoration box as the field
                                // and only while the draft is empty, so it disappears with the
                                // first character.
                                Text("请输入新昵称", color = TextTertiary, fontSize = 15.sp)
                            }
                            innerTextField()
                        }
                    )
                }

                Spacer(Modifier.height(8.dp))

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 24.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "清空昵称",
                        color = Color(0xFFEF4444),
                        fontSize = 13.sp,
                        modifier = Modifier.clickable {
                            // Clearing sends an empty nickname straight away, whatever the draft
                            // holds. onDismiss then clears the same target that onConfirm has
                            // already cleared in Content.
                            onConfirm("")
                            onDismiss()
                        }
                    )
                    // The counter uses the same char count as the 20-char limit, so it never shows
                    // more than 20.
                    Text(
                        text = "${text.text.length}/20",
                        color = TextTertiary,
                        fontSize = 12.sp
                    )
                }

                Spacer(Modifier.height(20.dp))

                // A hairline divider separates the body from the button row.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(0.5.dp)
                        .background(DividerColor)
                )

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(50.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Cancel only dismisses; the draft is dropped because the dialog leaves
                    // composition.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .clickable { onDismiss() },
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = "取消",
                            color = TextSecondary,
                            fontSize = 16.sp,
                        )
                    }

                    Box(
                        modifier = Modifier
                            .width(0.5.dp)
                            .fillMaxHeight()
                            .background(DividerColor)
                    )

                    // The draft is sent as typed, without trimming. A whitespace-only name reaches
                    // setMemberNickname unchanged.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .clickable { onConfirm(text.text) },
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = "确定",
                            color = AccentCyan,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }
    }
}

/**
 * A white bar with a back button and a title. It is drawn below the status bar area, not behind
 * it.
 */
@Composable
internal fun MembersTopBar(title: String, onBack: () -> Unit) {
    // statusBarsPadding comes before shadow and background, so the white fill and shadow cover
    // only the bar. The inset area above it stays unpainted.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .shadow(1.dp, spotColor = TopBarShadow)
            .background(SurfaceWhite)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The 36dp rounded tile is the whole tap target for going back.
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(Color(0xFFF5F5F7))
                .clickable { onBack() },
            contentAlignment = Alignment.Center
        ) {
            Icon(
                Iconsax.Outline.ArrowLeft2,
                contentDescription = "返回",
                modifier = Modifier.size(20.dp),
                tint = TextPrimary
            )
        }

        Spacer(Modifier.width(12.dp))

        Text(
            text = title,
            color = TextPrimary,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

/**
 * A controlled search field: it shows query and reports every edit through onQueryChange, and
 * keeps only its focus flag locally.
 */
@Composable
internal fun MembersSearchBar(query: String, onQueryChange: (String) -> Unit) {
    var isFocused by remember { mutableStateOf(false) }
    // The brush is remembered so recomposition does not allocate a new one.
    val cursorColor = remember { SolidColor(AccentCyan) }

    // Focus outranks content. Focused gives the border 0.5 alpha, unfocused with text gives 0.12,
    // and unfocused and empty gives a transparent border. Each change animates over 250ms.
    val borderColor by animateColorAsState(
        targetValue = when {
            isFocused -> AccentCyan.copy(alpha = 0.5f)
            query.isNotEmpty() -> AccentCyan.copy(alpha = 0.12f)
            else -> Color.Transparent
        },
        animationSpec = tween(250),
        label = "searchBorder"
    )

    val iconTint by animateColorAsState(
        targetValue = if (isFocused) AccentCyan else TextTertiary,
        animationSpec = tween(250),
        label = "searchIconTint"
    )

    // Elevation switches at once on focus change; unlike the colours, it is not animated.
    val elevation = if (isFocused) 6.dp else 0.dp

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .shadow(
                    elevation = elevation,
                    shape = RoundedCornerShape(16.dp),
                    ambientColor = AccentCyan.copy(alpha = 0.08f),
                    spotColor = AccentCyan.copy(alpha = 0.08f)
                )
                .clip(RoundedCornerShape(16.dp))
                .background(SurfaceWhite)
                .border(1.2.dp, borderColor, RoundedCornerShape(16.dp))
                .padding(horizontal = 14.dp, vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                Iconsax.Outline.SearchNormal1,
                contentDescription = "搜索",
                modifier = Modifier.size(18.dp),
                tint = iconTint
            )

            Spacer(Modifier.width(10.dp))

            Box(modifier = Modifier.weight(1f)) {
                // Unlike the nickname dialog, this placeholder also hides while focused, even if
                // the query is empty.
                if (query.isEmpty() && !isFocused) {
                    Text("搜索成员", color = TextTertiary, fontSize = 14.sp)
                }
                BasicTextField(
                    value = query,
                    onValueChange = onQueryChange,
                    modifier = Modifier
                        .fillMaxWidth()
                        .onFocusChanged { isFocused = it.isFocused }
                        .registerImeTapRegion(),
                    textStyle = TextStyle(color = TextPrimary, fontSize = 14.sp),
                    singleLine = true,
                    cursorBrush = cursorColor
                )
            }

            // The clear button appears only while there is text. It asks the caller to set an
            // empty query, and it fades in over 200ms and out over 150ms.
            AnimatedVisibility(
                visible = query.isNotEmpty(),
                enter = fadeIn(animationSpec = tween(200)),
                exit = fadeOut(animationSpec = tween(150))
            ) {
                Box(
                    modifier = Modifier
                        .size(20.dp)
                        .clip(CircleShape)
                        .background(TextTertiary.copy(alpha = 0.15f))
                        .clickable { onQueryChange("") },
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        Iconsax.Outline.CloseCircle,
                        contentDescription = "清除",
                        modifier = Modifier.size(15.dp),
                        tint = TextSecondary
                    )
                }
            }
        }
    }
}

/**
 * One selectable member row plus its inset divider. Non-actionable members are shown greyed out
 * and cannot be clicked.
 */
@Composable
internal fun MemberItemRow(member: GroupMemberItemUI, onClick: () -> Unit) {
    val actionable = member.isActionable

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = actionable, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // ContactColors picks the avatar gradient from the nickname. It shows behind the initial
        // letter, or until a portrait image covers it.
        val (avatarGradientStart, avatarGradientEnd) = ContactColors.avatarGradientFor(member.nickname)
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(CircleShape)
                .background(
                    Brush.linearGradient(colors = listOf(avatarGradientStart, avatarGradientEnd))
                ),
            contentAlignment = Alignment.Center
        ) {
            // A blank portrait URL shows the nickname's first character instead of loading an
            // image.
            if (member.portrait.isNotBlank()) {
                AsyncImage(
                    model = member.portrait,
                    contentDescription = member.nickname,
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(CircleShape),
                    contentScale = ContentScale.Crop
                )
            } else {
                Text(
                    text = member.nickname.take(1),
                    color = ContactColors.avatarText,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }

        Spacer(Modifier.width(12.dp))

        VipNicknameText(
            nickname = member.nickname,
            isVip = member.isVip,
            isPrettyNumber = member.isPrettyNumber,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
            color = if (actionable) TextPrimary else TextTertiary,
        )

        // The label "群主" gets the orange badge, and any other non-empty label gets the blue one.
        // An empty label shows no badge.
        if (member.roleLabel.isNotEmpty()) {
            val (roleBgColor, roleTextColor) = when (member.roleLabel) {
                "群主" -> Color(0xFFFFF7ED) to AccentOrange
                else -> Color(0xFFEFF6FF) to AccentBlue
            }
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(roleBgColor)
                    .padding(horizontal = 10.dp, vertical = 4.dp)
            ) {
                Text(
                    text = member.roleLabel,
                    color = roleTextColor,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }

    // The 72dp inset equals 16dp row padding plus the 44dp avatar plus the 12dp spacer, so the
    // divider starts under the name.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 72.dp)
            .height(0.5.dp)
            .background(DividerColor)
    )
}
