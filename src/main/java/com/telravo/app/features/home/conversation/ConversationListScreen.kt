/*
 * Shows the conversation list as a Voyager screen: every list, paging and profile value is read
 * from ConversationListScreenModel flows, and user actions are sent back to that model. The list
 * jumps to the top when initial loading or a refresh ends. It animates back to the top when the
 * first conversation changes while the user is near the top. A derived flag watches the last
 * visible row and asks the model for the next page when the user nears the end. Tapping a row
 * marks it read and opens ChatScreen. The add menu opens group creation or, once camera access is
 * granted, the QR scanner.
 */
package com.telravo.app.features.home.conversation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.theme.AppTheme
import com.telravo.app.features.chat.ChatScreen
import com.telravo.app.features.group.CreateGroupScreen
import com.telravo.app.features.home.conversation.widgets.AddMenuPopup
import com.telravo.app.features.home.conversation.widgets.ConversationHeader
import com.telravo.app.features.home.conversation.widgets.ConversationItem
import com.telravo.app.features.home.conversation.widgets.NotificationBanner
import com.telravo.app.features.search.SearchScreen

import kotlinx.coroutines.launch

/**
 * 会话列表 Screen
 */
class ConversationListScreen : Screen {

    @Composable
    override fun Content() {
        // The factory lambda runs once for this screen, and later recompositions reuse the same
        // model, so its flows and paging state survive recomposition.
        val screenModel = rememberScreenModel { ConversationListScreenModel() }
        // collectAsState with no initial value reads the flow's current value, so the first frame
        // already shows the model's list rather than an empty placeholder.
        val conversations by screenModel.conversations.collectAsState()
        val isLoading by screenModel.isLoading.collectAsState()
        val isRefreshing by screenModel.isRefreshing.collectAsState()
        val hasMore by screenModel.hasMore.collectAsState()
        val showNotificationBanner by screenModel.showNotificationBanner.collectAsState()
        val selfFaceUrl by screenModel.selfFaceUrl.collectAsState()
        val selfUserName by screenModel.selfUserName.collectAsState()
        val isInitialLoading by screenModel.isInitialLoading.collectAsState()
        val onlineStatus by screenModel.onlineStatus.collectAsState()
        val scope = rememberCoroutineScope()

        // Throws if no Voyager navigator is provided above this screen.
        val navigator = LocalNavigator.currentOrThrow
        val listState = rememberLazyListState()

        // 添加菜单
        var showAddMenu by remember { mutableStateOf(false) }

        // 首次加载或刷新完成 → 回到顶部
        LaunchedEffect(isInitialLoading, isRefreshing) {
            // Keyed on both flags, so this reruns whenever either changes. It scrolls only once
            // both are false, for example when isRefreshing goes from true to false. An empty list
            // is left alone.
            if (!isInitialLoading && !isRefreshing && conversations.isNotEmpty()) {
                listState.scrollToItem(0)
            }
        }

        // 首个会话变化时，若列表接近顶部则滚回顶部
        val firstConvId = conversations.firstOrNull()?.conversationID
        // A null key, meaning an empty list, does nothing. Otherwise, a new first conversation
        // pulls the list back to the top only while the first visible index is 0, 1 or 2. At index
        // 5 the user's position is kept.
        LaunchedEffect(firstConvId) {
            if (firstConvId != null && conversations.isNotEmpty() && listState.firstVisibleItemIndex <= 2) {
                listState.animateScrollToItem(0)
            }
        }

        // 监听滚动和 hasMore 变化，自动触发加载
        val shouldLoadMore by remember {
            // hasMore, isLoading and conversations are read through their collected State objects,
            // so this derived value updates when they change even though remember has no keys.
            derivedStateOf {
                val lastVisibleItem = listState.layoutInfo.visibleItemsInfo.lastOrNull()
                val lastVisibleIndex = lastVisibleItem?.index ?: -1
                // totalItemsCount counts the two header items and the bottom spacer. With 20
                // conversations the total is 23, so loading starts once the last visible index
                // reaches 20. An empty layout gives -1, which never passes once conversations is
                // non-empty.
                lastVisibleIndex >= listState.layoutInfo.totalItemsCount - 3 &&
                hasMore && !isLoading && conversations.isNotEmpty()
            }
        }

        // The effect restarts only when the boolean changes, so loadMore is called once per
        // false-to-true change, not on every scroll frame. It is not called again until the flag
        // drops and rises again.
        LaunchedEffect(shouldLoadMore) {
            if (shouldLoadMore) {
                screenModel.loadMore()
            }
        }

        // 最外层：MaterialTheme → 强制亮色模式
        MaterialTheme {
            // 根容器，添加顶部装饰性渐变背景
            Box(modifier = Modifier
                .fillMaxSize()
                .background(AppTheme.ConversationList.background)) {
                // 顶部装饰性渐变背景区域
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(260.dp)
                        .background(
                            brush = AppTheme.ConversationList.topDecorativeGradient
                        )
                )

                // 主内容列
                Column(modifier = Modifier.fillMaxSize()) {
                    // 自定义头部 + 搜索按钮
                    ConversationHeader(
                        onSearchClick = { navigator.push(SearchScreen(onlyMine = false)) },
                        onAddClick = { showAddMenu = true },
                        avatarUrl = selfFaceUrl,
                        userName = selfUserName,
                        onlineStatus = onlineStatus,
                        isSyncing = isInitialLoading || isRefreshing
                    )

                    // 通知权限横幅
                    if (showNotificationBanner) {
                        // Shown only while the model's flag is true. Both callbacks go to the
                        // model, which decides when the banner is hidden.
                        NotificationBanner(
                            onRequestPermission = { screenModel.requestNotificationPermission() },
                            onDismiss = { screenModel.dismissNotificationBanner() }
                        )
                    }

                    // 下拉刷新容器
                    PullToRefreshBox(
                        isRefreshing = isRefreshing,
                        onRefresh = { screenModel.refresh() },
                        modifier = Modifier.fillMaxSize()
                    ) {
                        // Logs on every recomposition of the refresh box content when the debug
                        // flag is set.
                        if (AppConfig.App.debug) {
                            println("🔵 [ConvScreen] 重组 isLoading=$isLoading conversations.size=${conversations.size}")
                        }
                        // 会话列表
                        LazyColumn(
                            state = listState,
                            modifier = Modifier.fillMaxSize()
                        ) {
                            // 顶部间距
                            item(content = ConversationListScreenSingletons.actionsSpacerItem)
                            // These two fixed items always come before any conversation, so in
                            // listState a conversation's index is its list position plus two.
                            item(content = ConversationListScreenSingletons.actionButtonsItem)

                            // 骨架屏/空状态/列表
                            if (isLoading && conversations.isEmpty()) {
                                // The placeholder appears only while nothing is shown yet. Loading
                                // more pages with rows already present keeps the list on screen.
                                item(content = ConversationListScreenSingletons.loadingItem)
                            } else if (!isLoading && conversations.isEmpty()) {
                                // The empty state has no bottom spacer, because that spacer is
                                // added only in the list branch.
                                item(content = ConversationListScreenSingletons.emptyItem)
                            } else {
                                // Keying rows by conversationID keeps each row's state tied to its
                                // conversation when the order changes. LazyColumn throws if two
                                // conversations share an ID.
                                items(conversations, key = { it.conversationID }) { conversation ->
                                    ConversationItem(conversation) {
                                        if (AppConfig.App.debug) {
                                            println("🟢 [ConvList] [click] 会话项 conversationID=${conversation.conversationID} conversationType=${conversation.conversationType} userID=${conversation.userID} groupID=${conversation.groupID} showName=${conversation.showName} faceURL=${conversation.faceURL} unreadCount=${conversation.unreadCount} isPinned=${conversation.isPinned} recvMsgOpt=${conversation.recvMsgOpt} groupAtType=${conversation.groupAtType} latestMsgSendTime=${conversation.latestMsgSendTime} formattedTime=${conversation.formattedTime} draftText=${conversation.draftText} lastMessage=${conversation.lastMessage}")
                                        }
                                        // The read mark is requested before navigating. ChatScreen
                                        // then receives the fields captured from this row,
                                        // including its draft text.
                                        screenModel.markAsRead(conversation.conversationID)
                                        navigator.push(
                                            ChatScreen(
                                                conversationID = conversation.conversationID,
                                                userID = conversation.userID,
                                                groupID = conversation.groupID,
                                                showName = conversation.showName,
                                                faceURL = conversation.faceURL,
                                                conversationType = conversation.conversationType,
                                                draftText = conversation.draftText,
                                            )
                                        )
                                    }
                                }

                                // 列表底部
                                item(content = ConversationListScreenSingletons.bottomSpacerItem)
                            }
                        }  // end LazyColumn
                    }  // end PullToRefreshBox
                }  // end Column

                // 添加菜单弹出
                AddMenuPopup(
                    expanded = showAddMenu,
                    onDismiss = { showAddMenu = false },
                    onCreateGroup = { navigator.push(CreateGroupScreen()) },
                    onShowRNNotification = {},
                    onScanQr = {
                        scope.launch {
                            // This runs in the coroutine launched on the composition's scope. The
                            // string is the reason shown with the camera request.
                            val cameraGranted = com.telravo.app.core.permission.PermissionManager.request(
                                com.telravo.app.core.permission.PermissionType.CAMERA,
                                "需要使用相机以便扫描二维码"
                            )
                            if (!cameraGranted) {
                                // If the camera is denied, the user gets a toast and the scanner
                                // is never opened.
                                com.telravo.app.core.ui.AppToast.show("未授权相机权限，无法扫码")
                                return@launch
                            }
                            // The scanner is pushed through AppNavigator, not the local navigator.
                            // Its result goes to handleQrScanResult along with a pop action and a
                            // toast action for showing the scanned message.
                            com.telravo.app.core.navigation.AppNavigator.push(
                                com.telravo.app.features.qrscan.QrScanScreen { scanResult ->
                                    com.telravo.app.features.qrscan.handleQrScanResult(
                                        scanResult,
                                        { com.telravo.app.core.navigation.AppNavigator.pop() },
                                        { msg -> com.telravo.app.core.ui.AppToast.show("扫描结果: $msg") }
                                    )
                                }
                            )
                        }
                    }
                )  // end AddMenuPopup

            }  // end Box
        }  // end MaterialTheme
    }
}
