/*
 * Shows the detail page of one shop order: a screen model keyed by the order id loads the order
 * and payment state, and the composables below render the status, per-merchant sub-orders,
 * amounts, order info and a pay/cancel bottom bar. The screen keeps local flags and nullable
 * sub-order holders that decide which sheet or confirm dialog is open, and each confirm callback
 * launches a suspend helper on the screen's coroutine scope. Paying goes from the bottom bar
 * through a teen-mode check to the channel sheet; balance then opens the password sheet, and other
 * channels call the model directly, with handleAttempt turning the result into a toast. While the
 * order is pending, this screen is on top and a payment is in progress, an effect polls a silent
 * refresh every 2 seconds for at most 20 rounds.
 */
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
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.telravo.app.api.model.ShopOrder
import com.telravo.app.api.model.ShopOrderItem
import com.telravo.app.core.util.PlatformClipboard
import com.telravo.app.features.shop.components.clickableNoRipple

/**
 * Voyager screen for a single order; orderId is the only constructor input and feeds the model
 * tag, the polling effect key and no other state.
 */
class ShopOrderDetailScreen(
    private val orderId: Long,
) : Screen {

    @Composable
    override fun Content() {
        // The tag includes orderId, so two detail screens for different orders get separate model
        // instances instead of sharing one.
        val model = rememberScreenModel(tag = "shop_order:$orderId") {
            ShopOrderDetailScreenModel(orderId)
        }
        // Each of these four values re-reads the model's state on change and recomposes the page;
        // order stays null until the first load succeeds.
        val order by model.order.collectAsState()
        val loading by model.isLoading.collectAsState()
        val loadError by model.errorMessage.collectAsState()
        val paying by model.paying.collectAsState()
        val navigator = LocalNavigator.currentOrThrow
        val scope = rememberCoroutineScope()
        // 本页是否处于最上层
        val onTop = localIsTopScreen.current
        // Plain remember, not rememberSaveable, so every open sheet and dialog closes if the
        // composition is recreated.
        var showPayChannel by remember { mutableStateOf(false) }
        var showPaymentPassword by remember { mutableStateOf(false) }
        var showCancelDialog by remember { mutableStateOf(false) }
        // A non-null value both opens the receipt dialog and carries the sub-order it acts on;
        // setting it back to null closes it.
        var confirmReceiptOrder by remember { mutableStateOf<ShopSubOrder?>(null) }
        // Same pattern as confirmReceiptOrder, for the overdue-shipping refund dialog.
        var shipDelayOrder by remember { mutableStateOf<ShopSubOrder?>(null) }
        var teenBlock by remember { mutableStateOf(false) }

        // 后台启用的支付渠道，决定付款弹窗展示哪些方式
        val channelsConfig = remember { mutableStateOf(PaymentChannelsConfig()) }
        val payChannels by channelsConfig
        // Runs once when the screen enters composition; the MutableState itself is passed so the
        // loader can replace the config, which recomposes and rebuilds payMethods.
        LaunchedEffect(Unit) { loadPaymentChannels(channelsConfig) }
        // Rebuilt on every recomposition as value-to-label pairs with balance always first; if the
        // enabled channels yield one entry with payMethod "x" and label "Y", the list is
        // [("balance", "余额支付"), ("x", "Y支付")].
        val payMethods = buildList {
            add("balance" to "余额支付")
            enabledPayChannels(payChannels).forEach { add(it.payMethod to "${it.label}支付") }
        }

        // 待支付且本页在最上层时，支付进行中静默刷新订单状态
        val isPending = onTop && order?.status == "pending"
        // rememberUpdatedState lets the running poll loop see the latest paying value before
        // every poll.
        val currentPaying by rememberUpdatedState(paying)
        // Keyed on isPending, paying and orderId, so the loop starts when a payment begins, and
        // leaving the pending state or losing the top position cancels it. The cap of 20 polls at
        // 2000 ms stops it after about 40 seconds even if paying never clears.
        LaunchedEffect(isPending, paying, orderId) {
            // isPending is the value captured at launch; because it is also a key, a change
            // restarts the effect and this check sees the new value.
            if (!isPending) return@LaunchedEffect
            var guard = 0
            // isPending cannot change inside one run, so the loop ends on currentPaying turning
            // false, the guard reaching 20, or cancellation when a key changes.
            while (isPending && currentPaying && guard < 20) {
                // The wait comes first, so the first refresh happens 2 seconds after the effect
                // starts, not immediately.
                delay(2000L)
                guard++
                model.silentRefresh()
            }
        }

        // 返回本页时静默刷新
        ShopRefreshOnReturn { model.silentRefresh() }

        Box(Modifier.fillMaxSize().background(ShopColors.pageBg)) {
            Column(Modifier.fillMaxSize()) {
                ShopTopBar("订单详情", { navigator.pop() })

                // Copied to a local val so the null checks below smart-cast it; the delegated
                // order property cannot be smart-cast.
                val current = order
                // The spinner only appears while nothing has loaded yet; once an order exists,
                // later refreshes keep showing it instead of swapping back to the spinner.
                if (current == null && loading) {
                    ShopLoading(Modifier.weight(1f))
                } else if (current == null) {
                    ShopEmptyState(
                        text = loadError.ifBlank { "订单加载失败" },
                        modifier = Modifier.weight(1f),
                        icon = Iconsax.Outline.receiptItem,
                        actionText = "重新加载",
                        onAction = { model.retry() },
                    )
                } else {
                    // weight(1f) lets the scrolling content take all height left under the top
                    // bar, which keeps the bottom bar pinned below it.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .verticalScroll(rememberScrollState())
                            .padding(horizontal = 10.dp, vertical = 10.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // When the pending countdown runs out, a full refresh is requested so the
                        // card reflects the server's new status.
                        ShopOrderStatusCard(
                            order = current,
                            onExpire = { model.refresh() },
                        )
                        // One card per merchant split; the callbacks capture that subOrder, and
                        // confirm and overdue-cancel only store it to open a dialog rather than
                        // acting at once.
                        current.subOrders.forEach { subOrder ->
                            ShopOrderSubCard(
                                sub = subOrder,
                                onConfirm = { confirmReceiptOrder = subOrder },
                                onAfterSale = {
                                    navigator.push(ShopAfterSaleApplyScreen(subOrder.id, current.id))
                                },
                                onLogistics = {
                                    navigator.push(ShopLogisticsScreen(subOrder.id))
                                },
                                onComment = { item ->
                                    navigator.push(ShopCommentPublishScreen(item.id, item.goodsTitle, item.goodsCover))
                                },
                                onContactMerchant = { openMerchantService(navigator, scope = scope, refType = "order", refId = current.id) },
                                onCancelOverdue = { shipDelayOrder = subOrder },
                            )
                        }
                        ShopOrderAmountCard(current)
                        ShopOrderInfoCard(current)
                        Spacer(Modifier.height(6.dp))
                    }

                    // The bottom bar is left out entirely when neither paying nor cancelling is
                    // allowed.
                    if (current.canPay || current.canCancel) {
                        ShopOrderDetailBottomBar(
                            canPay = current.canPay,
                            canCancel = current.canCancel,
                            paying = paying,
                            onPay = {
                                if (TeenModeGuard.isBlocked()) {
                                    // Tapping pay under teen mode shows the block dialog and
                                    // returns from the onPay lambda, so the channel sheet never
                                    // opens.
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

            // Picking an option calls dismiss() first, closing the sheet before payOrder decides
            // between the password sheet and a direct payment.
            if (showPayChannel) {
                AppBottomSheet("选择支付方式", onDismiss = { showPayChannel = false }) { dismiss ->
                    payMethods.forEachIndexed { index, (value, label) ->
                        if (index > 0) Spacer(Modifier.height(10.dp))
                        // No option is preselected; each row acts immediately on tap.
                        BottomSheetOption(label, selected = false, onClick = {
                            dismiss()
                            payOrder(scope, { teenBlock = it }, { showPaymentPassword = it }, model = model, value = value)
                        })
                    }
                }
            }

            // Reached only after picking balance; the teen-mode guard is checked again on
            // verification, so a block active at that moment stops the balance payment.
            if (showPaymentPassword) {
                PaymentPasswordSheet(
                    onDismiss = { showPaymentPassword = false },
                    onVerified = { payPassword ->
                        showPaymentPassword = false
                        if (TeenModeGuard.isBlocked()) {
                            teenBlock = true
                        } else scope.launch {
                            // Launched on the screen's scope, so leaving the screen cancels the
                            // payment coroutine.
                            payWithBalance(model, payPassword)
                        }
                    },
                )
            }

            // The flag is cleared before launching the cancel, so the dialog closes immediately
            // and a second tap cannot start another cancel.
            if (showCancelDialog) {
                IosConfirmDialog(
                    title = "取消订单",
                    message = "取消后订单不可恢复，占用的库存会退回。",
                    confirmText = "确认取消",
                    confirmColor = ShopColors.accent,
                    onConfirm = {
                        showCancelDialog = false
                        scope.launch {
                            cancelOrderAndNotify(model)
                        }
                    },
                    onDismiss = { showCancelDialog = false },
                )
            }

            // 商家超时未发货 → 买家确认后申请平台全额退款
            shipDelayOrder?.let { pending ->
                val shopName = pending.merchantName.ifBlank { "该店铺" }
                // The text falls back to a generic shop name when merchantName is blank and shows
                // the sub-order's shipDeadlineDays value.
                IosConfirmDialog(
                    title = "商家超时未发货",
                    message = "「$shopName」已超过 ${pending.shipDeadlineDays} 天未发货。确认后平台将全额退款，款项按原路退回，无需商家同意。",
                    confirmText = "申请退款",
                    confirmColor = ShopColors.accent,
                    onConfirm = {
                        shipDelayOrder = null
                        scope.launch { cancelOverdueAndNotify(model, pending) }
                    },
                    onDismiss = { shipDelayOrder = null },
                )
            }

            // 买家二次确认收货，防止误触
            confirmReceiptOrder?.let { pending ->
                val shopName = pending.merchantName.ifBlank { "该店铺" }
                // Clearing confirmReceiptOrder before launching closes the dialog first; the
                // captured pending value still identifies which sub-order to confirm.
                IosConfirmDialog(
                    title = "确认收货",
                    message = "请确认已收到「$shopName」的商品。确认后货款将结算给商家，无法撤销。",
                    confirmText = "确认收货",
                    onConfirm = {
                        confirmReceiptOrder = null
                        scope.launch { confirmSubOrderAndNotify(model, pending) }
                    },
                    onDismiss = { confirmReceiptOrder = null },
                )
            }

            // Shared by the bottom bar, payOrder and the password sheet, which all raise teenBlock
            // when the guard blocks.
            if (teenBlock) {
                TeenModeBlockDialog(onDismiss = { teenBlock = false }, action = "购买商品")
            }
        }
    }

    /**
     * Non-composable helpers used by the screen's callbacks; they touch screen state only through
     * the lambdas passed in.
     */
    companion object {
        // 支付结果统一提示
        internal fun handleAttempt(attempt: ShopPayAttempt) {
            // Used as a statement, so any state without a branch simply shows nothing.
            when (attempt.state) {
                ShopPayState.PAID -> AppToast.show("支付成功")
                ShopPayState.LAUNCHED -> AppToast.show("支付结果以服务端为准，正在为您确认")
                ShopPayState.TIMEOUT -> AppToast.show("支付超时，请稍后在订单里确认")
                // A failure shows its message only when it is non-blank and differs from the
                // generic "支付失败"; for example, a blank message or exactly "支付失败" produces no toast
                // at all.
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
            // Checked again here because this runs from the sheet tap, after the bottom bar's own
            // check.
            if (TeenModeGuard.isBlocked()) {
                onTeenBlock(true); return
            }
            // Balance does not pay here; it only opens the password sheet, and the actual payment
            // starts from that sheet's onVerified callback.
            if (value == "balance") {
                onShowPassword(true); return
            }
            // Every other channel value goes straight to the model, and the returned attempt is
            // reported through handleAttempt.
            scope.launch { handleAttempt(model.pay(value)) }
        }

    }
}

/** 订单状态卡：状态文字 + 待支付倒计时（过期回调 onExpire）+ 取消原因 */
@Composable
fun ShopOrderStatusCard(
    order: ShopOrder,
    onExpire: () -> Unit,
) {
    // Shows the status line, a countdown only for pending orders with an expiry time, and a cancel
    // reason only for cancelled orders.
    ShopTradeCard {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The displayed status is derived from both the order's statusText and its sub-orders,
            // and is highlighted with the accent color while pending.
            Text(
                text = shopOrderStatusText(order.statusText, order.subOrders),
                color = if (order.isPending) ShopColors.accent else ShopColors.titleText,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.weight(1f))
            // The split hint appears only when the order spans two or more merchants.
            if (order.merchantCount > 1) {
                Text(
                    text = "已拆给 ${order.merchantCount} 个商家",
                    color = ShopColors.hintText,
                    fontSize = 12.sp,
                )
            }
        }
        // Both conditions are needed: a pending order with a null expireAt shows no countdown.
        if (order.isPending && order.expireAt != null) {
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                ShopTradeCountdown(
                    expireAt = order.expireAt,
                    onExpire = onExpire,
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    text = "后订单自动关闭",
                    color = ShopColors.hintText,
                    fontSize = 12.sp,
                )
            }
        }
        if (order.status == "cancelled") {
            Spacer(Modifier.height(8.dp))
            Text(
                text = "取消原因：${order.cancelReason.takeIf { !it.isNullOrBlank() } ?: "未填写"}",
                color = ShopColors.hintText,
                fontSize = 12.sp,
            )
        }
    }
}

/**
 * 子订单卡（按商家拆分）：
 * 店铺头 + 状态 + 商品行 + 物流/收货信息 + 按 [ShopSubOrder] 状态显示的按钮集。
 */
@Composable
fun ShopOrderSubCard(
    sub: ShopSubOrder,
    onConfirm: () -> Unit,
    onAfterSale: () -> Unit,
    onLogistics: () -> Unit,
    onComment: (ShopOrderItem) -> Unit,
    onContactMerchant: () -> Unit,
    onCancelOverdue: () -> Unit,
) {
    // Every card has a shop header, optional deadline, item rows, optional shipping and receiver
    // blocks, and a button row whose entries depend on the sub-order's flags.
    ShopTradeCard {
        // 店铺头
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Null or blank merchantName falls back to "店铺"; one line with ellipsis, so a long
            // name cannot push the status text off the row.
            Text(
                text = sub.merchantName?.takeIf { it.isNotBlank() } ?: "店铺",
                modifier = Modifier.weight(1f),
                color = ShopColors.titleText,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
            )
            Text(
                text = shopSubOrderStatusText(sub.statusText, sub.afterSaleStatus),
                color = ShopColors.subText,
                fontSize = 12.sp,
            )
        }
        Spacer(Modifier.height(4.dp))
        // 发货时限提示
        if (sub.hasShipDeadline) {
            // Shown only when the sub-order has a shipping deadline; an overdue sub-order switches
            // to the accent color and medium weight.
            Text(
                text = if (sub.shipOverdue) "商家已超时未发货"
                else "商家将在 ${sub.shipDeadlineDays} 天内发货",
                color = if (sub.shipOverdue) ShopColors.accent else ShopColors.subText,
                fontSize = 12.sp,
                fontWeight = if (sub.shipOverdue) FontWeight.Medium else FontWeight.Normal,
            )
            Spacer(Modifier.height(4.dp))
        }

        // 商品行
        sub.items.forEach { item ->
            ShopTradeItemRow(item = item)
            // 商品有卡密时显示卡密区
            if (item.cards.isNotEmpty()) {
                Spacer(Modifier.height(4.dp))
                // Card secrets are rendered directly under the item they belong to.
                ShopCardSecrets(item.cards)
            }
            if (item.canComment) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 6.dp),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top,
                ) {
                    // remember keyed on onComment and item keeps the same click lambda across
                    // recompositions until either changes.
                    ShopTradeButton(text = "评价", onClick = remember(onComment, item) { { onComment(item) } })
                }
            }
        }

        // 物流摘要
        if (sub.hasExpress) {
            Spacer(Modifier.height(6.dp))
            ShopTradeCardDivider()
            Spacer(Modifier.height(6.dp))
            // A null or blank courier name shows a dash, while a missing tracking number or ship
            // time hides its row entirely.
            ShopTradeInfoLine("物流公司", sub.expressCompany?.takeIf { it.isNotBlank() } ?: "—")
            if (!sub.expressNo.isNullOrBlank()) {
                ShopTradeCopyLine(label = "物流单号", value = sub.expressNo)
            }
            if (!sub.shipTime.isNullOrBlank()) {
                ShopTradeInfoLine(label = "发货时间", value = shopFormatDateTime(sub.shipTime))
            }
        }
        // 收货信息
        if (!sub.receiverName.isNullOrBlank()) {
            Spacer(Modifier.height(6.dp))
            ShopTradeCardDivider()
            Spacer(Modifier.height(6.dp))
            // Blank parts are dropped before joining with two spaces; name "A" with an empty phone
            // gives "A", with phone "1" it gives "A  1".
            ShopTradeInfoLine(
                "收货人",
                listOf(sub.receiverName, sub.receiverPhone)
                    .filter { it.isNotBlank() }
                    .joinToString("  "),
            )
            if (!sub.receiverRegionText.isNullOrBlank()) {
                ShopTradeInfoLine("收货地址", sub.receiverRegionText)
            }
        }

        // 动作按钮
        FlowRow(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            ShopTradeButton(text = "联系客服", onClick = onContactMerchant)
            if (sub.canCancelOverdue) {
                ShopTradeButton(text = "商家超时未发货，申请退款", onClick = onCancelOverdue)
            }
            if (sub.hasExpress) ShopTradeButton(text = "查看物流进度", onClick = onLogistics)
            if (sub.canAfterSale) ShopTradeButton(text = "申请退款", onClick = onAfterSale)
            if (sub.canConfirm) ShopTradeButton(text = "确认收货", onClick = onConfirm, filled = true)
        }
    }
}

/**
 * 卡密区：
 * 标题自带提示语「（请妥善保存）」+ 多张可单独点击复制的卡密行。
 */
@Composable
private fun ShopCardSecrets(cards: List<String>) {
    // Lists each secret as its own tappable line; an empty list still renders the title and the
    // hint.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(ShopColors.tagBg, RoundedCornerShape(8.dp))
            .padding(horizontal = 10.dp, vertical = 8.dp),
    ) {
        Text(
            text = "卡密信息（请妥善保存）",
            color = ShopColors.accent,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
        )
        Spacer(Modifier.height(4.dp))
        cards.forEach { card ->
            Text(
                text = card,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickableNoRipple(remember(card) { {
                        PlatformClipboard.copy(card)
                        AppToast.show("卡密已复制")
                    } })
                    .padding(vertical = 4.dp),
                color = ShopColors.titleText,
                fontSize = 13.sp,
            )
        }
        Spacer(Modifier.height(2.dp))
        Text("点击卡密即可复制", color = ShopColors.hintText, fontSize = 11.sp)
    }
}

