/*
 * Shows the merchant's after-sale (refund) requests as a tabbed, searchable, paged list. The
 * screen model holds all state as flows, which Content collects and renders through a status tab
 * bar, a search field and a lazy list of cards. Tab selection, keyword edits, scrolling near the
 * end and returning to the screen all call back into the model, which reloads the list. An expired
 * merchant session shows a toast and swaps this screen for the merchant auth screen.
 */
package com.telravo.app.features.merchant.aftersale

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.ui.AppToast
import com.telravo.app.features.merchant.MERCHANT_AFTER_SALE_TABS
import com.telravo.app.features.merchant.MerchantAuthScreen
import com.telravo.app.features.merchant.components.MerchantTabBar
import com.telravo.app.features.merchant.components.MerchantTabItem
import com.telravo.app.features.shop.ShopRefreshOnReturn
import com.telravo.app.features.shop.ShopTradeLoadMoreEffect
import com.telravo.app.features.shop.components.ShopColors
import com.telravo.app.features.shop.components.ShopEmptyState
import com.telravo.app.features.shop.components.ShopLoading
import com.telravo.app.features.shop.components.ShopPageLoading
import com.telravo.app.features.shop.components.ShopSearchField
import com.telravo.app.features.shop.components.ShopTopBar
import androidx.compose.foundation.layout.Row
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.telravo.app.api.model.MerchantAfterSale
import com.telravo.app.features.merchant.merchantAfterSaleStatusText
import com.telravo.app.features.shop.ShopTradeButton
import com.telravo.app.features.shop.ShopTradeCard
import com.telravo.app.features.shop.ShopTradeInfoLine
import com.telravo.app.features.shop.shopFormatDateTime
import com.telravo.app.features.shop.shopYuan

