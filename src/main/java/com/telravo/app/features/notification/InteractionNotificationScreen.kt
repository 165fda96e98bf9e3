/*
 * Renders the interaction notification list and connects each tap to navigation or to a screen
 * model. Content collects the model's notification, tab, filter and loading flows plus the cached
 * app settings. It filters the list by whether the circle feature is on, then passes the result to
 * a top bar, a tab row, a filter bar and either a skeleton, an empty state or a lazy list of
 * cards. The helper composables only report choices back through callbacks, and the model owns the
 * data. Deleting a row takes two steps: a long press opens that row's menu, and choosing delete
 * sets a pending item that a confirm dialog then acts on.
 */
package com.telravo.app.features.notification

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.collectAsState
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import com.telravo.app.api.AppConfigApi
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.ui.IosConfirmDialog
import com.telravo.app.core.ui.restriction.AccessGate
import com.telravo.app.features.airole.detail.RoleDetailScreen
import com.telravo.app.features.bubblecircle.BubbleCircleScreen
import com.telravo.app.features.profile.FriendProfileScreen
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.telravo.app.core.ui.VipNicknameText
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ArrowLeft
import io.github.rabehx.iconsax.outline.Filter
import io.github.rabehx.iconsax.outline.MessageNotif

/**
 * 互动通知页面
 * 每项可点击跳转到对应内容 | 长按删除
 * 关闭圈子功能时，隐藏非 AI角色的点赞/评论
 */
