package com.telravo.app.features.groupbuy

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.telravo.app.core.event.AppEvent
import com.telravo.app.core.event.AppEventBus
import com.telravo.app.core.teen.TeenModeBlockDialog
import com.telravo.app.core.teen.TeenModeGuard
import com.telravo.app.core.util.LocalIsTopScreen
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.GroupBuyTopBar

/**
 * Group-buy order payment result page.
 */
class GroupBuyPaymentResultScreen(
    private val orderId: String,
    private val initialStatus: GroupBuyPaymentResultStatus = GroupBuyPaymentResultStatus.SUCCESS,
    private val initialMessage: String = "",
    /**
     * Fallback deal title passed to the result card.
     */
    private val fallbackDealTitle: String = "",
    private val fallbackAmountCents: Long = 0L
) : Screen {

    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        // The tag includes orderId and initialStatus, so a result page for another order, or the
        // same order opened with a different initial status, gets its own model instead of reusing
        // a cached one.
        val screenModel = rememberScreenModel(tag = "groupbuy_pay_result:$orderId:$initialStatus") {
            GroupBuyPaymentResultScreenModel(
                orderId = orderId,
                initialStatus = initialStatus,
                initialMessage = initialMessage
            )
        }

        val status by screenModel.status.collectAsState()
        val message by screenModel.message.collectAsState()
        val order by screenModel.order.collectAsState()
        val isChecking by screenModel.checking.collectAsState()

        var showTeenBlock by remember { mutableStateOf(false) }

        val isTopScreen = LocalIsTopScreen.current
        // 首次进入时 isTop=true 也不刷新结果页，
        // 仅在从非 top 变为 top 时才触发刷新。
        var wasTopScreen by remember { mutableStateOf(true) }

        // Collects app-wide events for as long as this screen is composed. Every AppForeground
        // event triggers a refresh, independently of the top-screen check below.
        LaunchedEffect(Unit) {
            AppEventBus.events.collect { event ->
                if (event is AppEvent.AppForeground) {
                    screenModel.refreshOnForeground()
                }
            }
        }
        // Re-runs whenever isTopScreen changes. It refreshes only on a false-to-true change, and
        // wasTopScreen is updated after the check so the check sees the previous value.
        LaunchedEffect(isTopScreen) {
            if (isTopScreen && !wasTopScreen) {
                screenModel.refreshOnForeground()
            }
            wasTopScreen = isTopScreen
        }

        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(GroupBuyColors.PageBg)
        ) {
        Column(modifier = Modifier.fillMaxSize()) {
            GroupBuyTopBar(title = "支付结果", onBack = { navigator.pop() })

            LazyColumn(
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                item {
                    ResultHeader(status = status, serverMessage = message, isChecking = isChecking)
                }
                item {
                    ResultOrderCard(
                        order = order,
                        fallbackDealTitle = fallbackDealTitle,
                        fallbackAmountCents = fallbackAmountCents
                    )
                }
                // A null order yields an empty list, so the voucher card appears only for a
                // SUCCESS status with at least one voucher.
                val vouchers = order?.vouchers.orEmpty()
                if (status == GroupBuyPaymentResultStatus.SUCCESS && vouchers.isNotEmpty()) {
                    item {
                        ResultVoucherCard(vouchers = vouchers)
                    }
                }
                item {
                    ResultActions(
                        status = status,
                        isChecking = isChecking,
                        onRefresh = screenModel::refresh,
                        onViewOrder = { navigator.push(GroupBuyOrderDetailScreen(orderId = orderId)) },
                        onViewVouchers = { navigator.push(GroupBuyVoucherListScreen()) },
                        onBackToDeals = {
                            if (TeenModeGuard.isBlocked()) {
                                // While teen mode blocks, the blocking dialog is shown instead of
                                // navigating.
                                showTeenBlock = true
                            } else {
                                // replace, not push, so this result page leaves the back stack and
                                // back from the detail page does not return here.
                                navigator.replace(GroupBuyOrderDetailScreen(orderId, teenGuardOnFinish = true))
                            }
                        }
                    )
                }
                item {
                    Spacer(modifier = Modifier.height(24.dp))
                }
            }
        }
            // Placed in the Box after the Column so the dialog is drawn over the page content.
            if (showTeenBlock) {
                TeenModeBlockDialog(
                    onDismiss = { showTeenBlock = false },
                    featureName = "购买团购套餐"
                )
            }
        }
    }
}