/** 商家端售后列表：顶部 Tab 切换退款状态，支持分页与搜索 */
class MerchantAfterSaleListScreen(private val initialStatus: String = "") : Screen {
    @Composable
    override fun Content() {
        // rememberScreenModel keeps one model for this screen, so initialStatus only seeds the
        // first instance and later recompositions reuse its state.
        val model = rememberScreenModel { MerchantAfterSaleListScreenModel(initialStatus) }
        val status by model.status.collectAsState()
        val keyword by model.keyword.collectAsState()
        val list by model.list.collectAsState()
        val pendingCount by model.pendingCount.collectAsState()
        val total by model.total.collectAsState()
        val isLoading by model.isLoading.collectAsState()
        val isLoadingMore by model.isLoadingMore.collectAsState()
        val hasMore by model.hasMore.collectAsState()
        val loaded by model.loaded.collectAsState()
        val expired by model.sessionExpired.collectAsState()
        val listState = rememberLazyListState()
        // The model's refresh is handed over as the action to run when the user comes back to this
        // screen, for example from a detail screen.
        ShopRefreshOnReturn { model.refresh() }

        // Keyed on expired, so the effect restarts whenever the flag changes and only navigates
        // while it is true.
        LaunchedEffect(expired) {
            if (expired) {
                AppToast.show("商家端登录已过期，请重新验证")
                AppNavigator.replace(MerchantAuthScreen())
            }
        }
        // Gets the list scroll state plus hasMore and isLoadingMore, so loadMore is requested only
        // while more pages exist and none is already loading.
        ShopTradeLoadMoreEffect(listState, hasMore, isLoadingMore) { model.loadMore() }

        Column(Modifier.fillMaxSize().background(ShopColors.pageBg)) {
            ShopTopBar(title = "售后", onBack = { AppNavigator.pop() })
            // Only the "applied" tab carries pendingCount as its badge; every other tab passes 0.
            MerchantTabBar(
                tabs = MERCHANT_AFTER_SALE_TABS.map { tab ->
                    MerchantTabItem(tab.key, tab.label, if (tab.key == "applied") pendingCount else 0)
                },
                current = status,
                onSelect = { model.setStatus(it) },
            )
            Column(Modifier.fillMaxWidth().background(ShopColors.cardBg).padding(12.dp)) {
                // Each keystroke goes to setKeyword, and the model decides when to reload.
                ShopSearchField(keyword, "搜单号 / 退款原因", { model.setKeyword(it) })
            }
            when {
                // The full-page spinner shows only while the list is still empty. A refresh over 5
                // existing items has isLoading true and a non-empty list, so it falls to the else
                // branch and the old items stay visible. An empty list that is neither loading nor
                // loaded also reaches else and renders an empty LazyColumn.
                isLoading && list.isEmpty() -> ShopLoading()
                // 加载完成但无数据 -> 空状态
                loaded && list.isEmpty() -> ShopEmptyState(
                    if (keyword.isBlank()) "这个状态下还没有退款申请" else "没有匹配的退款申请",
                )
                else -> LazyColumn(
                    Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Keys must be unique per LazyColumn, so an id that an overlapping page repeats
                    // is shown once. Stable ids keep item positions across refreshes.
                    items(list.distinctBy { it.id }, key = { it.id }) { sale ->
                        AfterSaleCard(sale) { AppNavigator.push(MerchantAfterSaleDetailScreen(sale.id)) }
                    }
                    // The end footer needs both no further pages and list.size above 1, so a
                    // single result shows no total. The size is taken before distinctBy, so
                    // repeated ids still count.
                    if (isLoadingMore) item { ShopPageLoading() }
                    else if (!hasMore && list.size > 1) {
                        item {
                            Text(
                                "共 $total 条", modifier = Modifier.fillMaxWidth().padding(8.dp),
                                color = ShopColors.hintText, fontSize = 12.sp, textAlign = TextAlign.Center,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Renders one request as a card: status and amount, order number, detail lines, and a button that
 * calls onOpen.
 */
@Composable
internal fun AfterSaleCard(sale: MerchantAfterSale, onOpen: () -> Unit) {
    ShopTradeCard {
        Row(modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                merchantAfterSaleStatusText(sale.status, sale.isReturnRefund),
                modifier = Modifier.weight(1f),
                color = afterSaleStatusColor(sale.status),
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium
            )
            // amountCents is stored in cents, and shopYuan converts it to the yuan text shown
            // after the ¥ sign.
            Text("¥${shopYuan(sale.amountCents)}", color = ShopColors.titleText, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        }

        // A blank subOrderNo falls back to the numeric id, so a request with sub-order id 42 and
        // no number shows "#42".
        Text(
            text = sale.subOrderNo.takeUnless { it.isBlank() } ?: "#${sale.subOrderId}",
            color = ShopColors.hintText,
            fontSize = 12.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )

        ShopTradeInfoLine("退款原因", sale.reason)
        if (sale.description.isNotBlank()) {
            ShopTradeInfoLine("补充说明", sale.description, ShopColors.accent)
        }
        ShopTradeInfoLine("申请时间", shopFormatDateTime(sale.createTime))
        // A reject reason is shown only for rejected requests, even if other statuses carry one.
        if (sale.status == "rejected" && sale.rejectReason.isNotBlank()) {
            ShopTradeInfoLine("拒绝理由", sale.rejectReason)
        }
        if (sale.refundError.isNotBlank()) {
            ShopTradeInfoLine("退款失败", sale.refundError, ShopColors.accent)
        }

        // In both branches the left Text takes weight 1f, which keeps the button pinned to the
        // right edge of the row.
        Row(modifier = Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            if (sale.status == "applied") {
                Text("等待处理", modifier = Modifier.weight(1f), color = ShopColors.accent, fontSize = 12.sp)
            } else {
                Text("", modifier = Modifier.weight(1f))
            }
            // Only pending ("applied") requests get a filled button, which matches the
            // accent-coloured "waiting for handling" hint beside it.
            ShopTradeButton("查看详情", onClick = onOpen, filled = sale.status == "applied")
        }
    }
}

/**
 * Maps a status to its label colour. Approved and refunding share one colour, and any status not
 * listed here uses subText.
 */
private fun afterSaleStatusColor(status: String): Color {
    return when (status) {
        "applied" -> ShopColors.accent
        "approved", "refunding" -> ShopColors.star
        "rejected" -> ShopColors.hintText
        else -> ShopColors.subText
    }
}
