/*
 * Renders the merchant home screen: Content collects six state flows from MerchantHomeScreenModel,
 * starts a load once on first composition, refetches statistics through ShopRefreshOnReturn, and
 * chooses between an error, the loaded workbench, a spinner or an empty placeholder. MerchantShell
 * lays out the workbench top to bottom: a shop info card, an optional statistics error bar, three
 * stat grids drawn only when stats is non-null, and a management grid that always appears. Every
 * tile and entry pushes its destination through AppNavigator. Logout and session expiry both
 * replace this screen with MerchantAuthScreen.
 */
package com.telravo.app.features.merchant

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.ui.AppToast
import com.telravo.app.features.miniprogram.MiniProgramMenuAction
import com.telravo.app.features.miniprogram.MiniProgramMenuActions
import com.telravo.app.features.shop.ShopRefreshOnReturn
import com.telravo.app.features.shop.components.ShopColors
import com.telravo.app.features.shop.components.ShopEmptyState
import com.telravo.app.features.shop.components.ShopLoading
import com.telravo.app.features.shop.components.ShopRefreshAction
import com.telravo.app.features.shop.components.ShopTopBar
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telravo.app.api.model.MerchantMe
import com.telravo.app.api.model.MerchantStats
import com.telravo.app.features.merchant.aftersale.MerchantAfterSaleListScreen
import com.telravo.app.features.merchant.comment.MerchantCommentListScreen
import com.telravo.app.features.merchant.components.MerchantEntry
import com.telravo.app.features.merchant.components.MerchantEntryGrid
import com.telravo.app.features.merchant.components.MerchantStat
import com.telravo.app.features.merchant.components.MerchantStatGrid
import com.telravo.app.features.merchant.dashboard.MerchantDashboardScreen
import com.telravo.app.features.merchant.goods.MerchantCardScreen
import com.telravo.app.features.merchant.goods.MerchantGoodsListScreen
import com.telravo.app.features.merchant.order.MerchantOrderListScreen
import com.telravo.app.features.merchant.settle.MerchantSettlementScreen
import com.telravo.app.features.merchant.shop.MerchantShopSettingScreen
import com.telravo.app.features.merchant.wallet.MerchantWalletScreen
import com.telravo.app.features.merchant.wallet.MerchantWithdrawScreen
import com.telravo.app.features.shop.shopYuan
import com.telravo.app.features.shop.components.clickableNoRipple
import com.telravo.app.features.shop.components.shopCardShape

internal class MerchantHomeScreen : Screen {

    @Composable
    override fun Content() {
        // rememberScreenModel ties the model to this screen, so its flows and loaded data survive
        // recomposition instead of being rebuilt each frame.
        val model = rememberScreenModel { MerchantHomeScreenModel() }
        val me by model.me.collectAsState()
        val stats by model.stats.collectAsState()
        val loading by model.loading.collectAsState()
        val error by model.error.collectAsState()
        val statsError by model.statsError.collectAsState()
        val sessionExpired by model.sessionExpired.collectAsState()

        // The Unit key launches the effect once when Content enters composition; recompositions do
        // not restart it, so the initial load is not repeated.
        LaunchedEffect(Unit) { model.load() }

        // Only the statistics are refetched here; the merchant profile in me stays as it was
        // loaded.
        ShopRefreshOnReturn { model.refreshStats() }

        // Keyed on sessionExpired, so the effect restarts whenever the flag changes; the early
        // return ignores the false state, including the initial one. Replace rather than push
        // keeps the back stack from returning to an expired home screen.
        LaunchedEffect(sessionExpired) {
            if (!sessionExpired) return@LaunchedEffect
            AppToast.show("商家端登录已过期，请重新验证")
            AppNavigator.replace(MerchantAuthScreen())
        }

        // The session is cleared before navigating, and replace removes this screen from the back
        // stack.
        MiniProgramMenuActions(
            MiniProgramMenuAction(
                label = "退出登录",
                danger = true,
                onClick = {
                    MerchantSession.clear()
                    AppNavigator.replace(MerchantAuthScreen())
                }
            )
        )

        Column(modifier = Modifier.fillMaxSize().background(ShopColors.pageBg)) {
            // The title falls back in three steps: the profile's shopName if it is not blank, then
            // the session's stored shopName, then the fixed label. For example, while me is still
            // null and the session holds "A店", the title reads "A店".
            ShopTopBar(
                title = me?.merchant?.shopName?.takeIf { it.isNotBlank() } ?: MerchantSession.shopName.value.ifBlank { "商家端" },
                onBack = { AppNavigator.pop() },
                trailing = {
                    ShopRefreshAction(onClick = { model.load() })
                }
            )

            // Branch order matters. An error wins even if an earlier load left me non-null. A
            // loaded profile is shown while a reload runs, so refreshing does not blank the page.
            // The spinner appears only when there is no profile yet.
            when {
                error.isNotBlank() -> ShopEmptyState(error, actionText = "重试", onAction = { model.load() })
                // me is a delegated state property, so it cannot be smart-cast after the null
                // check; the !! relies on that check in the same branch.
                me != null -> MerchantShell(
                    me = me!!,
                    stats = stats,
                    statsError = statsError,
                    onRetryStats = { model.refreshStats() }
                )
                loading -> ShopLoading()
                else -> ShopEmptyState("暂无数据", actionText = "刷新", onAction = { model.load() })
            }
        }
    }
}

