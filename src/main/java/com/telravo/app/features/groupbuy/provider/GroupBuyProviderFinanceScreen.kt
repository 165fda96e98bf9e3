package com.telravo.app.features.groupbuy.provider

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen

import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.GroupBuyLoading
import com.telravo.app.features.groupbuy.components.GroupBuyTopBar
import com.telravo.app.features.merchant.components.MerchantErrorLine

/** 服务商结算页：钱包 / 佣金 / 结算 / 提现。 */
class GroupBuyProviderFinanceScreen : Screen {

    @Composable
    override fun Content() {
        val model = rememberScreenModel { GroupBuyProviderFinanceScreenModel() }
        val tab by model.tab.collectAsState()
        val loading by model.loading.collectAsState()
        val walletInfo by model.walletInfo.collectAsState()
        val records by model.records.collectAsState()
        val commissions by model.commissions.collectAsState()
        val summary by model.summary.collectAsState()
        val commissionStatus by model.commissionStatus.collectAsState()
        val settlements by model.settlements.collectAsState()
        val withdraws by model.withdraws.collectAsState()
        val error by model.error.collectAsState()
        val expired by model.expired.collectAsState()
        val submitting by model.submitting.collectAsState()
        val formError by model.formError.collectAsState()
        var showWithdraw by remember { mutableStateOf(false) }

        // replace rather than push, so back navigation cannot return to this screen once the
        // session has expired.
        LaunchedEffect(expired) { if (expired) AppNavigator.replace(GroupBuyProviderLoginScreen()) }

        // This is read directly from the session on each recomposition, not collected from the
        // model.
        val canWithdraw = GroupBuyProviderSession.canWithdraw()

        // A Box is used so that the withdraw sheet draws over the page column.
        Box(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize().background(GroupBuyColors.pageBg)) {
                GroupBuyTopBar("佣金结算", onBack = { AppNavigator.pop() })

                // Tab 行
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The index i is both the selection key and the value passed to setTab, so the
                    // order of FINANCE_TABS must match the branches of the when below.
                    FINANCE_TABS.forEachIndexed { i, t ->
                        GbProviderTab(t, selected = tab == i, onClick = { model.setTab(i) }, modifier = Modifier.weight(1f))
                    }
                }

                // The full-page spinner appears only before walletInfo first arrives; later
                // reloads keep the current content visible.
                if (loading && walletInfo == null) {
                    GroupBuyLoading(Modifier.weight(1f))
                } else {
                    Column(
                        Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())
                            .padding(horizontal = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        MerchantErrorLine(error)
                        // Any tab index other than 0–2 falls through to the withdraw tab. With no
                        // walletInfo loaded, the withdrawable amount and the minimum both fall
                        // back to 0.
                        when (tab) {
                            0 -> WalletTab(walletInfo, records)
                            1 -> CommissionTab(summary, commissions, commissionStatus, onFilter = { model.setCommissionStatus(it) })
                            2 -> SettlementTab(settlements)
                            else -> WithdrawTab(withdraws, canWithdraw,
                                withdrawableCents = walletInfo?.wallet?.availableCents ?: 0L,
                                minCents = walletInfo?.withdrawMinCents ?: 0L,
                                onOpenApply = { showWithdraw = true })
                        }
                        Spacer(Modifier.height(16.dp))
                    }
                }
            }

            // hasPending is derived only from the withdraws list currently held by the model; an
            // empty list yields false.
            if (showWithdraw) {
                // 存在状态为 10 / 20 / 30 的提现记录时视为有未完成的申请
                val hasPending = withdraws.any { it.status == 10 || it.status == 20 || it.status == 30 }
                // The sheet closes only through onDismiss or the callback handed to applyWithdraw;
                // otherwise it stays open so formError and submitting can be shown.
                WithdrawSheet(
                    walletInfo = walletInfo, submitting = submitting, formError = formError, hasPending = hasPending,
                    onDismiss = { showWithdraw = false },
                    onSubmit = { cents, method, name, acct, bank, remark ->
                        model.applyWithdraw(cents, method, name, acct, bank, remark) { showWithdraw = false }
                    },
                )
            }
        }
    }
}
