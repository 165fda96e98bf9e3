/*
 * A Voyager screen that lets a group member pick several other members and apply one batch action
 * to them: muting for a chosen duration, or making them admins. Content creates a screen model
 * from the group id, action and current role, and collects its member list, search query, loading
 * flag and operating flag as state. The selection is kept locally as a state map from userId to
 * member. Search text is sent to the model through updateQuery, but the list is filtered here on
 * the client. The bottom bar opens either a duration picker or a confirm dialog, and confirming
 * passes the selected ids to a batch call on the model whose completion lambda pops the screen.
 */
package com.telravo.app.features.group

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import coil3.compose.AsyncImage
import com.telravo.app.core.ui.IosConfirmDialog
import com.telravo.app.core.ui.clearFocusOnTap
import com.telravo.app.core.ui.registerImeTapRegion
import com.telravo.app.core.ui.VipNicknameText
import com.telravo.app.features.contacts.widgets.ContactColors
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ArrowLeft2
import io.github.rabehx.iconsax.outline.CloseCircle
import io.github.rabehx.iconsax.outline.SearchNormal1
import io.github.rabehx.iconsax.outline.TickCircle

/**
 * 多选成员页面
 *
 * 支持以下操作模式（通过 MemberAction 区分）：
 * - MUTE:       批量禁言
 * - SET_ADMIN:  批量设置管理员
 *
 * UI 设计：
 * - 顶部：返回按钮 + 标题 + 已选计数 badge
 * - 搜索栏：实时过滤
 * - Checkbox 多选列表：不可操作的成员不可选
 * - 底部：有选中时展示操作按钮
 * - 禁言：点击操作按钮后弹出时长选择弹窗
 * - 设置管理员：点击操作按钮后弹出确认弹窗
 */