/** 卡内分隔线 */
@Composable
private fun ShopTradeCardDivider() {
    // Half-dp line used between the sub-card's item, shipping and receiver sections.
    Box(Modifier.fillMaxWidth().height(0.5.dp).background(ShopColors.divider))
}

/** 金额卡：商品合计 / 运费 / 实付。 */
@Composable
fun ShopOrderAmountCard(order: ShopOrder) {
    ShopTradeCard {
        // Amounts arrive in cents and are formatted by shopYuan.
        ShopTradeInfoLine("商品合计", "¥" + shopYuan(order.goodsAmountCents))
        ShopTradeInfoLine(
            "运费",
            if (order.freightCents <= 0L) "¥0.00" else "¥" + shopYuan(order.freightCents),
        )
        Spacer(Modifier.height(4.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Spacer(Modifier.weight(1f))
            Text("实付 ", color = ShopColors.subText, fontSize = 13.sp)
            Text(
                "¥" + shopYuan(order.amountCents),
                color = ShopColors.accent,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/** 订单信息卡：订单号/时间/支付方式/留言。 */
@Composable
fun ShopOrderInfoCard(order: ShopOrder) {
    ShopTradeCard {
        // The order number line offers copying, unlike the plain info lines.
        ShopTradeCopyLine(label = "订单号", value = order.orderNo)
        ShopTradeInfoLine("下单时间", shopFormatDateTime(order.createTime))
        // The payment-method row is hidden when shopPayTypeText gives null or blank, such as for
        // an unpaid order without a pay type.
        val payText = shopPayTypeText(order.payType)
        if (!payText.isNullOrBlank()) ShopTradeInfoLine("支付方式", payText)
        if (!order.userRemark.isNullOrBlank()) ShopTradeInfoLine("买家留言", order.userRemark)
        if (!order.paidAt.isNullOrBlank()) {
            ShopTradeInfoLine("付款时间", shopFormatDateTime(order.paidAt))
        }
    }
}

/**
 * 详情页底栏：「取消订单」/「去支付」。
 * 支付中时「去支付」点击无效。
 */
@Composable
fun ShopOrderDetailBottomBar(
    canPay: Boolean,
    canCancel: Boolean,
    paying: Boolean,
    onPay: () -> Unit,
    onCancel: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(ShopColors.cardBg),
    ) {
        Box(Modifier.fillMaxWidth().height(0.5.dp).background(ShopColors.divider))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 14.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (canCancel) {
                ShopTradeButton(text = "取消订单", onClick = onCancel)
            }
            if (canPay) {
                // While paying, the label changes and the click is ignored, so a second tap cannot
                // start another payment; the lambda is rebuilt when paying or onPay changes.
                ShopTradeButton(
                    text = if (paying) "支付中…" else "去支付",
                    onClick = remember(paying, onPay) { { if (!paying) onPay() } },
                    filled = true,
                )
            }
        }
    }
}
