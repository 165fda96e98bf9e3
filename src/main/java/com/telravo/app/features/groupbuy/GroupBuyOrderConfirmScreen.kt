package com.telravo.app.features.groupbuy

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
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

import com.telravo.app.core.payment.PaymentChannelSheet
import com.telravo.app.core.teen.TeenModeBlockDialog
import com.telravo.app.core.teen.TeenModeGuard
import com.telravo.app.core.ui.AppToast
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.GroupBuyEmptyView
import com.telravo.app.features.groupbuy.components.GroupBuyLoading
import com.telravo.app.features.groupbuy.components.GroupBuyTopBar
import com.telravo.app.features.profile.mine.PayChannel
import com.telravo.app.features.profile.settings.PaymentPasswordSheet

import kotlinx.coroutines.launch

class GroupBuyOrderConfirmScreen(
    private val dealId: String,
    private val skuId: String = "",
    private val storeId: String = "",
    private val source: String = "unknown",
    private val videoId: String = "",
) : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        val scope = rememberCoroutineScope()
        // The tag keys the model on deal, SKU and store only, so screens that differ just in
        // source or videoId share one model and its selections.
        val model = rememberScreenModel(tag = "groupbuy_confirm:$dealId:$skuId:$storeId") {
            GroupBuyOrderConfirmScreenModel(dealId, skuId, storeId)
        }
        val detail by model.detail.collectAsState()
        val stores by model.stores.collectAsState()
        val selectedSku by model.selectedSku.collectAsState()
        val selectedStoreId by model.selectedStoreId.collectAsState()
        val quantity by model.quantity.collectAsState()
        val preview by model.preview.collectAsState()
        val previewLoading by model.previewLoading.collectAsState()
        val previewError by model.previewError.collectAsState()
        val platformCouponId by model.platformCouponId.collectAsState()
        val merchantCouponId by model.merchantCouponId.collectAsState()
        val createdOrder by model.createdOrder.collectAsState()
        val creating by model.creating.collectAsState()
        val paying by model.paying.collectAsState()
        val paid by model.paid.collectAsState()
        val isLoading by model.isLoading.collectAsState()
        val errorMessage by model.errorMessage.collectAsState()
        var payChannels by remember { mutableStateOf<List<PayChannel>>(emptyList()) }
        var showPayChannels by remember { mutableStateOf(false) }
        var showPaymentPassword by remember { mutableStateOf(false) }
        var payPending by remember { mutableStateOf(false) }
        var showTeenBlock by remember { mutableStateOf(false) }

        // Opens the payment result screen for a created order; otherwise only shows a toast.
        fun handlePayResult(attempt: GroupBuyPayAttempt) {
            // Reading the delegated state here gets its value when the payment returns, not when
            // this function was built. An order created during the same session is therefore seen.
            val order = createdOrder
            if (order != null && order.orderId.isNotBlank()) {
                // paid is checked before uncertain, so an attempt flagged as both still counts as
                // a success.
                val status = when {
                    attempt.paid -> GroupBuyPaymentResultStatus.SUCCESS
                    attempt.uncertain -> GroupBuyPaymentResultStatus.CONFIRMING
                    else -> GroupBuyPaymentResultStatus.FAILURE
                }
                val message = when {
                    attempt.paid -> ""
                    attempt.uncertain -> attempt.message.ifBlank { "支付结果暂未确认，请稍后刷新" }
                    else -> attempt.message.ifBlank { "支付未完成，可重新发起支付" }
                }
                // Replace rather than push, so going back from the result screen cannot land on
                // this confirm screen with an order already paid or in flight.
                navigator.replace(
                    GroupBuyPaymentResultScreen(
                        order.orderId,
                        status,
                        message,
                        detail?.deal?.title.orEmpty(),
                        order.payAmountCents,
                    )
                )
                // An order with a blank orderId falls through to the toast below, because the
                // result screen needs an id to look the order up.
                return
            }
            AppToast.showLong(attempt.message.ifBlank { "订单创建异常，请到订单列表查看" })
        }

        // Runs once while this screen stays composed. Until it finishes, payChannels is empty and
        // the channel sheet has nothing to offer.
        LaunchedEffect(Unit) {
            payChannels = loadPayChannels()
        }

        val backClick: () -> Unit = remember(navigator) {
            { navigator.pop() }
        }

        Box(modifier = Modifier.fillMaxSize().background(GroupBuyColors.pageBg)) {
            Column(modifier = Modifier.fillMaxSize()) {
                GroupBuyTopBar(title = "确认订单", onBack = backClick)
                // The full-page loading and error views apply only before any detail has arrived.
                // Once detail exists, reloads keep the list visible and errors show inline further
                // down.
                if (isLoading && detail == null) {
                    GroupBuyLoading(modifier = Modifier.weight(1f))
                } else if (errorMessage.isNotBlank() && detail == null) {
                    GroupBuyEmptyView(
                        message = errorMessage,
                        modifier = Modifier.weight(1f),
                        actionText = "重新加载",
                        onAction = model::reload,
                    )
                } else {
                    val currentDetail = detail
                    // Covers the gap where loading has stopped with no error but detail is still
                    // null.
                    if (currentDetail == null) {
                        GroupBuyLoading(modifier = Modifier.weight(1f))
                    } else {
                        LazyColumn(
                            modifier = Modifier.weight(1f),
                            contentPadding = PaddingValues(10.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            item {
                                ConfirmDealCard(detail = currentDetail, selectedSku = selectedSku, quantity = quantity)
                            }
                            if (currentDetail.skus.isNotEmpty()) {
                                item {
                                    SkuSection(
                                        skus = currentDetail.skus,
                                        selectedSkuId = selectedSku?.id.orEmpty(),
                                        onSelect = model::selectSku,
                                    )
                                }
                            }
                            if (stores.isNotEmpty()) {
                                item {
                                    StoreSection(
                                        stores = stores,
                                        selectedStoreId = selectedStoreId,
                                        onSelect = model::selectStore,
                                    )
                                }
                            }
                            item {
                                QuantitySection(
                                    quantity = quantity,
                                    maxQuantity = model.maxQuantity,
                                    onMinus = model::decrease,
                                    onPlus = model::increase,
                                )
                            }
                            // Coupons come from the price preview, not the deal detail. The
                            // section disappears while no preview is loaded.
                            val coupons = preview?.availableCoupons.orEmpty()
                            if (coupons.isNotEmpty()) {
                                item {
                                    CouponSection(
                                        coupons = coupons,
                                        platformCouponId = platformCouponId,
                                        merchantCouponId = merchantCouponId,
                                        onSelect = model::selectCoupon,
                                    )
                                }
                            }
                            item {
                                PriceSection(preview = preview, loading = previewLoading, error = previewError)
                            }
                            // Delegated properties cannot be smart-cast, hence the non-null
                            // assertions after this check.
                            if (createdOrder != null) {
                                item {
                                    CreatedOrderSection(
                                        orderNo = createdOrder!!.orderNo,
                                        payAmountCents = createdOrder!!.payAmountCents,
                                        expireTime = createdOrder!!.expireTime,
                                        paid = paid,
                                    )
                                }
                            }
                            if (errorMessage.isNotBlank()) {
                                item {
                                    Text(
                                        text = errorMessage,
                                        color = GroupBuyColors.accent,
                                        fontSize = 12.sp,
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .background(GroupBuyColors.accentSoft, RoundedCornerShape(8.dp))
                                            .padding(10.dp),
                                    )
                                }
                            }
                            item {
                                Spacer(modifier = Modifier.height(12.dp))
                            }
                        }
                        // payPending is set before the first suspension and cleared in finally,
                        // even if createOrder throws or is cancelled. A second tap that launches
                        // while the first is running sees it set and does nothing, so only one
                        // create call is in flight from this button.
                        val createClick: () -> Unit = remember(this@GroupBuyOrderConfirmScreen, scope, model) {
                            {
                                // The teen-mode check is repeated at every entry point and again
                                // when a sheet choice is confirmed. The mode may switch on while a
                                // sheet is open.
                                if (TeenModeGuard.isBlocked()) {
                                    showTeenBlock = true
                                } else {
                                    scope.launch {
                                        if (!payPending) {
                                            payPending = true
                                            try {
                                                model.createOrder(source = source, videoId = videoId)
                                            } finally {
                                                payPending = false
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Remembered without keys because the lambda only writes local state
                        // holders, which stay the same across recompositions.
                        val balancePayClick = remember {
                            {
                                if (TeenModeGuard.isBlocked()) {
                                    showTeenBlock = true
                                } else {
                                    showPaymentPassword = true
                                }
                            }
                        }
                        val payClick = remember {
                            {
                                if (TeenModeGuard.isBlocked()) {
                                    showTeenBlock = true
                                } else {
                                    showPayChannels = true
                                }
                            }
                        }
                        // WeChat and Alipay both open the same channel sheet, where the actual
                        // channel is picked by key.
                        ConfirmBottomBar(
                            preview = preview,
                            previewLoading = previewLoading,
                            createdOrder = createdOrder,
                            paid = paid,
                            creating = creating,
                            paying = paying,
                            onBack = { navigator.pop() },
                            onCreate = createClick,
                            onPayBalance = balancePayClick,
                            onPayWechat = payClick,
                            onMyVouchers = { navigator.push(GroupBuyVoucherListScreen()) },
                            onPayAlipay = payClick,
                        )
                    }
                }
            }

            if (showPayChannels) {
                PaymentChannelSheet(
                    channels = payChannels,
                    selectedKey = null,
                    onSelect = { channelKey: String ->
                        showPayChannels = false
                        if (TeenModeGuard.isBlocked()) {
                            showTeenBlock = true
                        } else {
                            // The key is matched against the channel list held by this screen. A
                            // key not in that list gives a toast and no payment.
                            val channel = payChannels.firstOrNull { it.key == channelKey }
                            if (channel == null) {
                                AppToast.show("支付方式不可用，请重试")
                            } else {
                                scope.launch {
                                    handlePayResult(model.payWithChannel(channel))
                                }
                            }
                        }
                    },
                    onDismiss = { showPayChannels = false },
                    allowBalance = true,
                    onBalancePay = {
                        if (TeenModeGuard.isBlocked()) {
                            showTeenBlock = true
                        } else {
                            showPaymentPassword = true
                        }
                    },
                )
            }
            if (showPaymentPassword) {
                // The title shows the created order's amount if there is one, else the preview
                // amount, else zero, so the sheet can open before the order exists.
                PaymentPasswordSheet(
                    onDismiss = { showPaymentPassword = false },
                    onConfirm = { password: String ->
                        showPaymentPassword = false
                        if (TeenModeGuard.isBlocked()) {
                            showTeenBlock = true
                        } else {
                            scope.launch {
                                handlePayResult(model.payWithBalance(password))
                            }
                        }
                    },
                    title = {
                        val payAmountCents = createdOrder?.payAmountCents ?: preview?.payAmountCents ?: 0L
                        Text(
                            text = "支付 ${groupBuyPrice(payAmountCents)}",
                            color = GroupBuyColors.titleText,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Medium,
                        )
                    },
                )
            }
            if (showTeenBlock) {
                TeenModeBlockDialog(onDismiss = { showTeenBlock = false }, action = "购买团购套餐")
            }
        }
    }
}
