/*
 * Shows the buyer's order list, with a search field and status tabs at the top. The keyword and
 * tab go into ShopOrderListScreenModel, and its StateFlows (orders, the loading flags, hasMore)
 * are collected to choose between a spinner, an empty state and a paged LazyColumn. Each order is
 * drawn by ShopOrderCard, whose callbacks either push another screen or set one of three local
 * dialog states. Confirmed cancel and receive actions call ShopApi in a coroutine and refresh the
 * model only when the call reports success. The list also reloads when the user returns to this
 * screen and when a pending order's countdown runs out.
 */
package com.telravo.app.features.shop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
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
import com.telravo.app.api.ShopApi
import com.telravo.app.core.teen.TeenModeBlockDialog
import com.telravo.app.core.teen.TeenModeGuard
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.ui.IosConfirmDialog
import com.telravo.app.features.profile.userposts.LoadMoreFooter
import com.telravo.app.features.shop.components.ShopColors
import com.telravo.app.features.shop.components.ShopEmptyState
import com.telravo.app.features.shop.components.ShopLoading
import com.telravo.app.features.shop.components.ShopSearchField
import com.telravo.app.features.shop.components.ShopTopBar
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.receiptItem
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.telravo.app.api.model.ShopOrder
import com.telravo.app.api.model.ShopSubOrder
import com.telravo.app.features.shop.components.clickableNoRipple

/**
 * 买家「我的订单」列表：状态 Tab + 搜索。
 */
