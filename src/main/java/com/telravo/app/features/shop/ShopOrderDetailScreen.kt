package com.telravo.app.features.shop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.telravo.app.api.model.PaymentChannelsConfig
import com.telravo.app.api.model.ShopSubOrder
import com.telravo.app.core.payment.enabledPayChannels
import com.telravo.app.core.teen.TeenModeBlockDialog
import com.telravo.app.core.teen.TeenModeGuard
import com.telravo.app.core.ui.AppBottomSheet
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.ui.BottomSheetOption
import com.telravo.app.core.ui.IosConfirmDialog
import com.telravo.app.core.util.localIsTopScreen
import com.telravo.app.features.profile.settings.PaymentPasswordSheet
import com.telravo.app.features.shop.components.ShopColors
import com.telravo.app.features.shop.components.ShopEmptyState
import com.telravo.app.features.shop.components.ShopLoading
import com.telravo.app.features.shop.components.ShopTopBar
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.receiptItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ShopOrderDetailScreen(
    private val orderId: Long,
) : Screen {

    @Composable
    override fun Content() {
        // The tag includes orderId, so each order gets its own screen model instead of reusing
        // another order's state.
        val model = rememberScreenModel(tag = "shop_order:$orderId") {
            ShopOrderDetailScreenModel(orderId)
        }
        val order by model.order.collectAsState()
        val loading by model.isLoading.collectAsState()
        val loadError by model.errorMessage.collectAsState()
        val paying by model.paying.collectAsState()
        val navigator = LocalNavigator.currentOrThrow
        val scope = rememberCoroutineScope()
        // 本页是否处于最上层
        val onTop = localIsTopScreen.current
        var showPayChannel by remember { mutableStateOf(false) }
        var showPaymentPassword by remember { mutableStateOf(false) }
        var showCancelDialog by remember { mutableStateOf(false) }
        var confirmReceiptOrder by remember { mutableStateOf<ShopSubOrder?>(null) }
        var shipDelayOrder by remember { mutableStateOf<ShopSubOrder?>(null) }
        var teenBlock by remember { mutableStateOf(false) }

        // 后台启用的支付渠道，决定付款弹窗展示哪些方式
        var payChannels by remember { mutableStateOf(PaymentChannelsConfig()) }
        // Runs once when the screen enters composition. Until it finishes, the default
        // PaymentChannelsConfig decides which extra channels appear.
        LaunchedEffect(Unit) { payChannels = loadPayChannels() }
        // Balance is always listed first. Each enabled channel follows with "支付" appended to its
        // label.
        val payMethods = buildList {
            add("balance" to "余额支付")
            enabledPayChannels(payChannels).forEach { add(it.payMethod to "${it.label}支付") }
        }

        // 待支付且本页在最上层时，支付进行中静默刷新订单状态
        val isPending = onTop && order?.status == "pending"
        // rememberUpdatedState lets the running poll loop see the latest paying value without
        // restarting the effect each time paying changes.
        val currentPaying by rememberUpdatedState(paying)
        // Keyed on isPending and orderId, so leaving the pending state or losing the top position
        // cancels the loop. The cap of 20 polls at 2000 ms stops it after about 40 seconds even if
        // paying never clears.
        LaunchedEffect(isPending, orderId) {
            if (!isPending) return@LaunchedEffect
            var guard = 0
            // isPending is fixed for this run of the effect. Only currentPaying can end the loop
            // early, and it is read fresh before every poll.
            while (isPending && currentPaying && guard < 20) {
                delay(2000L)
                guard++
                model.silentRefresh()
            }
        }

        // 返回本页时静默刷新
        ShopRefreshOnReturn { model.silentRefresh() }

        // A Box is used so the sheets and dialogs below draw over the page content.
        Box(Modifier.fillMaxSize().background(ShopColors.pageBg)) {
            Column(Modifier.fillMaxSize()) {
                ShopTopBar("订单详情", { navigator.pop() })

                val current = order
                // The spinner shows only while no order has been loaded yet. Later refreshes keep
                // the existing order on screen.
                if (current == null && loading) {
                    ShopLoading(Modifier.weight(1f))
                } else if (current == null) {
                    ShopEmptyState(
                        text = loadError.ifBlank { "订单加载失败" },
                        modifier = Modifier.weight(1f),
                        icon = Iconsax.Outline.receiptItem,
                        buttonText = "重新加载",
                        onClick = { model.retry() },
                    )
                } else {
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .verticalScroll(rememberScrollState())
                            .padding(horizontal = 10.dp, vertical = 10.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        ShopOrderStatusCard(
                            order = current,
                            onRefresh = { model.refresh() },
                        )
                        current.subOrders.forEach { subOrder ->
                            ShopOrderSubCard(
                                order = subOrder,
                                onConfirmReceipt = { confirmReceiptOrder = subOrder },
                                onAfterSale = {
                                    navigator.push(ShopAfterSaleApplyScreen(subOrder.id, current.id))
                                },
                                onLogistics = {
                                    navigator.push(ShopLogisticsScreen(subOrder.id))
                                },
                                onComment = { item ->
                                    navigator.push(ShopCommentPublishScreen(item.id, item.goodsTitle, item.goodsCover))
                                },
                                onService = { openMerchantService(navigator, scope = scope, bizType = "order", bizId = current.id) },
                                onRequestSellerRefund = { shipDelayOrder = subOrder },
                            )
                        }
                        ShopOrderAmountCard(current)
                        ShopOrderInfoCard(current)
                        Spacer(Modifier.height(6.dp))
                    }

                    // The bottom bar appears only when the order allows paying or cancelling.
                    if (current.canPay || current.canCancel) {
                        ShopOrderDetailBottomBar(
                            canPay = current.canPay,
                            canCancel = current.canCancel,
                            paying = paying,
                            onPay = {
                                if (TeenModeGuard.isBlocked()) {
                                    teenBlock = true
                                    return@ShopOrderDetailBottomBar
                                }
                                showPayChannel = true
                            },
                            onCancel = { showCancelDialog = true },
                        )
                    }
                }
            }

            if (showPayChannel) {
                AppBottomSheet("选择支付方式", onDismiss = { showPayChannel = false }) { dismiss ->
                    payMethods.forEachIndexed { index, (value, label) ->
                        if (index > 0) Spacer(Modifier.height(10.dp))
                        BottomSheetOption(label, selected = false, onClick = {
                            dismiss()
                            payOrder(scope, { teenBlock = it }, { showPaymentPassword = it }, model = model, value = value)
                        })
                    }
                }
            }

            if (showPaymentPassword) {
                PaymentPasswordSheet(
                    onDismiss = { showPaymentPassword = false },
                    onConfirm = { payPassword ->
                        showPaymentPassword = false
                        if (TeenModeGuard.isBlocked()) {
                            teenBlock = true
                        } else scope.launch {
                            payWithPassword(
                                payPassword = payPassword,
                                model = model,
                                onResult = ::handleAttempt,
                            )
                        }
                    },
                )
            }

            if (showCancelDialog) {
                IosConfirmDialog(
                    title = "取消订单",
                    message = "取消后订单不可恢复，占用的库存会退回。",
                    confirmText = "确认取消",
                    confirmColor = ShopColors.accent,
                    onConfirm = {
                        showCancelDialog = false
                        scope.launch {
                            cancelOrder(model)
                        }
                    },
                    onDismiss = { showCancelDialog = false },
                )
            }

            // 商家超时未发货 → 买家确认后申请平台全额退款
            shipDelayOrder?.let { pending ->
                val shopName = pending.merchantName.ifBlank { "该店铺" }
                IosConfirmDialog(
                    title = "商家超时未发货",
                    message = "「$shopName」已超过 ${pending.shipDeadlineDays} 天未发货。确认后平台将全额退款，款项按原路退回，无需商家同意。",
                    confirmText = "申请退款",
                    confirmColor = ShopColors.accent,
                    onConfirm = {
                        shipDelayOrder = null
                        scope.launch { requestRefund(model, pending) }
                    },
                    onDismiss = { shipDelayOrder = null },
                )
            }

            // 买家二次确认收货，防止误触
            confirmReceiptOrder?.let { pending ->
                val shopName = pending.merchantName.ifBlank { "该店铺" }
                IosConfirmDialog(
                    title = "确认收货",
                    message = "请确认已收到「$shopName」的商品。确认后货款将结算给商家，无法撤销。",
                    confirmText = "确认收货",
                    onConfirm = {
                        confirmReceiptOrder = null
                        scope.launch { confirmReceipt(model, pending) }
                    },
                    onDismiss = { confirmReceiptOrder = null },
                )
            }

            if (teenBlock) {
                TeenModeBlockDialog(onDismiss = { teenBlock = false }, allowedApp = "购买商品")
            }
        }
    }

    companion object {
        // 支付结果统一提示
        private fun handleAttempt(attempt: ShopPayAttempt) {
            when (attempt.state) {
                ShopPayState.PAID -> AppToast.show("支付成功")
                ShopPayState.LAUNCHED -> AppToast.show("支付结果以服务端为准，正在为您确认")
                ShopPayState.TIMEOUT -> AppToast.show("支付超时，请稍后在订单里确认")
                ShopPayState.FAILED -> if (attempt.message.isNotBlank() && attempt.message != "支付失败") {
                    AppToast.show(attempt.message)
                }
            }
        }

        // 余额支付先弹支付密码，其它渠道直接发起支付
        private fun payOrder(
            scope: CoroutineScope,
            onTeenBlock: (Boolean) -> Unit,
            onShowPassword: (Boolean) -> Unit,
            model: ShopOrderDetailScreenModel,
            value: String,
        ) {
            if (TeenModeGuard.isBlocked()) {
                onTeenBlock(true); return
            }
            // Balance payment never calls pay here. It only opens the password sheet, and the
            // payment runs from that sheet's confirm.
            if (value == "balance") {
                onShowPassword(true); return
            }
            // Non-balance channels pay directly. Every result goes through the same toast mapping
            // as password payments.
            scope.launch { handleAttempt(model.pay(value)) }
        }

    }
}
