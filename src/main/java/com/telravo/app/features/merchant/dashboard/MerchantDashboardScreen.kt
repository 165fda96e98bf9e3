/*
 * Shows a merchant dashboard: the screen reads stats, loading, error and session-expiry state from
 * its screen model and starts a load when it first enters composition. A `when` chooses one body:
 * an error with a retry button, the stats, a loading indicator, or an empty state with a refresh
 * button. DashboardBody builds three labelled grids from MerchantStats and shows cent amounts
 * through shopYuan. Tapping a cell opens the order, after-sale, wallet or settlement screen, with
 * a status filter where one applies.
 */
package com.telravo.app.features.merchant.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.ui.AppToast
import com.telravo.app.features.merchant.MerchantAuthScreen
import com.telravo.app.features.shop.components.ShopColors
import com.telravo.app.features.shop.components.ShopEmptyState
import com.telravo.app.features.shop.components.ShopLoading
import com.telravo.app.features.shop.components.ShopTopBar
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telravo.app.api.model.MerchantStats
import com.telravo.app.features.merchant.aftersale.MerchantAfterSaleListScreen
import com.telravo.app.features.merchant.components.MerchantStat
import com.telravo.app.features.merchant.components.MerchantStatGrid
import com.telravo.app.features.merchant.order.MerchantOrderListScreen
import com.telravo.app.features.merchant.settle.MerchantSettlementScreen
import com.telravo.app.features.merchant.wallet.MerchantWalletScreen
import com.telravo.app.features.shop.shopYuan

class MerchantDashboardScreen : Screen {
    @Composable
    override fun Content() {
        // rememberScreenModel keeps the same model across recompositions, so the collected flows
        // and load() calls all use one instance.
        val model  = rememberScreenModel { MerchantDashboardScreenModel() }
        val stats        by model.stats.collectAsState()
        val isLoading    by model.loading.collectAsState()
        val error         by model.error.collectAsState()
        val sessionExpired by model.sessionExpired.collectAsState()

        // The Unit key starts this effect only when Content enters composition, not on each
        // recomposition. Later reloads come only from the retry and refresh buttons.
        LaunchedEffect(Unit) { model.load() }

        // An expired merchant session sends the user back to re-authenticate.
        LaunchedEffect(sessionExpired) {
            // The effect is keyed on sessionExpired, so it runs again whenever the value changes.
            // The first run, with false, does nothing.
            if (sessionExpired) {
                AppToast.show("商家端登录已过期，请重新验证")
                AppNavigator.replace(MerchantAuthScreen())
            }
        }

        Column(
            modifier = Modifier.fillMaxSize().background(ShopColors.pageBg),
        ) {
            ShopTopBar(title = "看板", onBack = { AppNavigator.pop() })
            // The order of the branches decides what is shown. An error hides any stats already
            // loaded. Stats come before isLoading, so during a reload with stats != null and
            // isLoading == true the old figures stay on screen instead of a spinner.
            when {
                error.isNotBlank() -> ShopEmptyState(error, actionText = "重试") { model.load() }
                // The `!!` is needed because a property read through `by` delegation cannot be
                // smart-cast after the null check. The check on the line itself guarantees a
                // value.
                stats != null -> DashboardBody(stats!!)
                isLoading -> ShopLoading()
                else -> ShopEmptyState("暂无数据", actionText = "刷新") { model.load() }
            }
        }
    }
}

