package com.telravo.app.features.groupbuy

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

import com.telravo.app.api.model.GroupBuyOrder
import com.telravo.app.core.teen.TeenModeBlockDialog
import com.telravo.app.core.teen.TeenModeGuard
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.ui.IosConfirmDialog
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.GroupBuyEmptyView
import com.telravo.app.features.groupbuy.components.GroupBuyLoadMoreFooter
import com.telravo.app.features.groupbuy.components.GroupBuyLoading
import com.telravo.app.features.groupbuy.components.GroupBuyTopBar
import com.telravo.app.features.groupbuy.components.groupBuyClickable

import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.receiptItem

import kotlinx.coroutines.launch

class GroupBuyOrderListScreen(private val initialTab: String = "") : Screen {
    @Composable override fun Content() {
        val nav = LocalNavigator.currentOrThrow
        // The tag includes initialTab, so screens opened on different tabs get separate models.
        // Reopening with the same tab reuses the existing one.
        val vm = rememberScreenModel(
            tag = "groupbuy_orders:$initialTab"
        ) { GroupBuyOrderListScreenModel(initialTab) }
        val orders by vm.orders.collectAsState()
        val tab by vm.tab.collectAsState()
        val isLoading by vm.isLoading.collectAsState()
        val isLoadingMore by vm.isLoadingMore.collectAsState()
        val hasMore by vm.hasMore.collectAsState()
        val loaded by vm.loaded.collectAsState()
        val errorMessage by vm.errorMessage.collectAsState()
        val scope = rememberCoroutineScope()
        val listState = rememberLazyListState()
        // A non-null value is the order waiting for cancel confirmation and keeps the dialog open.
        // Both dialog buttons reset it to null.
        var pendingCancelOrder by remember { mutableStateOf<GroupBuyOrder?>(null) }
        var showTeenBlock by remember { mutableStateOf(false) }

        // This asks the model for the next page as the list nears its end. It receives hasMore and
        // isLoadingMore, so a page already loading or the last page can hold further calls back.
        GroupBuyLoadMoreEffect(listState, hasMore, isLoadingMore, vm::loadMore)
        // This reloads without the full-screen spinner when the user returns from a pushed screen,
        // so cancels, refunds or reviews made there show up.
        GroupBuyRefreshOnReturn { vm.refreshSilently() }

        Box(Modifier.fillMaxSize().background(GroupBuyColors.pageBg)) {
            Column(Modifier.fillMaxSize()) {
                GroupBuyTopBar(
                    title = "我的订单",
                    onBack = { nav.pop() },
                    trailing = {
                        Text(
                            "退款记录",
                            color = GroupBuyColors.subText,
                            fontSize = 13.sp,
                            modifier = Modifier
                                .groupBuyClickable { nav.push(GroupBuyRefundListScreen()) }
                                .padding(horizontal = 12.dp, vertical = 8.dp)
                        )
                    }
                )
                GroupBuyTradeTabBar(GroupBuyOrderTabs, tab, vm::selectTab)
                // The order of these branches matters. A spinner or error replaces the list only
                // while no orders are held. A refresh or error with orders already shown keeps the
                // list on screen.
                when {
                    isLoading && orders.isEmpty() -> GroupBuyLoading(Modifier.weight(1f))
                    errorMessage.isNotBlank() && orders.isEmpty() -> GroupBuyEmptyView(
                        message = errorMessage,
                        modifier = Modifier.weight(1f),
                        actionText = "重新加载",
                        onAction = { vm.loadFirstPage() }
                    )
                    orders.isEmpty() && loaded -> GroupBuyEmptyView(
                        message = "还没有团购订单",
                        modifier = Modifier.weight(1f),
                        icon = Iconsax.Outline.receiptItem
                    )
                    // The list is empty but loaded is false, so the first fetch has not finished
                    // yet. This shows a spinner rather than the empty message.
                    orders.isEmpty() -> GroupBuyLoading(Modifier.weight(1f))
                    else -> LazyColumn(
                        modifier = Modifier.weight(1f),
                        state = listState,
                        contentPadding = PaddingValues(10.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // Keying by order id keeps each card's state and the scroll position
                        // attached to the same order across refreshes. Ids must be unique, because
                        // Compose rejects duplicate keys.
                        items(orders, key = { it.id }) { order ->
                            GroupBuyOrderCard(
                                order = order,
                                onClick = { nav.push(GroupBuyOrderDetailScreen(order.id)) },
                                onBuySetmeal = {
                                    if (TeenModeGuard.isBlocked()) showTeenBlock = true
                                    else nav.push(GroupBuyOrderDetailScreen(order.id, true))
                                },
                                onCancel = { pendingCancelOrder = order },
                                onRefund = { nav.push(GroupBuyRefundApplyScreen(order.id)) },
                                onShowVoucher = { voucher ->
                                    nav.push(GroupBuyVoucherQrScreen(voucher.id))
                                },
                                onComment = { voucher ->
                                    nav.push(
                                        GroupBuyReviewPublishScreen(
                                            voucherId = voucher.id,
                                            dealTitle = order.dealTitle,
                                            dealCover = order.dealCover
                                        )
                                    )
                                },
                                onReorder = { nav.push(GroupBuyDealDetailScreen(order.dealId, source = "order")) },
                                onService = {
                                    openGroupBuyMerchantService(
                                        nav,
                                        scope,
                                        source = "order",
                                        orderId = order.id
                                    )
                                }
                            )
                        }
                        item {
                            GroupBuyLoadMoreFooter(
                                isLoadingMore = isLoadingMore,
                                hasMore = hasMore,
                                empty = orders.isEmpty()
                            )
                        }
                    }
                }
            }

            // Copying the state into a local lets the compiler smart-cast it to non-null, and
            // keeps the order id usable inside onConfirm after pendingCancelOrder is set back to
            // null.
            val cancelingOrder = pendingCancelOrder
            if (cancelingOrder != null) {
                IosConfirmDialog(
                    title = "取消订单",
                    message = "取消后订单将关闭，已选优惠会退回。确定取消吗？",
                    confirmText = "取消订单",
                    dismissText = "再想想",
                    onConfirm = {
                        pendingCancelOrder = null
                        scope.launch {
                            // The toast appears only when cancel reports success. The coroutine
                            // belongs to this composition's scope, so leaving the screen cancels
                            // it, and the toast may then never appear.
                            if (vm.cancel(cancelingOrder.id)) AppToast.show("订单已取消")
                        }
                    },
                    onDismiss = { pendingCancelOrder = null }
                )
            }
            // This is raised by onBuySetmeal when TeenModeGuard blocks purchasing. In that case
            // the detail screen is not pushed.
            if (showTeenBlock) {
                TeenModeBlockDialog(onDismiss = { showTeenBlock = false }, feature = "购买团购套餐")
            }
        }
    }
}
