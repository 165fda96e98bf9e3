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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.telravo.app.core.event.AppEvent
import com.telravo.app.core.event.OnAppEvent
import com.telravo.app.core.payment.PaymentChannelSheet
import com.telravo.app.core.payment.PaymentChannels
import com.telravo.app.core.payment.PaymentRepository
import com.telravo.app.core.teen.TeenModeGuard
import com.telravo.app.core.teen.TeenModeBlockDialog
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.ui.IosConfirmDialog
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.GroupBuyEmptyView
import com.telravo.app.features.groupbuy.components.GroupBuyLoading
import com.telravo.app.features.groupbuy.components.GroupBuyTopBar
import com.telravo.app.features.profile.mine.PayChannel
import com.telravo.app.features.profile.settings.PaymentPasswordSheet
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ReceiptItem
import kotlinx.coroutines.launch

class GroupBuyOrderDetailScreen(
    private val orderId: String,
    private val autoPay: Boolean = false,
) : Screen {

    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        val scope = rememberCoroutineScope()
        // The tag includes orderId so each order gets its own screen model instead of reusing
        // another order's state.
        val screenModel = rememberScreenModel(tag = "groupbuy_order_detail:$orderId") { GroupBuyOrderDetailScreenModel(orderId) }
        val order by screenModel.order.collectAsState()
        val loading by screenModel.isLoading.collectAsState()
        val error by screenModel.errorMessage.collectAsState()
        val paying by screenModel.paying.collectAsState()
        val canceling by screenModel.canceling.collectAsState()
        var showCancelDialog by remember { mutableStateOf(false) }
        var showPaymentPassword by remember { mutableStateOf(false) }
        var payChannels by remember { mutableStateOf(listOf<PayChannel>()) }
        var channelsLoaded by remember { mutableStateOf(false) }
        var showPaymentSheet by remember { mutableStateOf(false) }
        var autoPayHandled by remember { mutableStateOf(false) }
        var showTeenGuard by remember { mutableStateOf(false) }

        // Reads the order at call time for the result screen's title and amount. A null order
        // gives an empty title and 0 cents.
        fun handlePayResult(attempt: GroupBuyPayAttempt) {
            val current = order
            // paid is checked before uncertain, so a paid attempt is SUCCESS even if uncertain is
            // also set.
            val status = if (attempt.paid) {
                GroupBuyPaymentResultStatus.SUCCESS
            } else if (attempt.uncertain) {
                GroupBuyPaymentResultStatus.CONFIRMING
            } else {
                GroupBuyPaymentResultStatus.FAILURE
            }
            val message = when {
                attempt.paid -> ""
                attempt.uncertain -> attempt.message.ifBlank { "支付结果暂未确认，请稍后刷新" }
                else -> attempt.message.ifBlank { "支付未完成，可重新发起支付" }
            }
            // replace rather than push, so back from the result screen skips this detail screen.
            navigator.replace(
                GroupBuyPaymentResultScreen(
                    orderId,
                    status,
                    message,
                    current?.dealTitle ?: "",
                    current?.payAmountCents ?: 0L,
                )
            )
        }

        GroupBuyRefreshOnReturn { screenModel.load() }
        // A silent refresh on return to foreground keeps the status current without showing the
        // full-page loader.
        OnAppEvent<AppEvent.AppForeground> { screenModel.refreshSilently() }

        LaunchedEffect(Unit) {
            // A failed request or an empty result both fall back to the single MOCK channel, so
            // payChannels is non-empty once channelsLoaded is true.
            runCatching { PaymentRepository().listAvailableChannels() }
                .onSuccess { payChannels = it.ifEmpty { listOf(PayChannel(PaymentChannels.MOCK, "模拟支付（开发）")) } }
                .onFailure { payChannels = listOf(PayChannel(PaymentChannels.MOCK, "模拟支付（开发）")) }
            // Set on both success and failure, so the auto-pay effect is never left waiting.
            channelsLoaded = true
        }

        // Keyed on status, channels and the loaded flag so it re-runs once the order arrives or
        // its status changes. autoPayHandled makes the sheet open at most once per screen
        // instance.
        LaunchedEffect(autoPay, order?.status, payChannels, channelsLoaded) {
            // Waits for channelsLoaded so the channel check below never sees the initial empty
            // list before the request finishes.
            if (!autoPay || autoPayHandled || !channelsLoaded) return@LaunchedEffect
            val currentOrder = order ?: return@LaunchedEffect
            // The payment flow opens automatically only once, and only for orders in status 10
            if (currentOrder.status != 10) return@LaunchedEffect
            // Set before the branch so a teen-mode block or the toast also counts as handled and
            // does not re-fire on the next status change.
            autoPayHandled = true
            if (TeenModeGuard.isBlocked()) {
                showTeenGuard = true
            } else if (payChannels.isNotEmpty()) {
                showPaymentSheet = true
            } else {
                AppToast.show("当前暂无可用在线支付方式，可使用余额支付")
            }
        }

        Box(Modifier.fillMaxSize().background(GroupBuyColors.pageBg)) {
            Column(Modifier.fillMaxSize()) {
                GroupBuyTopBar("订单详情", { navigator.pop() })
                when {
                    // The full-page loading and error views show only while no order is held. A
                    // later reload keeps the last order on screen.
                    loading && order == null -> GroupBuyLoading(Modifier.weight(1f))
                    error.isNotBlank() && order == null -> GroupBuyEmptyView(error, Modifier.weight(1f), icon = Iconsax.Outline.ReceiptItem, actionText = "重新加载") { screenModel.load() }
                    order != null -> {
                        // order is a delegated property, so it cannot be smart-cast after the null
                        // check above.
                        val current = order!!
                        // Only the first usable voucher is passed to the bottom bar.
                        val usableVoucher = current.vouchers.firstOrNull { groupBuyVoucherUsable(it.status) }
                        // First voucher in status 30 that has not been reviewed yet
                        val reviewVoucher = current.vouchers.firstOrNull { it.status == 30 && !it.reviewed }
                        LazyColumn(
                            modifier = Modifier.weight(1f),
                            contentPadding = PaddingValues(10.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            item { OrderStatusCard(current) }
                            item { OrderDealCard(current) }
                            if (current.vouchers.isNotEmpty()) item { OrderVoucherSection(current, onShowQr = { voucher -> navigator.push(GroupBuyVoucherQrScreen(voucher.id)) }, onReview = { voucher -> navigator.push(GroupBuyReviewPublishScreen(voucher.id, current.dealTitle, current.dealCover)) }) }
                            item { OrderAmountSection(current) }
                            item { OrderInfoSection(current, onContact = { openGroupBuyMerchantService(navigator, scope, source = "order", sourceId = current.id) }) }
                            item { Spacer(Modifier.height(10.dp)) }
                        }
                        OrderDetailBottomBar(
                            current,
                            paying,
                            canceling,
                            usableVoucher,
                            reviewVoucher,
                            { showCancelDialog = true },
                            {
                                // The balance path opens the password sheet directly and skips the
                                // channel sheet.
                                if (TeenModeGuard.isBlocked()) {
                                    showTeenGuard = true
                                } else {
                                    showPaymentPassword = true
                                }
                            },
                            {
                                if (TeenModeGuard.isBlocked()) {
                                    showTeenGuard = true
                                } else {
                                    showPaymentSheet = true
                                }
                            },
                            { navigator.push(GroupBuyRefundApplyScreen(current.id)) },
                            { voucher -> navigator.push(GroupBuyVoucherQrScreen(voucher.id)) },
                            { voucher -> navigator.push(GroupBuyReviewPublishScreen(voucher.id, current.dealTitle, current.dealCover)) },
                            { navigator.push(GroupBuyVoucherListScreen()) },
                        )
                    }
                    else -> GroupBuyLoading(Modifier.weight(1f))
                }
            }

            if (showPaymentSheet) {
                PaymentChannelSheet(
                    payChannels,
                    null,
                    { key ->
                        showPaymentSheet = false
                        // Re-checked on selection because teen mode may have turned on while the
                        // sheet was open.
                        if (TeenModeGuard.isBlocked()) {
                            showTeenGuard = true
                        } else {
                            // The chosen key is matched against the current list. An unknown key
                            // shows a toast instead of paying.
                            val channel = payChannels.firstOrNull { it.key == key }
                            if (channel == null) {
                                AppToast.show("支付方式不可用，请重试")
                            } else {
                                // The launch uses the composition scope, so the pay call is
                                // cancelled if this screen leaves composition first.
                                scope.launch { handlePayResult(screenModel.payWithChannel(channel)) }
                            }
                        }
                    },
                    { showPaymentSheet = false },
                    true,
                    {
                        // This callback switches from the channel sheet to balance payment through
                        // the password sheet.
                        if (TeenModeGuard.isBlocked()) {
                            showTeenGuard = true
                        } else {
                            showPaymentPassword = true
                        }
                    },
                )
            }

            if (showPaymentPassword) {
                PaymentPasswordSheet(
                    onDismiss = { showPaymentPassword = false },
                    onConfirm = { password ->
                        showPaymentPassword = false
                        if (TeenModeGuard.isBlocked()) {
                            showTeenGuard = true
                        } else {
                            scope.launch { handlePayResult(screenModel.payWithBalance(password)) }
                        }
                    },
                    infoContent = {
                        Text(
                            text = "支付 ${groupBuyPrice(order?.payAmountCents ?: 0L)}",
                            fontSize = 15.sp,
                            color = GroupBuyColors.titleText,
                            fontWeight = FontWeight.Medium,
                        )
                    },
                )
            }

            if (showCancelDialog) {
                IosConfirmDialog(
                    title = "取消订单",
                    description = "取消后订单将关闭，已选优惠会退回。确定取消吗？",
                    confirmText = "取消订单",
                    cancelText = "再想想",
                    onConfirm = {
                        showCancelDialog = false
                        scope.launch { screenModel.cancel() }
                    },
                    onDismiss = { showCancelDialog = false },
                )
            }

            if (showTeenGuard) {
                TeenModeBlockDialog(
                    onDismiss = { showTeenGuard = false },
                    actionText = "购买团购套餐",
                )
            }
        }
    }
}