/** 经营概览。 */
@Composable
fun DashboardBody(s: MerchantStats) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(12.dp),
    ) {
        DashboardSection("经营")
        // Each clickable count opens MerchantOrderListScreen with a status filter. An empty
        // initialStatus is passed for the all-orders cell, and "completed" for the completed
        // count.
        MerchantStatGrid(
            listOf(
                MerchantStat("今日销售额", "¥${shopYuan(s.todaySalesCents)}"),
                MerchantStat("累计销售额", "¥${shopYuan(s.totalSalesCents)}"),
                MerchantStat(
                    "累计订单", s.orderCount.toString(), hint = "已付款",
                    onClick = { AppNavigator.push(MerchantOrderListScreen(initialStatus = "")) },
                ),
                MerchantStat(
                    "已完成", s.completedCount.toString(),
                    onClick = { AppNavigator.push(MerchantOrderListScreen(initialStatus = "completed")) },
                ),
            ),
        )
        Spacer(Modifier.height(12.dp))

        // These cells need the merchant's attention. The pending-shipment count maps to the order
        // status "paid", and pending after-sales map to "applied". Those two counts use the accent
        // colour once they are above zero, for example 3 but not 0.
        DashboardSection("待处理")
        MerchantStatGrid(
            listOf(
                MerchantStat(
                    "待发货", s.pendingShipCount.toString(),
                    valueColor = accentIfPositive(s.pendingShipCount.toLong()),
                    onClick = { AppNavigator.push(MerchantOrderListScreen(initialStatus = "paid")) },
                ),
                MerchantStat(
                    "待收货", s.awaitingReceiptCount.toString(),
                    onClick = { AppNavigator.push(MerchantOrderListScreen(initialStatus = "awaiting_receipt")) },
                ),
                MerchantStat(
                    "待处理售后", s.pendingAfterSaleCount.toString(),
                    valueColor = accentIfPositive(s.pendingAfterSaleCount.toLong()),
                    onClick = { AppNavigator.push(MerchantAfterSaleListScreen(initialStatus = "applied")) },
                ),
                MerchantStat("在架商品", s.goodsOnlineCount.toString(), hint = "/ 共 ${s.goodsCount}"),
            ),
        )
        Spacer(Modifier.height(12.dp))

        // The balance cell reverses the pending-section rule: the accent colour marks a negative
        // balance, for example -500 cents. Any other amount uses the title colour.
        DashboardSection("资金")
        MerchantStatGrid(
            listOf(
                MerchantStat(
                    "可提现余额",
                    "¥${shopYuan(s.balanceCents)}",
                    valueColor = if (s.balanceCents < 0) ShopColors.accent else ShopColors.titleText,
                    onClick = { AppNavigator.push(MerchantWalletScreen()) },
                ),
                MerchantStat(
                    "待结算", "¥${shopYuan(s.pendingSettleCents)}",
                    onClick = { AppNavigator.push(MerchantSettlementScreen()) },
                ),
                MerchantStat(
                    "冻结中", "¥${shopYuan(s.frozenBalanceCents)}", hint = "提现审核中",
                    onClick = { AppNavigator.push(MerchantWalletScreen()) },
                ),
                MerchantStat(
                    "已结算", "¥${shopYuan(s.settledAmountCents)}",
                    onClick = { AppNavigator.push(MerchantSettlementScreen()) },
                ),
            ),
        )
        Spacer(Modifier.height(12.dp))

        // This note tells the reader how the figures are counted. Sales and order totals include
        // only paid parent orders, and "today" is assigned by payment time.
        Text(
            "口径说明：销售额与订单数按「父订单已付款」统计，未付款与已取消不计入；「今日」按付款时间归属，不是发货时间。",
            color = ShopColors.hintText,
            fontSize = 11.sp,
            lineHeight = 17.sp,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 2.dp),
        )

        Spacer(Modifier.height(16.dp))
    }
}

/**
 * Draws a small muted header above each grid. The bottom padding separates it from the cells.
 */
@Composable
private fun DashboardSection(title: String) {
    Text(
        title,
        color = ShopColors.subText,
        fontSize = 13.sp,
        modifier = Modifier.padding(start = 2.dp, bottom = 6.dp),
    )
}

/** 数量大于 0 时用强调色，否则用标题色。 */
private fun accentIfPositive(v: Long): Color =
    if (v > 0L) ShopColors.accent else ShopColors.titleText
