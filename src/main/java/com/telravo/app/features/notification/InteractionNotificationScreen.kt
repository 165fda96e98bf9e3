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

/**
 * 互动通知页面
 * 每项可点击跳转到对应内容 | 长按删除
 * 关闭圈子功能时，隐藏非 AI角色的点赞/评论
 */
class InteractionNotificationScreen : Screen {
    @Composable
    override fun Content() {
        // The model is kept across recompositions for as long as this screen stays in the
        // navigator.
        val screenModel = rememberScreenModel { InteractionNotificationScreenModel() }
        val notifications by screenModel.notifications.collectAsState()
        val selectedTab by screenModel.selectedTab.collectAsState()
        val selectedFilter by screenModel.selectedFilter.collectAsState()
        val isLoading by screenModel.isLoading.collectAsState()

        // This holds the whole item rather than its id, so the dialog keeps its target even if the
        // list changes underneath. Null means no dialog.
        var pendingDelete by remember { mutableStateOf<NotificationItemUI?>(null) }
        var showClearDialog by remember { mutableStateOf(false) }
        // One id is shared by all rows, so at most one delete menu is open at a time. Opening
        // another row's menu closes the previous one.
        var longPressedId by remember { mutableStateOf<String?>(null) }
        val settings by AppConfigApi.cachedSettingsFlow.collectAsState()
        val circleEnabled = settings.circleEnabled
        // With the circle feature off, only like and comment notifications from non-AI senders are
        // hidden. AI-role likes and comments and every other type stay. The top bar's hasItems and
        // the empty state both read this filtered list, not the raw one.
        val displayed = if (circleEnabled) {
            notifications
        } else {
            // 关闭圈子时，过滤掉非 AI角色的点赞/评论通知
            notifications.filter { item -> item.isAiRole || (item.type != NotificationType.LIKE && item.type != NotificationType.COMMENT) }
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.White)
                .statusBarsPadding()
                .padding(top = 8.dp)
        ) {
            // 顶栏
            NotificationTopBar(
                onBack = { AppNavigator.pop() },
                onClear = { showClearDialog = true },
                hasItems = displayed.isNotEmpty()
            )

            // Tab
            NotificationTabRow(
                selectedTab = selectedTab,
                onTabSelected = { screenModel.selectTab(it) }
            )

            // 筛选栏
            FilterBar(
                selectedFilter = selectedFilter,
                onFilterSelected = { screenModel.selectFilter(it) }
            )

            // The skeleton shows only while nothing is displayed and loading is still running.
            // Once items exist, the list renders even if isLoading is true.
            if (displayed.isEmpty()) {
                if (isLoading) {
                    InteractionNotificationSkeleton()
                } else {
                    EmptyNotificationContent(circleEnabled = circleEnabled) {
                        // The composer opens only from inside the checkPostPublish callback, never
                        // by a direct push.
                        AccessGate.checkPostPublish {
                            AppNavigator.push(com.telravo.app.features.bubblecircle.BubbleCircleScreen(openComposer = true))
                        }
                    }
                }
            } else {
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    items(displayed) { item ->
                        Box {
                            NotificationItemCard(
                                item = item,
                                onAccept = { screenModel.acceptRequest(item.id) },
                                onReject = { screenModel.rejectRequest(item.id) },
                                onOpenProfile = {
                                    AppNavigator.push(FriendProfileScreen(
                                        userId = item.fromUserID,
                                        nickname = item.nickname,
                                        faceURL = item.faceURL,
                                        // 从通知中心点关注请求头像时，资料页需直接展示接受/拒绝入口。
                                        pendingRequest = item.type == NotificationType.FRIEND_REQUEST && !item.isSent
                                    ))
                                },
                                onOpenTarget = {
                                    when {
                                        // This branch is checked first, so an AI-role like or
                                        // comment always opens the role detail and never a post,
                                        // even with the circle on.
                                        item.isAiRole -> {
                                            // roleID 为空时不跳转，避免跳到空详情页。
                                            if (item.roleID.isNotBlank()) {
                                                AppNavigator.push(RoleDetailScreen(item.roleID))
                                            }
                                        }
                                        (item.type == NotificationType.LIKE || item.type == NotificationType.COMMENT) && circleEnabled &&
                                                item.postID.isNotBlank() -> {
                                            // A post opens only for a like or comment, with the
                                            // circle enabled and a non-blank postID. Every other
                                            // case leaves the tap with no effect.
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
                                // The menu is closed before pendingDelete is set, so the menu and
                                // the confirm dialog are never shown together.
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