class ShopOrderListScreen(
    private val initialTab: String = "all",
) : Screen {
    @Composable
    override fun Content() {
        // The tag includes initialTab, so screens opened on different tabs keep separate models.
        // For example, "shop_orders:pending" and "shop_orders:all" never share state.
        val model = rememberScreenModel(tag = "shop_orders:$initialTab") { ShopOrderListScreenModel(initialTab) }
        val orders by model.orders.collectAsState()
        val tab by model.tab.collectAsState()
        val keyword by model.keyword.collectAsState()
        val isLoading by model.isLoading.collectAsState()
        val isLoadingMore by model.isLoadingMore.collectAsState()
        val hasMore by model.hasMore.collectAsState()
        val navigator = LocalNavigator.currentOrThrow
        val scope = rememberCoroutineScope()
        val listState = rememberLazyListState()
        // These three states drive the overlay dialogs. A non-null cancelOrderId or confirmSub, or
        // a true showTeenBlock, keeps its dialog on screen. Resetting it to null or false closes
        // the dialog.
        var cancelOrderId by remember { mutableStateOf<Long?>(null) }
        var confirmSub by remember { mutableStateOf<com.telravo.app.api.model.ShopSubOrder?>(null) }
        var showTeenBlock by remember { mutableStateOf(false) }

        // The effect gets the same listState that the LazyColumn below uses, so it watches that
        // list's scroll position when deciding whether to call loadMore.
        ShopTradeLoadMoreEffect(
            listState = listState,
            hasMore = hasMore,
            isLoadingMore = isLoadingMore,
            onLoadMore = { model.loadMore() },
        )

        // 回到订单列表时重新拉取
        ShopRefreshOnReturn { model.refresh() }

        Box(modifier = Modifier.fillMaxSize().background(ShopColors.pageBg)) {
            Column(modifier = Modifier.fillMaxSize()) {
                ShopTopBar(title = "我的订单", onBack = { navigator.pop() })

                ShopSearchField(
                    value = keyword,
                    onValueChange = { model.setKeyword(it) },
                    placeholder = "搜索订单号或商品名",
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp),
                )

                ShopTradeTabBar(tabs = ShopOrderTabs, current = tab, onSelect = { model.setTab(it) })

                when {
                    // The spinner appears only while loading with nothing to show yet. During a
                    // refresh over existing orders, isLoading is true but the list stays visible.
                    isLoading && orders.isEmpty() -> ShopLoading(modifier = Modifier.weight(1f))
                    // The keyword check comes first, so a search with no hits on any tab gets the
                    // search message. The "all" tab gets the generic text, and any other tab gets
                    // the per-status text.
                    orders.isEmpty() -> ShopEmptyState(
                        text = when {
                            keyword.isNotBlank() -> "没有找到相关订单"
                            tab == "all" -> "暂无订单"
                            else -> "暂无该状态的订单"
                        },
                        modifier = Modifier.weight(1f),
                        icon = Iconsax.Outline.receiptItem,
                    )
                    else -> LazyColumn(
                        modifier = Modifier.weight(1f),
                        state = listState,
                        contentPadding = PaddingValues(10.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Keys carry an "order_" prefix so they cannot clash with the "load_more"
                        // footer key. onPay opens the same detail screen as onOpen, unless
                        // TeenModeGuard.isBlocked() is true, in which case it shows the block
                        // dialog instead.
                        items(orders, key = { "order_${it.id}" }) { order ->
                            ShopOrderCard(
                                order = order,
                                onOpen = { navigator.push(ShopOrderDetailScreen(order.id)) },
                                onPay = {
                                    if (TeenModeGuard.isBlocked()) showTeenBlock = true
                                    else navigator.push(ShopOrderDetailScreen(order.id))
                                },
                                onCancel = { cancelOrderId = order.id },
                                onConfirmSub = { confirmSub = it },
                                onAfterSale = { sub -> navigator.push(ShopAfterSaleApplyScreen(sub.id, order.id)) },
                                onExpire = { model.refresh() },
                            )
                        }
                        // The footer is a list item, so it scrolls with the orders. isEmpty is
                        // always false here because this branch only runs when orders is
                        // non-empty.
                        item(key = "load_more") {
                            LoadMoreFooter(
                                isLoadingMore = isLoadingMore,
                                hasMore = hasMore,
                                isEmpty = orders.isEmpty(),
                            )
                        }
                    }
                }
            }

            // State is cleared before the launch, so the dialog closes at once while the request
            // runs. The coroutine uses the screen's composition scope.
            cancelOrderId?.let { orderId ->
                IosConfirmDialog(
                    title = "取消订单",
                    message = "取消后订单不可恢复，占用的库存会退回。",
                    confirmText = "确认取消",
                    confirmColor = ShopColors.accent,
                    onConfirm = {
                        cancelOrderId = null
                        scope.launch {
                            // On a false result there is no toast and no refresh, so the list
                            // stays as it was.
                            if (ShopApi.cancelOrder(orderId, "")) {
                                AppToast.show("订单已取消")
                                model.refresh()
                            }
                        }
                    },
                    onDismiss = { cancelOrderId = null },
                )
            }

            // Despite its name, the lambda parameter is a ShopSubOrder. A blank merchant name
            // falls back to a generic shop label in the message.
            confirmSub?.let { order ->
                val merchant = order.merchantName.ifBlank { "该店铺" }
                IosConfirmDialog(
                    title = "确认收货",
                    message = "请确认已收到「$merchant」的商品。确认后货款将结算给商家，无法撤销。",
                    confirmText = "确认收货",
                    onConfirm = {
                        confirmSub = null
                        scope.launch {
                            // This confirms one sub-order by its own id, not the parent order. The
                            // success handling mirrors the cancel flow.
                            if (ShopApi.confirmSubOrder(order.id)) {
                                AppToast.show("已确认收货")
                                model.refresh()
                            }
                        }
                    },
                    onDismiss = { confirmSub = null },
                )
            }

            // The dialog is raised only from onPay when teen mode blocks purchases.
            if (showTeenBlock) {
                TeenModeBlockDialog(onDismiss = { showTeenBlock = false }, action = "购买商品")
            }
        }
    }
}

/**
 * The first value of each pair is the tab key handed to model.setTab. The screen also compares it
 * directly, as with "all" in the empty-state text.
 */
val ShopOrderTabs = listOf(
    ShopTradeTab("all", "全部"),
    ShopTradeTab("pending", "待付款"),
    ShopTradeTab("paid", "待发货"),
    ShopTradeTab("awaiting_receipt", "待收货"),
    ShopTradeTab("completed", "已完成"),
    ShopTradeTab("after_sale", "退款")
)

/**
 * Renders one order: a header with number and status, an optional countdown, each sub-order block,
 * then the item count and paid total. The card ends with sub-order actions followed by order-level
 * actions. Tapping anywhere on the card without ripple calls onOpen.
 */