class InteractionNotificationScreen : Screen {
    /**
     * Content builds the whole screen from the model's flows plus three pieces of local UI state,
     * and recomposes whenever any collected flow emits.
     */
    @Composable
    override fun Content() {
        // The screen model is remembered for this screen, so its flows and any loaded list survive
        // recomposition rather than being rebuilt on each pass.
        val screenModel = rememberScreenModel { InteractionNotificationScreenModel() }
        // Each StateFlow below is collected as Compose state, so a new emission from the model
        // recomposes this function with the fresh value.
        val notifications by screenModel.notifications.collectAsState()
        val selectedTab by screenModel.selectedTab.collectAsState()
        val selectedFilter by screenModel.selectedFilter.collectAsState()
        val isLoading by screenModel.isLoading.collectAsState()

        // UI-only state kept here rather than in the model: pendingDelete holds the row awaiting
        // confirmation, showClearDialog gates the clear-all dialog, and longPressedId names the
        // row whose menu is open; null means nothing is pending or open.
        var pendingDelete by remember { mutableStateOf<NotificationItemUI?>(null) }
        var showClearDialog by remember { mutableStateOf(false) }
        var longPressedId by remember { mutableStateOf<String?>(null) }
        // Settings come from a cached flow, so switching the circle feature elsewhere re-filters
        // this list without reloading the notifications.
        val settings by AppConfigApi.cachedSettingsFlow.collectAsState()
        val circleEnabled = settings.circleEnabled
        // With the circle off, the filter keeps AI-role items and every type other than LIKE and
        // COMMENT. For example, a COMMENT from a normal user is dropped, a LIKE from an AI role
        // stays, and COMMENT_LIKE and FOLLOW items stay whatever their source.
        val displayed = if (circleEnabled) {
            notifications
        } else {
            // 关闭圈子时，过滤掉非 AI角色的点赞/评论通知
            notifications.filter { item -> item.isAiRole || (item.type != NotificationType.LIKE && item.type != NotificationType.COMMENT) }
        }

        // canClear is judged on the filtered list, so with the circle off and only filtered-out
        // items loaded, the clear button is hidden even though the model still holds
        // notifications.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.White)
                .statusBarsPadding()
                .padding(top = 8.dp)
        ) {
            // 顶栏
            NotificationTopBar(
                onBackClick = { AppNavigator.pop() },
                onClearClick = { showClearDialog = true },
                canClear = displayed.isNotEmpty()
            )

            // Tab
            NotificationTabRow(
                selectedTab = selectedTab,
                onTabSelected = { screenModel.selectTab(it) }
            )

            // 筛选栏
            FilterBar(
                selectedFilter = selectedFilter,
                onFilterChanged = { screenModel.selectFilter(it) }
            )

            // Emptiness is also judged on the filtered list, so the empty state can show while the
            // model holds LIKE or COMMENT items that the circle setting hides.
            if (displayed.isEmpty()) {
                // The skeleton appears only while loading with nothing to show. If items are
                // already displayed during a reload, the list stays visible instead.
                if (isLoading) {
                    InteractionNotificationSkeleton()
                } else {
                    // EmptyNotificationContent renders its publish button only when circleEnabled
                    // is true, so this callback can only be reached with the circle on.
                    EmptyNotificationContent(circleEnabled = circleEnabled) {
                        // The push runs inside AccessGate.checkPostPublish, so whether the
                        // composer actually opens depends on that gate invoking the block.
                        AccessGate.checkPostPublish {
                            // openComposer = true is passed so the circle screen starts with its
                            // composer; the fully qualified name refers to the same
                            // BubbleCircleScreen imported above.
                            AppNavigator.push(com.telravo.app.features.bubblecircle.BubbleCircleScreen(openComposer = true))
                        }
                    }
                }
            } else {
                // The list fills the rest of the column under the filter bar, the same space the
                // skeleton or empty state would take.
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // Each row wraps its card and its delete menu in one Box, so the DropdownMenu
                    // is anchored to that row rather than to the list.
                    items(displayed) { item ->
                        Box {
                            // Accept and reject pass only the item id to the model. The card shows
                            // those buttons only for received, pending, non-interaction items.
                            NotificationItemCard(
                                item = item,
                                onAccept = { screenModel.acceptRequest(item.id) },
                                onReject = { screenModel.rejectRequest(item.id) },
                                onAvatarClick = {
                                    AppNavigator.push(FriendProfileScreen(
                                        peerUserID = item.fromUserID,
                                        showName = item.nickname,
                                        faceURL = item.faceURL,
                                        // 从通知中心点关注请求头像时，资料页需直接展示接受/拒绝入口。
                                        fromApplyNotification = item.type == NotificationType.FRIEND_REQUEST && !item.isSent
                                    ))
                                },
                                onCardClick = {
                                    when {
                                        // Branch order matters here. An AI-role item never reaches
                                        // the post branch even when its type is LIKE or COMMENT,
                                        // and it navigates only when roleID is non-blank.
                                        item.isAiRole -> {
                                            // roleID 为空时不跳转，避免跳到空详情页。
                                            if (item.roleID.isNotBlank()) {
                                                AppNavigator.push(RoleDetailScreen(item.roleID))
                                            }
                                        }
                                        (item.type == NotificationType.LIKE || item.type == NotificationType.COMMENT) && circleEnabled &&
                                                item.postID.isNotBlank() -> {
                                            // This branch is reached only for a LIKE or COMMENT
                                            // from a non-AI source, with the circle on and a
                                            // postID present. COMMENT_LIKE, FOLLOW and every other
                                            // case match no branch, so tapping them does nothing.
                                            AppNavigator.push(BubbleCircleScreen(item.postID))
                                        }
                                    }
                                },
                                onLongPress = { longPressedId = item.id }
                            )
                            // 长按删除菜单
                            DropdownMenu(
                                expanded = longPressedId == item.id,
                                onDismissRequest = { longPressedId = null }
                            ) {
                                // Choosing delete first closes the menu and then hands the item to
                                // pendingDelete. The confirm dialog below, not this menu, performs
                                // the deletion.
                                DropdownMenuItem(
                                    text = { Text("删除") },
                                    onClick = {
                                        longPressedId = null
                                        pendingDelete = item
                                    }
                                )
                            }
                        }
                    }
                }
            }
        }

        // 删除单条确认弹窗
        pendingDelete?.let { item ->
            IosConfirmDialog(
                title = "删除通知",
                message = "确定要删除这条互动通知吗？",
                confirmText = "删除",
                confirmColor = Color(0xFFE53935),
                onConfirm = {
                    screenModel.deleteItem(item.id)
                    pendingDelete = null
                },
                onDismiss = { pendingDelete = null }
            )
        }

        // 清空全部确认弹窗
        if (showClearDialog) {
            // Confirming calls clearAll on the model and then hides the dialog; dismissing only
            // hides it. Like the single-delete dialog, it is emitted after the Column, outside the
            // list layout.
            IosConfirmDialog(
                title = "清空互动记录",
                message = "确定要清空全部互动记录吗？清空后不可恢复",
                confirmText = "清空",
                confirmColor = Color(0xFFE53935),
                onConfirm = {
                    screenModel.clearAll()
                    showClearDialog = false
                },
                onDismiss = { showClearDialog = false }
            )
        }
    }
}

// ==================== 顶部栏 ====================

