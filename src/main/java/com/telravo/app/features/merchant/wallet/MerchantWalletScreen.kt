/*
 * Shows the merchant wallet: an overview card, a filter tab bar and a paged list of wallet
 * records, all driven by state that MerchantWalletScreenModel exposes as flows. Content collects
 * every flow it reads, and each emission recomposes the screen. Returning to the screen and the
 * retry button both call the same refresh. A list-scroll effect calls loadMore for paging. When
 * the model raises sessionExpired, the screen shows a toast and swaps itself for the merchant auth
 * screen. The choice between the error page, loading placeholders, the empty state and the record
 * list depends on overview, error, isLoading, loaded and the records size together.
 */
package com.telravo.app.features.merchant.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.ui.AppToast
import com.telravo.app.features.merchant.MerchantAuthScreen
import com.telravo.app.features.merchant.components.MerchantTabBar
import com.telravo.app.features.merchant.components.MerchantTabItem
import com.telravo.app.features.shop.ShopRefreshOnReturn
import com.telravo.app.features.shop.ShopTradeLoadMoreEffect
import com.telravo.app.features.shop.components.ShopColors
import com.telravo.app.features.shop.components.ShopEmptyState
import com.telravo.app.features.shop.components.ShopTopBar
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.text.font.FontWeight
import com.telravo.app.api.model.MerchantWalletOverview
import com.telravo.app.api.model.MerchantWalletRecord
import com.telravo.app.features.merchant.MerchantTab
import com.telravo.app.features.merchant.components.MerchantPrimaryButton
import com.telravo.app.features.merchant.components.MerchantStat
import com.telravo.app.features.merchant.components.MerchantStatGrid
import com.telravo.app.features.shop.ShopTradeCard
import com.telravo.app.features.shop.ShopTradeInfoLine
import com.telravo.app.features.shop.shopFormatDateTime
import com.telravo.app.features.shop.shopYuan
import com.telravo.app.features.shop.components.shopCardShape
import com.telravo.app.features.shop.ShopLoadingMore