@Composable
fun ShopOrderCard(
    order: ShopOrder,
    onOpen: () -> Unit,
    onPay: () -> Unit,
    onCancel: () -> Unit,
    onConfirmSub: (ShopSubOrder) -> Unit,
    onAfterSale: (ShopSubOrder) -> Unit,
    onExpire: () -> Unit
) {
    ShopTradeCard(
        Modifier.clickableNoRipple(onOpen)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            Text(
                "订单号 ${order.orderNo}",
                color = ShopColors.hintText,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f)
            )
            // The label is built from the order's own status text together with its sub-orders. It
            // uses the accent colour only while the order is pending.
            Text(
                shopOrderStatusText(order.statusText, order.subOrders),
                color = if (order.isPending) ShopColors.accent else ShopColors.subText,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium
            )
        }
        // The countdown needs both a pending state and a non-null expireAt. When it ends, onExpire
        // fires, which the list screen wires to a refresh.
        if (order.isPending && order.expireAt != null) {
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                ShopTradeCountdown(order.expireAt, onExpire, boxed = true)
                Spacer(Modifier.width(6.dp))
                Text("后自动关闭", color = ShopColors.hintText, fontSize = 11.sp)
            }
        }
        Spacer(Modifier.height(8.dp))
        order.subOrders.forEach { ShopSubOrderBlock(it) }
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            Text(order.itemCountText, color = ShopColors.hintText, fontSize = 12.sp)
            Spacer(Modifier.weight(1f))
            Text("实付 ", color = ShopColors.subText, fontSize = 12.sp)
            // The amount is kept in cents, and shopYuan turns it into the yuan string shown after
            // the currency sign.
            Text(
                "¥${shopYuan(order.amountCents)}",
                color = ShopColors.accent,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold
            )
        }
        // Sub-order actions come before order-level actions, so per-shop buttons sit above pay and
        // cancel.
        ShopSubOrderActions(order.subOrders, onConfirmSub, onAfterSale)
        ShopOrderLevelActions(order, onPay, onCancel)
    }
}

@Composable
private fun ShopSubOrderBlock(order: ShopSubOrder) {
    // The merchant name falls back to a generic label when blank. Only the "awaiting_receipt"
    // status is highlighted in the accent colour.
    Column(modifier = Modifier.fillMaxWidth().padding(top = 6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            Text(
                order.merchantName.ifBlank { "店铺" },
                color = ShopColors.titleText,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f)
            )
            Text(
                shopSubOrderStatusText(order.statusText, order.afterSaleStatus),
                color = if (order.status == "awaiting_receipt") ShopColors.accent else ShopColors.subText,
                fontSize = 12.sp
            )
        }
        order.items.forEach { item ->
            ShopTradeItemRow(item, thumbSize = 52)
        }
    }
}

@Composable
private fun ShopSubOrderActions(
    orders: List<ShopSubOrder>,
    onConfirmSub: (ShopSubOrder) -> Unit,
    onAfterSale: (ShopSubOrder) -> Unit
) {
    // Only sub-orders with at least one available action are kept. If none remain, the function
    // returns early and no empty FlowRow is laid out. A sub-order with both flags gets a refund
    // button followed by a confirm button, and buttons are right-aligned and wrap onto new rows.
    val actionable = orders.filter { it.canConfirm || it.canAfterSale }
    if (actionable.isEmpty()) return
    @OptIn(ExperimentalLayoutApi::class)
    FlowRow(
        Modifier.fillMaxWidth().padding(top = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        actionable.forEach { order ->
            if (order.canAfterSale) {
                ShopTradeButton("申请退款", onClick = { onAfterSale(order) })
            }
            if (order.canConfirm) {
                ShopTradeButton("确认收货", onClick = { onConfirmSub(order) }, filled = true)
            }
        }
    }
}

@Composable
private fun ShopOrderLevelActions(
    order: ShopOrder,
    onPay: () -> Unit,
    onCancel: () -> Unit
) {
    // This returns early when the order allows neither action. When both apply, cancel is placed
    // before the filled pay button.
    if (!order.canPay && !order.canCancel) return
    @OptIn(ExperimentalLayoutApi::class)
    FlowRow(
        Modifier.fillMaxWidth().padding(top = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        if (order.canCancel) {
            ShopTradeButton("取消订单", onClick = onCancel)
        }
        if (order.canPay) {
            ShopTradeButton("去支付", onClick = onPay, filled = true)
        }
    }
}