class MultiMemberActionScreen(
    private val groupId: String,
    private val action: MemberAction,
    /** 当前用户在群中的角色 */
    private val currentMemberType: String,
) : Screen {

    /**
     * Builds the whole screen. The selection map and both dialog flags are held with remember, so
     * they survive recomposition. They are not stored in the screen model, and are lost once this
     * content leaves composition.
     */
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        val focusManager = LocalFocusManager.current
        // rememberScreenModel runs the factory only when no model exists yet for this screen, so
        // later recompositions reuse the same model and its flows instead of creating a new one.
        val model = rememberScreenModel {
            SelectGroupMembersScreenModel(groupId, action, currentMemberType)
        }

        // Each model flow is collected as Compose state, so any new emission recomposes only the
        // code below that reads it.
        val members by model.members.collectAsState()
        val searchQuery by model.searchQuery.collectAsState()
        val isLoading by model.isLoading.collectAsState()
        val isOperating by model.isOperating.collectAsState()

        // 选中的 userIds（使用 mutableStateMapOf 确保 Compose 响应式追踪内部变化）
        val selectedIds = remember { mutableStateMapOf<String, GroupMemberItemUI>() }

        // 客户端搜索过滤
        val filteredMembers = remember(members, searchQuery) {
            // Because filteredMembers is remembered with members and searchQuery as keys, it is
            // recomputed only when one of them changes. A blank query returns the list as-is.
            // Otherwise the query is trimmed and lowercased, and a member matches when it is a
            // substring of the lowercased nickname or userId. For example, " Ann " becomes "ann",
            // which matches the nickname "Joanna" and the userId "ANN01".
            if (searchQuery.isBlank()) members
            else {
                val q = searchQuery.trim().lowercase()
                members.filter {
                    it.nickname.lowercase().contains(q) || it.userId.lowercase().contains(q)
                }
            }
        }

        // The else branches cover any other MemberAction value. With such an action the bar still
        // shows, but onAction below sets neither dialog flag.
        val actionLabel = when (action) {
            MemberAction.MUTE -> "禁言"
            MemberAction.SET_ADMIN -> "设置管理员"
            else -> "确定"
        }
        val actionTitle = when (action) {
            MemberAction.MUTE -> "成员禁言"
            MemberAction.SET_ADMIN -> "设置管理员"
            else -> "选择成员"
        }

        // 对话框状态
        var showMuteTimePickerDialog by remember { mutableStateOf(false) }
        // At most one dialog is opened per tap, and which one depends only on action.
        var showConfirmDialog by remember { mutableStateOf(false) }

        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(SurfaceWhite)
                .clearFocusOnTap(focusManager),
        ) {
            Column(modifier = Modifier.fillMaxSize()) {

                // ── 顶部 TopBar ───────────────────────────────────
                MembersTopBar(
                    title = actionTitle,
                    selectedCount = selectedIds.size,
                    onBack = { navigator.pop() },
                )

                // ── 搜索栏 ────────────────────────────────────────
                MembersSearchBar(
                    query = searchQuery,
                    onQueryChange = { model.updateQuery(it) },
                )

                // ── 成员列表 ──────────────────────────────────────
                Box(modifier = Modifier.weight(1f)) {
                    // The spinner shows only while loading and the list is still empty, so a
                    // reload with members already present keeps the old rows on screen. The "not
                    // found" text needs a non-blank query. An empty list with no query falls
                    // through to a LazyColumn that holds just the trailing spacer.
                    if (isLoading && members.isEmpty()) {
                        CircularProgressIndicator(
                            modifier = Modifier.align(Alignment.Center),
                            color = AccentCyan,
                            strokeWidth = 3.dp,
                        )
                    } else if (filteredMembers.isEmpty() && searchQuery.isNotBlank()) {
                        Text(
                            text = "没有找到 \"$searchQuery\" 相关成员",
                            modifier = Modifier.align(Alignment.Center),
                            color = TextTertiary,
                            fontSize = 14.sp,
                        )
                    } else {
                        LazyColumn(modifier = Modifier.fillMaxSize()) {
                            // Rows are keyed by userId, so Compose keeps each row's state attached
                            // to its member as the filter changes. LazyColumn requires these keys
                            // to be unique. The selection map is separate from filteredMembers, so
                            // members hidden by a search stay selected and still count toward the
                            // badge and the bar.
                            items(filteredMembers, key = { it.userId }) { member ->
                                MultiSelectMemberRow(
                                    member = member,
                                    isSelected = selectedIds.containsKey(member.userId),
                                    onToggle = {
                                        if (selectedIds.containsKey(member.userId)) selectedIds.remove(member.userId)
                                        else selectedIds[member.userId] = member
                                    },
                                )
                            }
                            // 底部留白，避免最后一行被操作栏遮挡
                            item {
                                Spacer(modifier = Modifier.height(80.dp))
                            }
                        }
                    }
                }
            }

            // ── 底部操作栏（有选中时展示）────────────────────
            if (selectedIds.isNotEmpty()) {
                // The bar is aligned to the bottom of the outer Box, so it overlays the list
                // rather than shrinking it. It disappears as soon as the last selection is
                // removed.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.BottomCenter),
                ) {
                    // onAction only chooses a dialog; the model call happens when that dialog is
                    // confirmed. The bar's enabled state follows isOperating from the model.
                    BottomActionBar(
                        selectedCount = selectedIds.size,
                        actionLabel = actionLabel,
                        isOperating = isOperating,
                        onAction = {
                            if (action == MemberAction.MUTE) showMuteTimePickerDialog = true
                            else if (action == MemberAction.SET_ADMIN) showConfirmDialog = true
                        },
                    )
                }
            }

            // ── 禁言时长选择弹窗 ──────────────────────────────────
            if (showMuteTimePickerDialog) {
                // On confirm, the dialog is closed first and the selected keys are copied into a
                // list at that moment. The minutes are then multiplied by 60L to give seconds as a
                // Long, so 10 minutes becomes 600. navigator.pop runs only when the model invokes
                // the completion lambda.
                MuteTimePickerDialog(
                    onDismiss = { showMuteTimePickerDialog = false },
                    onConfirm = { durationMinutes ->
                        showMuteTimePickerDialog = false
                        val selectedUserIds = selectedIds.keys.toList()
                        model.batchMuteMembers(selectedUserIds, durationMinutes * 60L) {
                            navigator.pop()
                        }
                    },
                )
            }

            // ── 设置管理员 iOS 风格确认弹窗 ────────────────────
            if (showConfirmDialog) {
                // The message names up to three selected members, taken in the map's iteration
                // order and joined with "、". When more than three are selected, it appends the
                // total. For example, five selections give "A、B、C 等5人", while two give just "A、B".
                val names = selectedIds.values.take(3).joinToString("、") { it.nickname }
                val total = selectedIds.size
                // Confirming closes the dialog, snapshots the selected ids and asks the model to
                // promote them, popping the screen when the model calls back. Dismissing only
                // hides the dialog and keeps the selection.
                IosConfirmDialog(
                    title = "设置管理员",
                    message = "确定要将 $names${if (total > 3) " 等${total}人" else ""} 设为管理员吗？",
                    confirmColor = AccentBlue,
                    onConfirm = {
                        showConfirmDialog = false
                        val selectedUserIds = selectedIds.keys.toList()
                        model.batchSetAdmins(selectedUserIds) { navigator.pop() }
                    },
                    onDismiss = { showConfirmDialog = false },
                )
            }
        }
    }

    // ── 子组件 ───────────────────────────────────────────────────

    /** 顶部栏：返回 + 标题 + 已选 badge */
    @Composable
    private fun MembersTopBar(
        title: String,
        selectedCount: Int,
        onBack: () -> Unit,
    ) {
        // Modifier order matters here. statusBarsPadding comes before shadow and background, so
        // the row's shadow and white fill start below the status bar inset rather than behind it.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                // 标题栏悬浮阴影
                .shadow(
                    elevation = 1.dp,
                    spotColor = TopBarShadow,
                )
                .background(SurfaceWhite)
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // 返回按钮
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color(0xFFF5F5F7))
                    .clickable { onBack() },
                contentAlignment = Alignment.Center,
            ) {
                // The back button pops the navigator directly without asking; any selection in
                // progress is simply dropped.
                Icon(
                    imageVector = Iconsax.Outline.ArrowLeft2,
                    contentDescription = "返回",
                    modifier = Modifier.size(20.dp),
                    tint = TextPrimary,
                )
            }

            Spacer(modifier = Modifier.width(12.dp))

            Text(
                text = title,
                color = TextPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
            )

            // 已选计数 badge
            if (selectedCount > 0) {
                // The badge and its leading gap are emitted only when selectedCount is above zero,
                // so the title sits alone when nothing is picked.
                Spacer(modifier = Modifier.width(8.dp))
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .background(AccentBlue.copy(alpha = 0.1f))
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                ) {
                    Text(
                        text = "已选 $selectedCount",
                        color = AccentBlue,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
        }
    }

    /** 搜索栏 */
    @Composable
    private fun MembersSearchBar(query: String, onQueryChange: (String) -> Unit) {
        // isFocused is updated by onFocusChanged on the text field. It drives the border colour,
        // icon tint, shadow elevation and placeholder visibility.
        var isFocused by remember { mutableStateOf(false) }
        val cursorBrush = remember { SolidColor(AccentCyan) }

        // The border target has three levels: 50% cyan while focused, a faint 12% cyan when
        // unfocused but holding text, and transparent otherwise. Changes animate over 250 ms.
        val borderColor by animateColorAsState(
            targetValue = when {
                isFocused -> AccentCyan.copy(alpha = 0.5f)
                query.isNotEmpty() -> AccentCyan.copy(alpha = 0.12f)
                else -> Color.Transparent
            },
            animationSpec = tween(250),
        )
        // The icon tint animates between cyan and the tertiary text colour on focus changes, using
        // the same 250 ms timing as the border.
        val iconColor by animateColorAsState(
            targetValue = if (isFocused) AccentCyan else TextTertiary,
            animationSpec = tween(250),
        )
        // Unlike the colours, the elevation jumps between 0 and 6 dp with no animation.
        val elevation = if (isFocused) 6.dp else 0.dp

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .shadow(
                        elevation = elevation,
                        shape = RoundedCornerShape(16.dp),
                        ambientColor = AccentCyan.copy(alpha = 0.08f),
                        spotColor = AccentCyan.copy(alpha = 0.08f),
                    )
                    .clip(RoundedCornerShape(16.dp))
                    .background(SurfaceWhite)
                    .border(1.2.dp, borderColor, RoundedCornerShape(16.dp))
                    .padding(horizontal = 14.dp, vertical = 11.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Iconsax.Outline.SearchNormal1,
                    contentDescription = "搜索",
                    modifier = Modifier.size(18.dp),
                    tint = iconColor,
                )
                Spacer(modifier = Modifier.width(10.dp))
                Box(modifier = Modifier.weight(1f)) {
                    // The placeholder is drawn in the same Box beneath the text field, and shows
                    // only when the query is empty and the field is unfocused. It vanishes as soon
                    // as the field gains focus, even before any typing.
                    if (query.isEmpty() && !isFocused) {
                        Text("搜索成员", color = TextTertiary, fontSize = 14.sp)
                    }
                    // The field is controlled: it displays query and forwards every edit to
                    // onQueryChange. Typed text appears only once the model emits the new
                    // searchQuery.
                    BasicTextField(
                        value = query,
                        onValueChange = onQueryChange,
                        modifier = Modifier
                            .fillMaxWidth()
                            .onFocusChanged { isFocused = it.isFocused }
                            .registerImeTapRegion(),
                        singleLine = true,
                        textStyle = TextStyle(color = TextPrimary, fontSize = 14.sp),
                        cursorBrush = cursorBrush,
                    )
                }
                // The clear button is visible only while there is text, fading in over 200 ms and
                // out over 150 ms. Tapping it sends an empty string through the same onQueryChange
                // path.
                AnimatedVisibility(
                    visible = query.isNotEmpty(),
                    enter = fadeIn(tween(200)),
                    exit = fadeOut(tween(150)),
                ) {
                    Box(
                        modifier = Modifier
                            .size(20.dp)
                            .clip(CircleShape)
                            .background(TextTertiary.copy(alpha = 0.15f))
                            .clickable { onQueryChange("") },
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            imageVector = Iconsax.Outline.CloseCircle,
                            contentDescription = "清除",
                            modifier = Modifier.size(15.dp),
                            tint = TextSecondary,
                        )
                    }
                }
            }
        }
    }

    /** 多选成员行：Checkbox + 头像 + 昵称 + 角色标签 */
    @Composable
    private fun MultiSelectMemberRow(member: GroupMemberItemUI, isSelected: Boolean, onToggle: () -> Unit) {
        // member.isActionable alone decides whether a row can be toggled. When it is false, the
        // clickable is disabled, the nickname is drawn at 45% alpha and a trailing "不可选" tag is
        // shown.
        val isDisabled = !member.isActionable
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = !isDisabled) { onToggle() }
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Checkbox
            Box(
                modifier = Modifier
                    .size(22.dp)
                    .clip(CircleShape)
                    .then(
                        if (isSelected) Modifier.background(CheckboxFill)
                        else Modifier
                            .background(Color.White)
                            .border(1.5.dp, CheckboxBorder, CircleShape)
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // Selection is shown only through fill and icon. A selected circle has the
                // CheckboxFill background with a white tick, while an unselected one is white with
                // a 1.5 dp border.
                if (isSelected) {
                    Icon(
                        imageVector = Iconsax.Outline.TickCircle,
                        contentDescription = "已选",
                        modifier = Modifier.size(15.dp),
                        tint = Color.White,
                    )
                }
            }

            Spacer(modifier = Modifier.width(12.dp))

            // 头像
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(Brush.linearGradient(ContactColors.avatarGradientFor(member.nickname).let { listOf(it.first, it.second) })),
                contentAlignment = Alignment.Center,
            ) {
                // The avatar gradient is derived from the nickname, so equal nicknames get equal
                // colours. A non-blank portrait is loaded by AsyncImage and cropped into the
                // circle over that gradient. Otherwise the first character of the nickname is
                // shown, which is empty text when the nickname is empty.
                if (member.portrait.isNotBlank()) {
                    AsyncImage(
                        model = member.portrait,
                        contentDescription = member.nickname,
                        modifier = Modifier.fillMaxSize().clip(CircleShape),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    Text(
                        text = member.nickname.take(1),
                        color = ContactColors.avatarText,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }

            Spacer(modifier = Modifier.width(12.dp))

            // 昵称
            VipNicknameText(
                nickname = member.nickname,
                vip = member.isVip,
                prettyNumber = member.isPrettyNumber,
                modifier = Modifier.weight(1f),
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                color = TextPrimary.copy(alpha = if (isDisabled) 0.45f else 1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )

            // 角色标签
            if (member.roleLabel.isNotEmpty()) {
                // Only the label "群主" gets the orange chip. Any other non-empty label gets the
                // blue chip, and an empty label shows no chip.
                val (chipBg, chipText) = when (member.roleLabel) {
                    "群主" -> Color(0xFFFFF7ED) to AccentOrange
                    else -> Color(0xFFEFF6FF) to AccentBlue
                }
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .background(chipBg)
                        .padding(horizontal = 8.dp, vertical = 3.dp),
                ) {
                    Text(
                        text = member.roleLabel,
                        color = chipText,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }

            // The tag is added after the role chip, so a disabled owner row shows both the chip
            // and "不可选".
            if (isDisabled) {
                Spacer(modifier = Modifier.width(6.dp))
                Text(text = "不可选", color = TextTertiary, fontSize = 11.sp)
            }
        }

        // 分割线（左侧缩进）
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 70.dp)
                .height(0.5.dp)
                .background(DividerColor),
        )
    }

    /** 底部操作栏 */
    @Composable
    private fun BottomActionBar(
        selectedCount: Int,
        actionLabel: String,
        isOperating: Boolean,
        onAction: () -> Unit,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .shadow(8.dp, spotColor = Color(0x10000000))
                .background(BottomBarBg)
                .padding(horizontal = 16.dp)
                .padding(top = 12.dp, bottom = 8.dp),
        ) {
            // While isOperating is true, the button fades to 50% alpha, ignores taps and reads
            // "处理中...". Otherwise it shows the action label with the count, such as "禁言（3 人）".
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (isOperating) AccentBlue.copy(alpha = 0.5f) else AccentBlue)
                    .clickable(enabled = !isOperating) { onAction() },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = if (isOperating) "处理中..." else "$actionLabel（$selectedCount 人）",
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }

    /** 禁言时长选择弹窗 */
    @Composable
    private fun MuteTimePickerDialog(onDismiss: () -> Unit, onConfirm: (minutes: Int) -> Unit) {
        // The picker starts at 10 minutes each time it opens, because the dialog leaves
        // composition when its flag is false. If MUTE_PRESETS has no entry for 10, no row is
        // highlighted at first, yet confirming still sends 10.
        var selectedMinutes by remember { mutableStateOf(10) }

        // usePlatformDefaultWidth = false lets the Surface set its own width. It is capped at 320
        // dp and filled to that cap, and then the 40 dp horizontal padding sits before the
        // Surface's own background. On a 360 dp wide screen the visible card is therefore 320 - 80
        // = 240 dp wide.
        Dialog(
            onDismissRequest = onDismiss,
            properties = DialogProperties(
                usePlatformDefaultWidth = false,
            ),
        ) {
            Surface(
                modifier = Modifier
                    .widthIn(max = 320.dp)
                    .fillMaxWidth()
                    .padding(horizontal = 40.dp),
                shape = RoundedCornerShape(16.dp),
                color = Color.White,
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Content is centred horizontally in a column, with fixed spacers above the
                    // title and before the preset rows.
                    Spacer(modifier = Modifier.height(24.dp))

                    // 标题
                    Text(
                        text = "选择禁言时长",
                        color = Color(0xFF111827),
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold,
                    )

                    Spacer(modifier = Modifier.height(16.dp))

                    // 时间选项列表
                    MUTE_PRESETS.forEach { (minutes, label) ->
                        val isSelected = minutes == selectedMinutes
                        // Each preset is destructured as a minutes and label pair, and is marked
                        // selected by comparing its minutes with selectedMinutes. The background
                        // animation state is tied to the loop position, so each row animates its
                        // own highlight over 200 ms.
                        val selectedBg by animateColorAsState(
                            targetValue = if (isSelected) Color(0xFFEEF2FF) else Color.Transparent,
                            animationSpec = tween(200),
                        )
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(8.dp))
                                .background(selectedBg)
                                .clickable { selectedMinutes = minutes }
                                .padding(horizontal = 16.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The label takes the remaining width, so the check mark on a selected
                            // row is pushed to the right edge.
                            Text(
                                text = label,
                                modifier = Modifier.weight(1f),
                                color = if (isSelected) AccentBlue else Color(0xFF374151),
                                fontSize = 15.sp,
                                fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                            )
                            if (isSelected) {
                                Text(
                                    text = "✓",
                                    color = AccentBlue,
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.Bold,
                                )
                            }
                        }
                    }

                    // A gap and a thin divider separate the presets from the button row.
                    Spacer(modifier = Modifier.height(8.dp))

                    // 分割线
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(0.5.dp)
                            .background(Color(0xFFE5E7EB)),
                    )

                    // 按钮行
                    Row(
                        modifier = Modifier.fillMaxWidth().height(50.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Cancel calls the same onDismiss as a tap outside or a back press through
                        // onDismissRequest. This only hides the dialog in the caller, leaving the
                        // selection unchanged.
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxHeight()
                                .clickable { onDismiss() },
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = "取消",
                                color = Color(0xFF6B7280),
                                fontSize = 16.sp,
                            )
                        }

                        // A 0.5 dp vertical rule fills the row height between the two equally
                        // weighted buttons.
                        Box(
                            modifier = Modifier
                                .width(0.5.dp)
                                .fillMaxHeight()
                                .background(Color(0xFFE5E7EB)),
                        )

                        // Confirm passes the currently highlighted minutes to the caller, which
                        // closes the dialog, converts the value to seconds and starts the batch
                        // mute.
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxHeight()
                                .clickable { onConfirm(selectedMinutes) },
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = "确定",
                                color = AccentBlue,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                }
            }
        }
    }
}
