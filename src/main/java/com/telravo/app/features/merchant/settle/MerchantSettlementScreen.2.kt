package com.telravo.app.features.merchant.settle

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
import androidx.compose.foundation.shape.RoundedCornerShape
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
import com.telravo.app.features.merchant.MERCHANT_SETTLEMENT_TABS
import com.telravo.app.features.merchant.MerchantAuthScreen
import com.telravo.app.features.merchant.components.MerchantStat
import com.telravo.app.features.merchant.components.MerchantStatGrid
import com.telravo.app.features.merchant.components.MerchantTabBar
import com.telravo.app.features.merchant.components.MerchantTabItem
import com.telravo.app.features.shop.ShopRefreshOnReturn
import com.telravo.app.features.shop.ShopTradeLoadMoreEffect
import com.telravo.app.features.shop.components.ShopColors
import com.telravo.app.features.shop.components.ShopEmptyState
import com.telravo.app.features.shop.components.ShopFullLoading
import com.telravo.app.features.shop.components.ShopLoadMoreLoading
import com.telravo.app.features.shop.components.ShopSearchField
import com.telravo.app.features.shop.components.ShopTopBar
import com.telravo.app.features.shop.shopYuan

/** 结算记录：stat-grid 四项汇总 → tab bar → 搜索 → card list。 */
class MerchantSettlementScreen : Screen {

    @Composable
    override fun Content() {
        // rememberScreenModel keeps one model for this screen across recompositions.
        val vm = rememberScreenModel { MerchantSettlementScreenModel() }
        val status by vm.status.collectAsState()
        val keyword by vm.keyword.collectAsState()
        val settlements by vm.settlements.collectAsState()
        val summary by vm.summary.collectAsState()
        val total by vm.total.collectAsState()
        val isLoading by vm.isLoading.collectAsState()
        val isLoadingMore by vm.isLoadingMore.collectAsState()
        val hasMore by vm.hasMore.collectAsState()
        val loaded by vm.loaded.collectAsState()
        val sessionExpired by vm.sessionExpired.collectAsState()
        val listState = rememberLazyListState()

        ShopRefreshOnReturn { vm.refresh() }
        // This is keyed on the flag, so it runs again whenever the flag changes and acts only when
        // it becomes true. `replace` swaps this screen out, so back does not return to the expired
        // session.
        LaunchedEffect(sessionExpired) {
            if (sessionExpired) {
                AppToast.show("商家端登录已过期，请重新验证")
                AppNavigator.replace(MerchantAuthScreen())
            }
        }
        ShopTradeLoadMoreEffect(listState, hasMore, isLoadingMore) { vm.loadMore() }

        Column(Modifier.fillMaxSize().background(ShopColors.pageBg)) {
            ShopTopBar("结算", { AppNavigator.pop() })
            LazyColumn(
                Modifier.fillMaxSize(),
                state = listState,
                contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                item {
                    // The three amounts are in cents and get a "¥" prefix. The fourth cell is the
                    // record count, not an amount.
                    MerchantStatGrid(
                        stats = listOf(
                            MerchantStat("待结算", "¥" + shopYuan(summary.pendingAmountCents), valueColor = ShopColors.accent),
                            MerchantStat("已结算", "¥" + shopYuan(summary.settledAmountCents)),
                            MerchantStat("已回滚", "¥" + shopYuan(summary.rolledBackAmountCents), valueColor = ShopColors.subText),
                            MerchantStat("合计单数", "$total"),
                        ),
                        columns = 2,
                    )
                }
                // 说明提示框。
                item {
                    Box(
                        Modifier.fillMaxWidth()
                            .background(ShopColors.accentTint, RoundedCornerShape(8.dp))
                            .padding(12.dp),
                    ) {
                        Text(
                            "确认收货后进入待结算；退款成功后回滚，不计入商家收入。",
                            color = ShopColors.ink,
                            fontSize = 12.sp,
                        )
                    }
                }
                item {
                    // `selected` is compared against the tab keys, so the model's status values
                    // must use the same keys as MERCHANT_SETTLEMENT_TABS.
                    MerchantTabBar(
                        tabs = MERCHANT_SETTLEMENT_TABS.map { MerchantTabItem(it.key, it.label) },
                        selected = status,
                        onSelect = vm::setStatus,
                    )
                }
                item {
                    Column(Modifier.fillMaxWidth().background(ShopColors.cardBg).padding(12.dp)) {
                        ShopSearchField(
                            value = keyword,
                            placeholder = "搜订单号 / 子订单号",
                            onValueChange = vm::setKeyword,
                        )
                    }
                }
                when {
                    // The full-screen spinner shows only while the list is empty, so a refresh
                    // over existing rows keeps those rows on screen.
                    isLoading && settlements.isEmpty() -> item { ShopFullLoading() }
                    // The empty state also requires `loaded`, so nothing is shown before the first
                    // load completes. A blank keyword means the status tab itself has no records;
                    // otherwise the search found no match.
                    loaded && settlements.isEmpty() -> item {
                        ShopEmptyState(if (keyword.isBlank()) "这个状态下还没有结算单" else "没有匹配的结算单")
                    }
                    else -> {
                        // Rows are keyed by id so they keep their state as pages are appended.
                        // LazyColumn rejects duplicate keys, so the same id must not appear twice
                        // in the list.
                        items(settlements, key = { it.id }) { settlement ->
                            SettlementCard(settlement)
                        }
                        when {
                            isLoadingMore -> item { ShopLoadMoreLoading() }
                            // A spinner for the next page takes precedence over the footer. The "共
                            // N 条" footer appears only once paging has ended and there are at
                            // least two rows.
                            !hasMore && settlements.size > 1 -> item {
                                Text(
                                    "共 $total 条",
                                    color = ShopColors.hintText,
                                    fontSize = 12.sp,
                                    textAlign = TextAlign.Center,
                                    modifier = Modifier.fillMaxWidth().padding(8.dp),
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
