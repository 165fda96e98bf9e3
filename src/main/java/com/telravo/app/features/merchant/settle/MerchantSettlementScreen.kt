/*
 * Shows a merchant's settlement records as one scrolling list. Content reads every StateFlow of
 * MerchantSettlementScreenModel and builds a LazyColumn with a fixed header of a summary grid, an
 * explanation box, status tabs and a search field. After the header comes exactly one of three
 * things: a full-page loader, an empty state, or the record cards with a paging footer. User input
 * flows back through setStatus, setKeyword and loadMore. Returning to the screen calls refresh,
 * and an expired session sends the user to MerchantAuthScreen.
 */
package com.telravo.app.features.merchant.settle

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telravo.app.api.model.MerchantSettlement
import com.telravo.app.features.merchant.merchantCommissionText
import com.telravo.app.features.merchant.merchantSettlementStatusText
import com.telravo.app.features.shop.ShopTradeCard
import com.telravo.app.features.shop.ShopTradeCopyLine
import com.telravo.app.features.shop.ShopTradeInfoLine
import com.telravo.app.features.shop.shopFormatDateTime
import com.telravo.app.features.shop.shopYuan
import com.telravo.app.features.shop.components.ShopColors
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.text.style.TextAlign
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
import com.telravo.app.features.shop.components.ShopEmptyState
import com.telravo.app.features.shop.components.ShopFullLoading
import com.telravo.app.features.shop.components.ShopLoadMoreLoading
import com.telravo.app.features.shop.components.ShopSearchField
import com.telravo.app.features.shop.components.ShopTopBar

/**
 * Renders one record. A header row holds the status and the settled amount, and labeled lines
 * follow beneath it. The freight, settle-time and rollback lines appear only when their data and
 * the status call for them. All amounts are cents formatted by shopYuan.
 */
