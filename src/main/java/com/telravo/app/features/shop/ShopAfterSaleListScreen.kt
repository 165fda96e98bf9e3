/*
 * Shows the shop's refund and after-sale records as a searchable, tab-filtered list that loads
 * more pages as the user scrolls. The screen reads its list, tab, keyword and loading flags from
 * ShopAfterSaleListScreenModel as Compose state, and sends search text and tab choices back
 * through setKeyword and setTab. From those flags it picks a loading indicator, an empty state or
 * the list, and tapping a row pushes a detail screen for that record's id. ShopAfterSaleTabs
 * supplies the tab keys, and ShopAfterSaleRow draws each card.
 */
package com.telravo.app.features.shop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.sp
import com.telravo.app.api.model.ShopAfterSale
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.telravo.app.features.profile.userposts.LoadMoreFooter
import com.telravo.app.features.shop.components.ShopColors
import com.telravo.app.features.shop.components.ShopEmptyState
import com.telravo.app.features.shop.components.ShopLoading
import com.telravo.app.features.shop.components.ShopSearchField
import com.telravo.app.features.shop.components.ShopTopBar
import com.telravo.app.features.shop.components.clickableNoRipple
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.refresh

class ShopAfterSaleListScreen(
    private val initialTab: String = "all"
) : Screen {
    @Composable
    override fun Content() {
        // The tag embeds initialTab, so a screen opened on "applied" keys its model as
        // "shop_after_sales:applied" and one opened with the default keys it as
        // "shop_after_sales:all".
        val model = rememberScreenModel(tag = "shop_after_sales:$initialTab") {
            ShopAfterSaleListScreenModel(initialTab)
        }
        val items by model.items.collectAsState()
        val tab by model.tab.collectAsState()
        val keyword by model.keyword.collectAsState()
        val isLoading by model.isLoading.collectAsState()
        val isLoadingMore by model.isLoadingMore.collectAsState()
        val hasMore by model.hasMore.collectAsState()
        val navigator = LocalNavigator.currentOrThrow
        val listState = rememberLazyListState()
        // Remembering the lambda against model keeps one callback instance across recompositions
        // and replaces it only when the model instance changes.
        val loadMore = remember(model) { { model.loadMore() } }
        // The scroll state and both paging flags go to the effect together with the callback, so
        // it can decide when to ask the model for the next page.
        ShopTradeLoadMoreEffect(listState, hasMore, isLoadingMore, loadMore)

        Box(modifier = Modifier.fillMaxSize().background(ShopColors.pageBg)) {
            Column(modifier = Modifier.fillMaxSize()) {
                ShopTopBar(title = "退款/售后", onBack = { navigator.pop() })
                ShopSearchField(
                    value = keyword,
                    onValueChange = { model.setKeyword(it) },
                    placeholder = "搜索订单号或退款原因",
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp)
                )
                ShopTradeTabBar(
                    tabs = ShopAfterSaleTabs,
                    current = tab,
                    onSelect = { model.setTab(it) }
                )
                // The order of the branches matters: the loading indicator appears only while a
                // load runs with nothing to show, so a reload over existing rows keeps the list on
                // screen instead of blanking it.
                when {
                    isLoading && items.isEmpty() -> ShopLoading(modifier = Modifier.weight(1f))
                    items.isEmpty() -> ShopEmptyState(
                        text = when {
                            // The keyword is checked before the tab, so any non-blank search that
                            // returns nothing gets the no-results text whatever tab is selected,
                            // and the generic text appears only for "all" with no search.
                            keyword.isNotBlank() -> "没有找到相关记录"
                            tab == "all" -> "暂无退款/售后记录"
                            else -> "暂无该状态的记录"
                        },
                        icon = Iconsax.Outline.refresh,
                        modifier = Modifier.weight(1f)
                    )
                    else -> LazyColumn(
                        modifier = Modifier.weight(1f),
                        state = listState,
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 10.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // The prefix keeps row keys apart from the footer's "load_more" key.
                        // Record ids must be unique within the list, because LazyColumn rejects
                        // duplicate keys.
                        items(items, key = { "after_sale_${it.id}" }) { item ->
                            ShopAfterSaleRow(item = item, onClick = { navigator.push(ShopAfterSaleDetailScreen(item.id)) })
                        }
                        item(key = "load_more") {
                            // Inside this branch items is never empty, so the footer is always
                            // told isEmpty = false here.
                            LoadMoreFooter(isLoadingMore = isLoadingMore, hasMore = hasMore, isEmpty = items.isEmpty())
                        }
                    }
                }
            }
        }
    }
}

/** 售后列表 Tab（"all" 不传 status） */
internal val ShopAfterSaleTabs = listOf(
    ShopTradeTab("all", "全部"),
    ShopTradeTab("applied", "待处理"),
    ShopTradeTab("approved", "已同意"),
    ShopTradeTab("refunded", "已退款"),
    ShopTradeTab("rejected", "已拒绝"),
)

/** 售后列表行：单号 + 状态，商品行，退款金额与原因 */
@Composable
internal fun ShopAfterSaleRow(item: ShopAfterSale, onClick: () -> Unit) {
    ShopTradeCard(modifier = Modifier.clickableNoRipple(onClick)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A blank subOrderNo falls back to orderNo, so with subOrderNo "" and orderNo "A1" the
            // header reads "<typeText> · A1".
            Text(
                text = "${item.typeText} · ${item.subOrderNo.ifBlank { item.orderNo }}",
                color = ShopColors.subText,
                fontSize = 12.sp,
                modifier = Modifier.weight(1f),
            )
            Text(text = item.statusText, color = ShopColors.accent, fontSize = 13.sp)
        }
        // Each goods entry gets its own row; with an empty list no rows are drawn, but the spacer
        // and the amount line still appear.
        item.items.forEach { ShopTradeItemRow(item = it) }
        Spacer(Modifier.height(6.dp))
        // The amount is kept in cents and formatted by shopYuan, then prefixed with the ¥ sign.
        ShopTradeInfoLine("退款金额", "¥" + shopYuan(item.amountCents), valueColor = ShopColors.accent)
        // The reason line is left out when the reason is empty or whitespace only.
        if (item.reason.isNotBlank()) ShopTradeInfoLine("退款原因", item.reason)
    }
}
