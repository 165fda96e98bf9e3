/*
 * Shows a merchant's orders as a status-tabbed, searchable, paged list. The screen reads state
 * flows from MerchantOrderListScreenModel. Tab taps and search edits go back to the model through
 * setStatus and setKeyword. Scrolling hands loadMore to ShopTradeLoadMoreEffect, and refresh runs
 * through ShopRefreshOnReturn. Each row is drawn by MerchantOrderCard from one MerchantSubOrder
 * and opens MerchantOrderDetailScreen. An expired merchant session swaps this screen for
 * MerchantAuthScreen.
 */
package com.telravo.app.features.merchant.order

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.ui.AppToast
import com.telravo.app.features.merchant.MERCHANT_ORDER_TABS
import com.telravo.app.features.merchant.MerchantAuthScreen
import com.telravo.app.features.merchant.components.MerchantTabBar
import com.telravo.app.features.merchant.components.MerchantTabItem
import com.telravo.app.features.merchant.merchantOrderBadgeKey
import com.telravo.app.features.shop.ShopRefreshOnReturn
import com.telravo.app.features.shop.ShopTradeLoadMoreEffect
import com.telravo.app.features.shop.components.ShopColors
import com.telravo.app.features.shop.components.ShopEmptyState
import com.telravo.app.features.shop.components.ShopLoading
import com.telravo.app.features.shop.components.ShopSearchField
import com.telravo.app.features.shop.components.ShopTopBar
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.telravo.app.api.model.MerchantSubOrder
import com.telravo.app.features.merchant.merchantAfterSaleStatusText
import com.telravo.app.features.merchant.merchantOrderStatusText
import com.telravo.app.features.shop.ShopShipDeadlineLine
import com.telravo.app.features.shop.ShopTradeButton
import com.telravo.app.features.shop.ShopTradeCard
import com.telravo.app.features.shop.ShopTradeInfoLine
import com.telravo.app.features.shop.shopFormatDateTime
import com.telravo.app.features.shop.shopYuan

/**
 * initialStatus is handed to the screen model as the starting status tab. The default is an empty
 * string.
 */