@Composable
private fun SettlementCard(settlement: MerchantSettlement) {
    // 复用 ShopTradeCard + 紧凑文本
    ShopTradeCard {
        // 状态 + 金额（头部）
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the status take the leftover width and pushes the amount to the
            // right edge. The color is accent for pending and hint for rolled_back; settled and
            // any other status use subText.
            Text(
                text = merchantSettlementStatusText(settlement.status),
                modifier = Modifier.weight(1f),
                color = when (settlement.status) {
                    "pending" -> ShopColors.accent
                    "rolled_back" -> ShopColors.hintText
                    else -> ShopColors.subText
                },
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
            )
            // The header shows settleAmountCents, which is a different field from amountCents,
            // shown below as the settlement base.
            Text(
                text = "¥" + shopYuan(settlement.settleAmountCents),
                color = ShopColors.titleText,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // 子订单号
        ShopTradeCopyLine(
            label = "子订单号",
            value = settlement.subOrderNo.ifBlank { "#${settlement.subOrderId}" },
            toast = "子订单号已复制",
        )
        // 结算基数
        ShopTradeInfoLine(
            label = "结算基数",
            value = "¥" + shopYuan(settlement.amountCents),
        )
        // 平台抽成
        ShopTradeInfoLine(
            label = "平台抽成",
            value = "¥" + shopYuan(settlement.commissionCents) +
                "（" + merchantCommissionText(settlement.commissionRate) + "）",
        )
        // 运费子项（非 0 才显示）
        if (settlement.freightCents != 0L) {
            // The check is != 0, so a negative freight value would also be shown.
            ShopTradeInfoLine(
                label = "其中运费",
                value = "¥" + shopYuan(settlement.freightCents),
            )
        }
        // 下单时间
        ShopTradeInfoLine(
            label = "下单时间",
            value = shopFormatDateTime(settlement.createTime),
        )
        // 状态特定信息（已结算显示结算时间，已回滚显示回滚信息）
        if (settlement.status == "settled" && !settlement.settleAt.isNullOrBlank()) {
            // A settled record whose settleAt is null or blank gets no settle-time line at all.
            // The null check also lets settleAt be passed to shopFormatDateTime as a non-null
            // value.
            ShopTradeInfoLine(
                label = "结算时间",
                value = shopFormatDateTime(settlement.settleAt),
            )
        }
        // The two rollback lines are guarded separately, so a record with a reason but no rollback
        // time still shows the reason.
        if (settlement.status == "rolled_back") {
            if (!settlement.rollbackAt.isNullOrBlank()) {
                ShopTradeInfoLine(
                    label = "回滚时间",
                    value = shopFormatDateTime(settlement.rollbackAt),
                )
            }
            if (settlement.rollbackReason.isNotBlank()) {
                ShopTradeInfoLine(
                    label = "回滚原因",
                    value = settlement.rollbackReason,
                    valueColor = ShopColors.accent,
                )
            }
        }
    }
}

/** 结算记录：stat-grid 四项汇总 → tab bar → 搜索 → card list。 */
class MerchantSettlementScreen : Screen {

    @Composable
    override fun Content() {
        // rememberScreenModel ties the model to this screen, so its state survives recomposition
        // instead of being rebuilt on every call.
        val vm = rememberScreenModel { MerchantSettlementScreenModel() }
        // Each flow is collected on its own, so a change in any one of them recomposes Content.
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
        // The same list state goes to both the LazyColumn and ShopTradeLoadMoreEffect, which lets
        // the effect watch the scroll position.
        val listState = rememberLazyListState()

        // Reloads from the first page when the user comes back to this screen.
        ShopRefreshOnReturn { vm.refresh() }
        // Keyed on sessionExpired, so the effect runs again only when the flag changes. replace is
        // used instead of push, so going back does not return to this screen.
        LaunchedEffect(sessionExpired) {
            if (sessionExpired) {
                AppToast.show("商家端登录已过期，请重新验证")
                AppNavigator.replace(MerchantAuthScreen())
            }
        }
        // Passes hasMore and isLoadingMore along with the scroll state, so the effect can decide
        // when to call loadMore.
        ShopTradeLoadMoreEffect(listState, hasMore, isLoadingMore) { vm.loadMore() }

        Column(Modifier.fillMaxSize().background(ShopColors.pageBg)) {
            ShopTopBar("结算", { AppNavigator.pop() })
            LazyColumn(
                Modifier.fillMaxSize(),
                state = listState,
                contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The three amounts come from summary and the count comes from total. Two columns
                // put the four stats in a 2×2 grid.
                item {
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
                            .background(ShopColors.accentSoft, RoundedCornerShape(8.dp))
                            .padding(12.dp),
                    ) {
                        Text(
                            "确认收货后进入待结算；退款成功后回滚，不计入商家收入。",
                            color = ShopColors.titleText,
                            fontSize = 12.sp,
                        )
                    }
                }
                // Tabs are built from MERCHANT_SETTLEMENT_TABS keys and labels. The current status
                // marks the selected tab, and a tap passes that tab's key to setStatus.
                item {
                    MerchantTabBar(
                        tabs = MERCHANT_SETTLEMENT_TABS.map { MerchantTabItem(it.key, it.label) },
                        current = status,
                        onSelect = vm::setStatus,
                    )
                }
                item {
                    Column(Modifier.fillMaxWidth().background(ShopColors.cardBg).padding(12.dp)) {
                        // Each keystroke goes straight to setKeyword.
                        ShopSearchField(
                            value = keyword,
                            placeholder = "搜订单号 / 子订单号",
                            onValueChange = vm::setKeyword,
                        )
                    }
                }
                when {
                    // The branch order matters here. The full-page loader appears only while
                    // loading with no items. During a refresh that already has items, the else
                    // branch keeps showing the old cards.
                    isLoading && settlements.isEmpty() -> item { ShopFullLoading() }
                    // The empty state needs loaded to be true, so an empty list before the first
                    // load falls to the else branch and renders no items. The message depends on
                    // whether a search keyword is set.
                    loaded && settlements.isEmpty() -> item {
                        ShopEmptyState(if (keyword.isBlank()) "这个状态下还没有结算单" else "没有匹配的结算单")
                    }
                    else -> {
                        // Keying by id keeps each card's identity across pages and refreshes.
                        // Compose rejects duplicate keys, so a repeated id would fail here.
                        items(settlements, key = { it.id }) { settlement ->
                            SettlementCard(settlement)
                        }
                        when {
                            // The footer shows a spinner while the next page loads; otherwise the
                            // total count appears only when no more pages remain and more than one
                            // item is shown. For example, 1 item with hasMore false shows no
                            // footer, while 5 items with hasMore false show "共 5 条" if total is 5.
                            isLoadingMore -> item { ShopLoadMoreLoading() }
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