@Composable
fun NotificationTopBar(
    onBackClick: () -> Unit,
    onClearClick: () -> Unit,
    canClear: Boolean
) {
    // The three children are aligned start, center and end inside one Box, so the title stays
    // centered on the full bar width whether or not the clear button is present.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 14.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // 返回按钮
        Box(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .size(36.dp)
                .clip(CircleShape)
                .clickable(onClick = onBackClick),
            contentAlignment = Alignment.Center
        ) {
            // A 22dp icon sits inside a 36dp circular tap target. The clip comes before clickable,
            // so the press ripple is also circular.
            Icon(
                imageVector = Iconsax.Outline.ArrowLeft,
                contentDescription = "返回",
                modifier = Modifier.size(22.dp),
                tint = Color(0xFF1E293B)
            )
        }

        // The title aligns to the Box center, independent of the back button's width.
        Text(
            text = "互动通知",
            modifier = Modifier.align(Alignment.Center),
            color = Color(0xFF1E293B),
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold
        )

        // The clear button is rendered only when the caller says there is something to clear;
        // there is no disabled state.
        if (canClear) {
            // Modifier order builds the pill: clip and background draw it, and the padding comes
            // after clickable, so the whole padded pill is tappable.
            Text(
                text = "清空",
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .clip(RoundedCornerShape(16.dp))
                    .background(Color(0xFFF1F5F9))
                    .clickable(onClick = onClearClick)
                    .padding(horizontal = 14.dp, vertical = 6.dp),
                color = Color(0xFFE53935),
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}

// ==================== Tab 切换 ====================

@Composable
fun NotificationTabRow(
    selectedTab: Int,
    onTabSelected: (Int) -> Unit
) {
    // A tab's index is its list position, 0 for received and 1 for interacted. selectedTab is
    // compared against that index, and onTabSelected reports it back.
    val tabs = listOf("我收到的", "我互动过")

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Each tab remembers its own interaction source, and indication = null removes the press
        // ripple, so a tap only changes the colors below.
        tabs.forEachIndexed { index, title ->
            val interactionSource = remember { MutableInteractionSource() }
            Column(
                modifier = Modifier
                    .clickable(
                        interactionSource = interactionSource,
                        indication = null,
                        onClick = { onTabSelected(index) }
                    )
                    .padding(end = 24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The selected tab is dark and bold; the others are light and normal weight.
                Text(
                    text = title,
                    color = if (selectedTab == index) Color(0xFF1E293B) else Color(0xFFCBD5E1),
                    fontSize = 16.sp,
                    fontWeight = if (selectedTab == index) FontWeight.Bold else FontWeight.Normal
                )
                // The spacer and the 3dp indicator render for every tab, so all titles keep the
                // same height. Only the indicator width (32dp versus 0dp) and its color change.
                Spacer(modifier = Modifier.height(8.dp))
                // 选中指示器
                Box(
                    modifier = Modifier
                        .width(if (selectedTab == index) 32.dp else 0.dp)
                        .height(3.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(
                            if (selectedTab == index) Color(0xFF1E293B)
                            else Color.Transparent
                        )
                )
            }
        }
    }
}

// ==================== 筛选条件 ====================

@Composable
fun FilterBar(
    selectedFilter: NotificationFilter,
    onFilterChanged: (NotificationFilter) -> Unit
) {
    // The dropdown's open state is local to this bar. A chosen filter goes out through
    // onFilterChanged, and the label follows whatever selectedFilter the caller passes back.
    var expanded by remember { mutableStateOf(false) }

    // SpaceBetween pushes the label to the start and the filter trigger to the end.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "互动列表",
            color = Color(0xFF1E293B),
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium
        )
        // 筛选器下拉
        Box {
            // Tapping the trigger toggles the menu, so a second tap on it closes the menu again.
            Row(
                modifier = Modifier
                    .clickable { expanded = !expanded },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = Iconsax.Outline.Filter,
                    contentDescription = "筛选",
                    modifier = Modifier.size(16.dp),
                    tint = Color(0xFF94A3B8)
                )
                Spacer(modifier = Modifier.width(4.dp))
                // The label shows the current filter's displayName, including SYSTEM if the caller
                // passes it, even though SYSTEM is not offered in the menu.
                Text(
                    text = selectedFilter.displayName,
                    color = Color(0xFF94A3B8),
                    fontSize = 13.sp
                )
            }

            // Dismissing the menu, for example by tapping outside it, only closes it and leaves
            // the filter unchanged.
            DropdownMenu(
                expanded = expanded,
                onDismissRequest = { expanded = false }
            ) {
                // Every entry except SYSTEM is listed in declaration order, and the current one is
                // bold. Picking any entry reports it and closes the menu, even when it is already
                // selected.
                NotificationFilter.entries.filter { it != NotificationFilter.SYSTEM }.forEach { f ->
                    DropdownMenuItem(
                        text = {
                            Text(
                                text = f.displayName,
                                color = Color(0xFF1E293B),
                                fontSize = 14.sp,
                                fontWeight = if (f == selectedFilter) FontWeight.Bold else FontWeight.Normal
                            )
                        },
                        onClick = {
                            onFilterChanged(f)
                            expanded = false
                        }
                    )
                }
            }
        }
    }
}