class MerchantWalletScreen : Screen {
    @Composable
    override fun Content() {
        // rememberScreenModel keeps one model for this screen across recompositions, so collected
        // state and paging progress survive redraws.
        val screenModel = rememberScreenModel { MerchantWalletScreenModel() }
        val overview by screenModel.overview.collectAsState()
        val records by screenModel.records.collectAsState()
        val actionType by screenModel.actionType.collectAsState()
        val total by screenModel.total.collectAsState()
        val isLoading by screenModel.isLoading.collectAsState()
        val isLoadingMore by screenModel.isLoadingMore.collectAsState()
        val hasMore by screenModel.hasMore.collectAsState()
        // wasLoaded separates "fetched and empty" from "not fetched yet", so the empty message
        // below never flashes before the first response.
        val wasLoaded by screenModel.loaded.collectAsState()
        val error by screenModel.error.collectAsState()
        val sessionExpired by screenModel.sessionExpired.collectAsState()
        // This one list state is passed both to LazyColumn and to the load-more effect, which lets
        // the effect see how far the user has scrolled.
        val listState = rememberLazyListState()

        ShopRefreshOnReturn(onRefresh = screenModel::refresh)
        // The effect is keyed on sessionExpired, so it runs again only when the flag changes. The
        // toast and the navigation fire once per change to true, not on every recomposition.
        LaunchedEffect(sessionExpired) {
            if (sessionExpired) {
                AppToast.show("商家端登录已过期，请重新验证")
                AppNavigator.replace(MerchantAuthScreen())
            }
        }

        // Paging is triggered from the shared listState. hasMore and isLoadingMore are passed in
        // so the effect has the current paging flags when deciding to call loadMore.
        ShopTradeLoadMoreEffect(
            listState = listState,
            hasMore = hasMore,
            isLoadingMore = isLoadingMore,
            onLoadMore = screenModel::loadMore,
        )

        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(ShopColors.pageBg),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // remember keeps the same back lambda instance across recompositions.
            ShopTopBar(title = "钱包", onBack = remember { { AppNavigator.pop() } })

            // The full-page error with retry appears only while no overview has arrived. Once an
            // overview exists, a later non-blank error leaves the list on screen.
            if (overview == null && error.isNotBlank()) {
                ShopEmptyState(
                    text = error,
                    actionText = "重试",
                    onAction = screenModel::refresh,
                )
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // When overview is null and there is no error (the case above), an 80dp
                    // loading placeholder holds the card's slot.
                    overview?.let { walletOverview ->
                        item {
                            WalletOverviewCard(o = walletOverview)
                        }
                    } ?: item {
                        ShopEmptyState(
                            modifier = Modifier.height(80.dp),
                            text = "加载中...",
                        )
                    }

                    // Tab keys are strings and actionType is a nullable Int. A null filter maps to
                    // "", which selects the "全部" tab. Tapping "" gives toIntOrNull() = null, which
                    // clears the filter, while tapping "3" sets actionType 3.
                    item {
                        MerchantTabBar(
                            tabs = WALLET_ACTION_TABS.map { MerchantTabItem(it.key, it.label) },
                            current = actionType?.toString().orEmpty(),
                            onSelect = { key -> screenModel.setActionType(key.toIntOrNull()) },
                        )
                    }

                    // The branches are checked in order. A first load with no records shows a
                    // 160dp placeholder. A finished load with no records shows the empty message.
                    // If records exist during a refresh, the stale rows stay visible instead of
                    // the placeholder.
                    if (isLoading && records.isEmpty()) {
                        item {
                            ShopEmptyState(
                                modifier = Modifier.height(160.dp),
                                text = "加载中...",
                            )
                        }
                    } else if (wasLoaded && records.isEmpty()) {
                        item {
                            ShopEmptyState(
                                modifier = Modifier.height(200.dp),
                                text = "暂无流水记录",
                            )
                        }
                    } else {
                        // Rows are keyed by record id, so appended pages keep row identity.
                        // Compose requires these keys to be unique within records.
                        items(records, key = { it.id }) { record ->
                            WalletRecordCard(r = record)
                        }

                        // The footer shows a loading row while more records are being fetched.
                        // Once hasMore is false, it shows the server-side total, not records.size,
                        // and only when more than one record is listed. With one record there is
                        // no footer.
                        if (isLoadingMore) {
                            item {
                                ShopLoadingMore()
                            }
                        } else if (!hasMore && records.size > 1) {
                            item {
                                Text(
                                    text = "共 $total 条",
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(8.dp),
                                    color = ShopColors.hintText,
                                    fontSize = 12.sp,
                                    textAlign = TextAlign.Center,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

// 钱包流水按 actionType 筛选的分段（"" 为全部）。
private val WALLET_ACTION_TABS = listOf(
    MerchantTab("", "全部"),
    MerchantTab("1", "结算"),
    MerchantTab("2", "回滚"),
    MerchantTab("3", "提现冻结"),
    MerchantTab("4", "提现成功"),
    MerchantTab("5", "提现解冻"),
    MerchantTab("6", "平台调整"),
)

// 钱包总览卡：负债条 + 8 格统计 + 提现入口（负债时禁用 + 提示）。
@Composable
private fun WalletOverviewCard(o: MerchantWalletOverview) {
    Column {
        // Either the hasDebt flag or a negative balance shows the banner. For example,
        // balanceCents = -500 with hasDebt = false still shows it, although the withdraw button
        // below checks only hasDebt.
        if (o.hasDebt || o.balanceCents < 0) {
            Column(
                modifier = Modifier.fillMaxWidth().background(ShopColors.accentSoft, shopCardShape).padding(12.dp),
            ) {
                Text("店铺余额不足，存在未结清欠款", color = ShopColors.accent, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                Text(
                    "后续结算金额将优先抵扣欠款，抵扣完之前无法提现。",
                    color = ShopColors.accent,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
            Spacer(Modifier.height(10.dp))
        }
        // Eight stats in two columns give four rows. Amounts are in cents and converted by
        // shopYuan, and the balance value switches to the accent color when it is below zero.
        MerchantStatGrid(
            listOf(
                MerchantStat("账户余额", "¥" + shopYuan(o.balanceCents), valueColor = if (o.balanceCents < 0) ShopColors.accent else ShopColors.titleText),
                MerchantStat("可提现", "¥" + shopYuan(o.withdrawableCents)),
                MerchantStat("待结算", "¥" + shopYuan(o.pendingSettleCents)),
                MerchantStat("结算冻结", "¥" + shopYuan(o.frozenBalanceCents)),
                MerchantStat("累计结算", "¥" + shopYuan(o.totalSettledCents)),
                MerchantStat("累计提现", "¥" + shopYuan(o.totalWithdrawnCents)),
                MerchantStat("累计抽成", "¥" + shopYuan(o.totalCommissionCents)),
                MerchantStat("账期", "${o.settlementDays}天", hint = "确认收货后"),
            ),
            columns = 2,
        )
        Spacer(Modifier.height(12.dp))
        // The button is disabled while hasDebt is true. When enabled, it pushes
        // MerchantWithdrawScreen on top, so back returns here, and ShopRefreshOnReturn can then
        // refresh.
        MerchantPrimaryButton(
            text = "提现",
            enabled = !o.hasDebt,
            onClick = { AppNavigator.push(MerchantWithdrawScreen()) },
        )
        Spacer(Modifier.height(6.dp))
        // The hint follows the button state. withdrawMinYuan is already in yuan and is printed
        // as-is, unlike the cent fields above.
        Text(
            text = if (o.hasDebt) "存在未结清欠款，抵扣完之前无法提现"
            else "单笔最低 ${o.withdrawMinYuan} 元；提交后进入平台审核，审核通过才打款。",
            color = if (o.hasDebt) ShopColors.accent else ShopColors.hintText,
            fontSize = 11.sp,
            lineHeight = 16.sp,
            modifier = Modifier.padding(horizontal = 4.dp),
        )
    }
}

// 流水条目卡。
@Composable
private fun WalletRecordCard(r: MerchantWalletRecord) {
    ShopTradeCard {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // When the server gives no action label, the title falls back to the record id, for
            // example "流水 #42".
            Text(
                text = r.actionTypeText.ifBlank { "流水 #${r.id}" },
                modifier = Modifier.weight(1f),
                color = ShopColors.titleText,
                fontSize = 14.sp,
            )
            // Non-negative amounts get "+"; anything else is negated before shopYuan, so a record of
            // -1500 cents is shown as "-¥" plus the formatting of 1500.
            Text(
                text = if (r.amountCents >= 0) "+¥" + shopYuan(r.amountCents) else "-¥" + shopYuan(-r.amountCents),
                color = if (r.amountCents >= 0) ShopColors.titleText else ShopColors.accent,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        Spacer(Modifier.height(4.dp))
        // createTime is passed unchanged to shopFormatDateTime, which produces the displayed time
        // text.
        ShopTradeInfoLine("时间", shopFormatDateTime(r.createTime))
        // balanceAfterCents is the wallet balance after this record's amount was applied, shown
        // without a sign prefix.
        ShopTradeInfoLine("余额", "¥" + shopYuan(r.balanceAfterCents))
        // The remark row is left out when the remark is empty or only whitespace, so cards without
        // remarks stay short.
        if (r.remark.isNotBlank()) ShopTradeInfoLine("备注", r.remark)
    }
}