/**
 * 商家工作台：店铺信息、统计块（有数据时）和管理入口，整体可纵向滚动。
 */
@Composable
fun MerchantShell(
    me: MerchantMe,
    stats: MerchantStats?,
    statsError: String,
    onRetryStats: () -> Unit,
) {
    // Padding is applied after verticalScroll, so the padding sits inside the scrolling content
    // rather than around the viewport.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(12.dp),
    ) {
        MerchantShopInfoCard(me)
        Spacer(Modifier.height(10.dp))
        // 统计失败单独一条轻提示，可点击重试
        if (statsError.isNotBlank()) {
            StatsErrorBar(statsError, onRetryStats)
            Spacer(Modifier.height(10.dp))
        }
        // All three stat grids depend on stats. When stats is null and there is no stats error,
        // the info card is followed directly by the management section.
        stats?.let { s ->
            SectionTitle("我的钱")
            // Amounts are stored in cents and formatted through shopYuan. Only the balance tile
            // changes colour: a negative balanceCents such as -150 is drawn in the accent colour.
            // Three of the four tiles open the wallet screen.
            MerchantStatGrid(
                listOf(
                    MerchantStat("可提现余额", "¥${shopYuan(s.balanceCents)}", valueColor = if (s.balanceCents < 0) ShopColors.accent else ShopColors.titleText, onClick = { AppNavigator.push(MerchantWalletScreen()) }),
                    MerchantStat("待结算", "¥${shopYuan(s.pendingSettleCents)}", onClick = { AppNavigator.push(MerchantSettlementScreen()) }),
                    MerchantStat("冻结中", "¥${shopYuan(s.frozenBalanceCents)}", hint = "提现审核中", onClick = { AppNavigator.push(MerchantWalletScreen()) }),
                    MerchantStat("已提现", "¥${shopYuan(s.totalWithdrawnCents)}", onClick = { AppNavigator.push(MerchantWalletScreen()) }),
                ),
            )
            Spacer(Modifier.height(10.dp))
            SectionTitle("待我处理")
            // Each tile opens a list filtered by a status string, for example "paid" for orders
            // waiting to ship and "applied" for after-sale requests. The counts for waiting to
            // ship and after-sale turn accent-coloured only when they are above 0. The in-stock
            // tile adds the total goods count as a hint.
            MerchantStatGrid(
                listOf(
                    MerchantStat("待发货", s.pendingShipCount.toString(), valueColor = if (s.pendingShipCount > 0) ShopColors.accent else ShopColors.titleText, onClick = { AppNavigator.push(MerchantOrderListScreen("paid")) }),
                    MerchantStat("待收货", s.awaitingReceiptCount.toString(), onClick = { AppNavigator.push(MerchantOrderListScreen("awaiting_receipt")) }),
                    MerchantStat("待处理售后", s.pendingAfterSaleCount.toString(), valueColor = if (s.pendingAfterSaleCount > 0) ShopColors.accent else ShopColors.titleText, onClick = { AppNavigator.push(MerchantAfterSaleListScreen("applied")) }),
                    MerchantStat("在架商品", s.goodsOnlineCount.toString(), hint = "/ 共 ${s.goodsCount}", onClick = { AppNavigator.push(MerchantGoodsListScreen()) }),
                ),
            )
            Spacer(Modifier.height(10.dp))
            SectionTitle("经营概况")
            // The two sales tiles have no onClick and are display only. The order-count tile
            // passes an empty status, the same as the 订单 entry below.
            MerchantStatGrid(
                listOf(
                    MerchantStat("今日销售额", "¥${shopYuan(s.todaySalesCents)}"),
                    MerchantStat("累计销售额", "¥${shopYuan(s.totalSalesCents)}"),
                    MerchantStat("累计订单", s.orderCount.toString(), onClick = { AppNavigator.push(MerchantOrderListScreen("")) }),
                    MerchantStat("已完成", s.completedCount.toString(), onClick = { AppNavigator.push(MerchantOrderListScreen("completed")) }),
                ),
            )
        }
        Spacer(Modifier.height(10.dp))
        SectionTitle("管理")
        // These ten entries do not depend on stats or statsError, so navigation stays available
        // even when the statistics fail to load.
        MerchantEntryGrid(
            listOf(
                MerchantEntry("看板") { AppNavigator.push(MerchantDashboardScreen()) },
                MerchantEntry("订单") { AppNavigator.push(MerchantOrderListScreen("")) },
                MerchantEntry("结算") { AppNavigator.push(MerchantSettlementScreen()) },
                MerchantEntry("钱包") { AppNavigator.push(MerchantWalletScreen()) },
                MerchantEntry("提现") { AppNavigator.push(MerchantWithdrawScreen()) },
                MerchantEntry("售后") { AppNavigator.push(MerchantAfterSaleListScreen("")) },
                MerchantEntry("商品") { AppNavigator.push(MerchantGoodsListScreen()) },
                MerchantEntry("卡密") { AppNavigator.push(MerchantCardScreen()) },
                MerchantEntry("评价") { AppNavigator.push(MerchantCommentListScreen()) },
                MerchantEntry("店铺设置") { AppNavigator.push(MerchantShopSettingScreen()) },
            ),
        )
        Spacer(Modifier.height(16.dp))
    }
}