// ==================== 空状态 ====================

@Composable
fun EmptyNotificationContent(circleEnabled: Boolean = true, onPublishClick: () -> Unit = {}) {
    // The content is centered in the space left under the filter bar. With circleEnabled false,
    // only the icon and title render, followed by a trailing 8dp spacer.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        // A 100dp rounded tile sits behind a 48dp icon.
        Box(
            modifier = Modifier
                .size(100.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(Color(0xFFF8FAFC)),
            contentAlignment = Alignment.Center
        ) {
            // A null contentDescription keeps this icon out of accessibility announcements.
            Icon(
                imageVector = Iconsax.Outline.MessageNotif,
                contentDescription = null,
                modifier = Modifier.size(48.dp),
                tint = Color(0xFFCBD5E1)
            )
        }

        Spacer(modifier = Modifier.height(24.dp))

        Text(
            text = "暂无动态通知",
            color = Color(0xFF1E293B),
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium
        )

        Spacer(modifier = Modifier.height(8.dp))

        // Both the hint text and the publish button depend on circleEnabled, since publishing
        // opens the circle composer.
        if (circleEnabled) {
            Text(
                text = "发动态更有机会获得互动",
                color = Color(0xFF94A3B8),
                fontSize = 14.sp
            )

            Spacer(modifier = Modifier.height(32.dp))

            // The clip matches the button's own 24dp shape. The button calls onPublishClick
            // directly and leaves any access checks to the caller.
            Button(
                onClick = onPublishClick,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .clip(RoundedCornerShape(24.dp)),
                shape = RoundedCornerShape(24.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF3B82F6)
                )
            ) {
                Text(
                    text = "发布动态",
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}

// ==================== 通知卡片 ====================

@Composable
fun NotificationItemCard(
    item: NotificationItemUI,
    onAccept: () -> Unit,
    onReject: () -> Unit,
    onAvatarClick: () -> Unit = {},
    onCardClick: () -> Unit = {},
    onLongPress: () -> Unit = {}
) {
    // The interaction types are LIKE, COMMENT, COMMENT_LIKE and FOLLOW. For them, the text area
    // becomes clickable and can show a post preview; every other type instead gets the request
    // status area at the end of the row.
    val isInteractionType = item.type in setOf(
        NotificationType.LIKE,
        NotificationType.COMMENT,
        NotificationType.COMMENT_LIKE,
        NotificationType.FOLLOW
    )

    // combinedClickable with an empty onClick means a tap on the row background does nothing and
    // only a long press fires onLongPress. The padding comes after it, so the whole padded row
    // responds.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(
                onClick = {},
                onLongClick = onLongPress
            )
            .padding(horizontal = 20.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 头像
        if (item.faceURL.isNotBlank()) {
            // The image avatar is used when faceURL is non-blank. Both avatar variants call
            // onAvatarClick.
            AsyncImage(
                model = item.faceURL,
                contentDescription = "${item.nickname}头像",
                modifier = Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .clickable(onClick = onAvatarClick),
                contentScale = ContentScale.Crop
            )
        } else {
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(Color(0xFFF1F5F9))
                    .clickable(onClick = onAvatarClick),
                contentAlignment = Alignment.Center
            ) {
                // The fallback avatar shows the nickname's first character, so "abc" gives "a"; an
                // empty nickname gives "?".
                Text(
                    text = item.nickname.firstOrNull()?.toString() ?: "?",
                    color = Color(0xFF64748B),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        }

        Spacer(modifier = Modifier.width(12.dp))

        // 文字内容
        val textModifier = Modifier
            .weight(1f)
            .then(if (isInteractionType) Modifier.clickable(onClick = onCardClick) else Modifier)
        // weight(1f) lets the text column take all the width left after the avatar and the action
        // area, so long text ellipsizes instead of pushing the buttons off the row. The click
        // handler is attached only for interaction types.
        Column(
            modifier = textModifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // 昵称
            VipNicknameText(
                nickname = item.nickname,
                isVip = item.isVip,
                isPrettyNumber = item.isPrettyNumber,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )

            Spacer(modifier = Modifier.height(2.dp))

            // 描述
            Text(
                text = item.description,
                color = Color(0xFF94A3B8),
                fontSize = 13.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )

            // 互动类型显示动态预览
            if (isInteractionType && item.postPreview.isNotBlank()) {
                Spacer(modifier = Modifier.height(2.dp))
                // The preview is cut to its first 60 characters and also held to one line with
                // ellipsis, so whichever limit is reached first applies.
                Text(
                    text = item.postPreview.take(60),
                    color = Color(0xFFCBD5E1),
                    fontSize = 13.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }

            // 图片预览
            if (item.imagePreview.isNotBlank()) {
                // The image preview shows for any type, not only interaction types, whenever
                // imagePreview is non-blank.
                Spacer(modifier = Modifier.height(4.dp))
                AsyncImage(
                    model = item.imagePreview,
                    contentDescription = "通知图片",
                    modifier = Modifier
                        .size(48.dp)
                        .clip(RoundedCornerShape(6.dp)),
                    contentScale = ContentScale.Crop
                )
            }

            // The time line is omitted entirely when blank, so no empty gap is left under the
            // other text.
            if (item.displayTime.isNotBlank()) {
                Spacer(modifier = Modifier.height(2.dp))
                Text(
                    text = item.displayTime,
                    color = Color(0xFFCBD5E1),
                    fontSize = 11.sp
                )
            }
        }

        // An 8dp gap separates the text column from the action area.
        Spacer(modifier = Modifier.width(8.dp))

        // 操作区（同意/拒绝按钮）
        if (!isInteractionType) {
            // The status branch applies only to non-interaction types; interaction cards end at
            // the text column.
            when (item.status) {
                NotificationStatus.PENDING -> {
                    when {
                        // Pending requests the user sent show waiting text only. Pending requests
                        // the user received show reject and accept.
                        item.isSent -> {
                            // 自己发出的请求只显示等待状态文案，不显示按钮
                            val statusText = when (item.type) {
                                // FRIEND_REQUEST and GROUP_REQUEST each get their own waiting
                                // text; any other sent type falls back to a generic one.
                                NotificationType.FRIEND_REQUEST -> "等待对方验证"
                                NotificationType.GROUP_REQUEST -> "等待管理员审核"
                                else -> "等待处理"
                            }
                            Text(
                                text = statusText,
                                color = Color(0xFF94A3B8),
                                fontSize = 12.sp
                            )
                        }
                        else -> {
                            // Reject sits to the left of accept with 8dp between them. Each pill
                            // is clipped before clickable, so the tap target and ripple match the
                            // pill.
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                Box(
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(16.dp))
                                        .background(Color(0xFFF1F5F9))
                                        .clickable(onClick = onReject)
                                        .padding(horizontal = 14.dp, vertical = 6.dp),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Text(
                                        text = "拒绝",
                                        color = Color(0xFF94A3B8),
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.Medium
                                    )
                                }
                                Box(
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(16.dp))
                                        .background(Color(0xFF3B82F6))
                                        .clickable(onClick = onAccept)
                                        .padding(horizontal = 14.dp, vertical = 6.dp),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Text(
                                        text = "同意",
                                        color = Color.White,
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.Medium
                                    )
                                }
                            }
                        }
                    }
                }
                // Settled statuses show plain read-only labels with no actions.
                NotificationStatus.ACCEPTED -> {
                    Text(
                        text = "已同意",
                        color = Color(0xFF94A3B8),
                        fontSize = 12.sp
                    )
                }
                NotificationStatus.REJECTED -> {
                    Text(
                        text = "已拒绝",
                        color = Color(0xFF94A3B8),
                        fontSize = 12.sp
                    )
                }
                // Expired uses a lighter color than the accepted and rejected labels.
                NotificationStatus.EXPIRED -> {
                    Text(
                        text = "已过期",
                        color = Color(0xFFCBD5E1),
                        fontSize = 12.sp
                    )
                }
            }
        }
    }
}