class MerchantOrderListScreen(private val initialStatus: String = "") : Screen {
    @Composable
    override fun Content() {
        // The factory lambda runs only when the model is first created for this screen. Later
        // recompositions reuse the same model and its initial status.
        val model = rememberScreenModel { MerchantOrderListScreenModel(initialStatus) }
        val status by model.status.collectAsState()
        val keyword by model.keyword.collectAsState()
        val orders by model.orders.collectAsState()
        val unreadCounts by model.unreadCounts.collectAsState()
        val total by model.total.collectAsState()
        val isLoading by model.isLoading.collectAsState()
        val isLoadingMore by model.isLoadingMore.collectAsState()
        val hasMore by model.hasMore.collectAsState()
        val loaded by model.loaded.collectAsState()
        val sessionExpired by model.sessionExpired.collectAsState()
        val listState = rememberLazyListState()
        ShopRefreshOnReturn { model.refresh() }
        // The effect is keyed on sessionExpired, so it restarts whenever the flag changes but acts
        // only when it is true. replace is used instead of push, so going back from the auth
        // screen does not return to this list.
        LaunchedEffect(sessionExpired) {
            if (sessionExpired) {
                AppToast.show("商家端登录已过期，请重新验证")
                AppNavigator.replace(MerchantAuthScreen())
            }
        }
        ShopTradeLoadMoreEffect(listState, hasMore, isLoadingMore) { model.loadMore() }
        Column(Modifier.fillMaxSize().background(ShopColors.pageBg)) {
            ShopTopBar(title = "订单", onBack = { AppNavigator.pop() })
            // Each tab's badge count comes from unreadCounts under the key returned by
            // merchantOrderBadgeKey. A null key or a key missing from the map gives 0L. For
            // example, a tab with no badge key always shows 0.
            MerchantTabBar(
                tabs = MERCHANT_ORDER_TABS.map { tab ->
                    MerchantTabItem(tab.key, tab.label, merchantOrderBadgeKey(tab.key)?.let { unreadCounts[it] ?: 0L } ?: 0L)
                },
                current = status,
                onSelect = { model.setStatus(it) }
            )
            Column(Modifier.fillMaxWidth().background(ShopColors.cardBg).padding(12.dp)) {
                ShopSearchField(keyword, "搜单号 / 收货人 / 电话", onValueChange = { model.setKeyword(it) })
            }
            when {
                // The full-page spinner appears only while the list is empty. A refresh that runs
                // with orders already shown keeps the list on screen.
                isLoading && orders.isEmpty() -> ShopLoading()
                // The empty state waits for loaded, so an empty list before the first load falls
                // through to the empty LazyColumn. The message depends on whether a search keyword
                // is set.
                loaded && orders.isEmpty() -> ShopEmptyState(if (keyword.isBlank()) "这个状态下还没有订单" else "没有匹配的订单")
                else -> LazyColumn(
                    Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Order ids act as item keys. They keep row identity and scroll position
                    // stable as pages append. LazyColumn needs them to be unique within the list.
                    items(orders, key = { it.id }) { order ->
                        MerchantOrderCard(order, onOpen = { AppNavigator.push(MerchantOrderDetailScreen(order.id)) })
                    }
                    when {
                        // The loading row takes priority, so the total footer never shows while
                        // another page is loading.
                        isLoadingMore -> item {
                            Row(Modifier.fillMaxWidth().padding(18.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                                CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp, color = ShopColors.accent)
                                Spacer(Modifier.width(8.dp))
                                Text("加载中...", color = ShopColors.hintText, fontSize = 12.sp)
                            }
                        }
                        // The total footer needs both no further pages and at least two orders.
                        // With exactly one order, no footer is drawn.
                        !hasMore && orders.size > 1 -> item {
                            Text("共 $total 条", Modifier.fillMaxWidth().padding(8.dp), color = ShopColors.hintText, fontSize = 12.sp, textAlign = TextAlign.Center)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Renders one sub-order as a card with a header, optional detail lines and a footer. The header
 * shows the order number and status. Each optional line appears only when its field is present.
 * The footer shows the amount and a details button that calls onOpen.
 */
@Composable
fun MerchantOrderCard(order: MerchantSubOrder, onOpen: () -> Unit) {
    ShopTradeCard {
        Row(
            Modifier.fillMaxWidth().padding(bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A blank sub-order number falls back to the numeric id. For example, id 42 shows as
            // "#42". Long numbers are cut to one line with an ellipsis.
            Text(
                order.subOrderNo.ifBlank { "#${order.id}" },
                fontSize = 12.sp,
                color = ShopColors.hintText,
                modifier = Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The label text uses both the order status and the after-sale status. The colour
            // comes from the order status alone.
            Text(
                merchantOrderStatusText(order.status, order.afterSaleStatus),
                fontSize = 13.sp,
                color = statusColor(order.status),
                fontWeight = FontWeight.Medium,
            )
        }
        // The receiver line is gated on the name only. The phone is appended even when it is
        // blank.
        if (order.receiverName.isNotBlank()) {
            ShopTradeInfoLine("收货人", "${order.receiverName}  ${order.receiverPhone}")
        }
        ShopTradeInfoLine("下单时间", shopFormatDateTime(order.createTime))
        // The deadline line is drawn only when hasShipDeadline is set. It receives the day count,
        // the overdue flag and the remaining seconds as they stand.
        if (order.hasShipDeadline) {
            ShopShipDeadlineLine(
                order.shipDeadlineDays,
                order.shipOverdue,
                order.shipRemainSeconds,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
        // The logistics line depends on expressNo alone. A blank expressCompany leaves just the
        // number after a leading space.
        if (order.expressNo.isNotBlank()) {
            ShopTradeInfoLine("物流", "${order.expressCompany} ${order.expressNo}")
        }
        if (order.afterSaleStatus.isNotBlank()) {
            ShopTradeInfoLine("售后", merchantAfterSaleStatusText(order.afterSaleStatus), valueColor = ShopColors.accent)
        }
        Row(
            Modifier.fillMaxWidth().padding(top = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The amount is held in cents and turned into a yuan string by shopYuan before the
            // currency sign is added. The weight pushes the button to the right edge.
            Text(
                "¥${shopYuan(order.amountCents)}",
                fontSize = 16.sp,
                color = ShopColors.titleText,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
            ShopTradeButton("查看详情", onOpen)
        }
    }
}

/**
 * Maps known status strings to theme colours. "completed" and any unlisted status share subText,
 * so a new status value falls back to that colour.
 */
private fun statusColor(status: String): Color = when (status) {
    "paid" -> ShopColors.accent
    "awaiting_receipt" -> ShopColors.star
    "completed" -> ShopColors.subText
    "cancelled" -> ShopColors.hintText
    else -> ShopColors.subText
}