/**
 * A small muted label with a slight start inset, used as the heading above each grid.
 */
@Composable
private fun SectionTitle(text: String) {
    Text(
        text = text,
        color = ShopColors.subText,
        fontSize = 13.sp,
        modifier = Modifier.padding(start = 2.dp, bottom = 6.dp),
    )
}

@Composable
private fun MerchantShopInfoCard(me: MerchantMe) {
    // The card reads only me.merchant; the rest of MerchantMe is not used here.
    val merchant = me.merchant
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(ShopColors.cardBg, shopCardShape)
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        Text(
            text = merchant.shopName.ifBlank { "未命名店铺" },
            color = ShopColors.titleText,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(8.dp))
        // 账期为 0 时显示平台默认
        val commission = merchantCommissionText(merchant.commissionRate)
        // Any value of 0 or less, not only 0, falls back to the default label; 7 renders as "7 天".
        val settle = if (merchant.settlementDays > 0) "${merchant.settlementDays} 天" else "平台默认"
        Text("平台抽成 $commission　·　账期 $settle", color = ShopColors.subText, fontSize = 12.sp)
        Spacer(Modifier.height(4.dp))
        // The ID uses the smallest, faintest text style, below the commission and settlement line.
        Text("店铺 ID：${merchant.id}", color = ShopColors.hintText, fontSize = 11.sp)
    }
}

/** 统计加载失败的提示条，点击重试 */
@Composable
private fun StatsErrorBar(message: String, onRetry: () -> Unit) {
    // The click modifier comes before padding, so the whole padded card, not just the text,
    // triggers the retry.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(ShopColors.cardBg, shopCardShape)
            .clickableNoRipple(onRetry)
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        // The message is appended straight after the prefix with no separator, so its text must
        // read as a continuation of "统计数据".
        Text("统计数据$message", color = ShopColors.accent, fontSize = 13.sp)
        Spacer(Modifier.height(2.dp))
        Text("点击重试", color = ShopColors.subText, fontSize = 12.sp)
    }
}
