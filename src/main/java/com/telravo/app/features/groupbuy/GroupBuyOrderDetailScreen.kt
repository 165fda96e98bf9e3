/*
 * Shows one group-buy order, found by id, as a scrolling list of cards with a bottom bar whose
 * actions depend on the order's status, refund flag and vouchers. The screen model supplies the
 * order plus loading, error, paying and canceling flows, while the composable keeps local flags
 * for which sheet or dialog is open. Both payment paths, the channel sheet and the balance
 * password sheet, re-check the teen-mode guard, call the model's pay and hand the attempt to
 * handlePayResult, which replaces this screen with a result screen. Payment channels load once,
 * and autoPay waits for both the channels and a loaded order before opening the channel sheet a
 * single time.
 */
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
import com.telravo.app.features.profile.settings.PayIcons
import com.telravo.app.features.profile.settings.PaymentPasswordSheet
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ReceiptItem
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import coil3.compose.AsyncImage
import com.telravo.app.api.model.GroupBuyOrder
import com.telravo.app.api.model.GroupBuyVoucher
import com.telravo.app.features.groupbuy.components.GroupBuyCoverPlaceholder
import com.telravo.app.features.groupbuy.components.GroupBuyPriceText
import com.telravo.app.features.groupbuy.components.GroupBuyTag
import com.telravo.app.features.groupbuy.components.groupBuyClickable
import com.telravo.app.features.groupbuy.platform.GroupBuyDial
import io.github.rabehx.iconsax.outline.TickCircle

/**
 * Screen for one order; orderId keys the screen model and every pay, cancel and refund call, and
 * autoPay makes the screen open the payment flow by itself once the order has loaded in status 10.
 */
class GroupBuyOrderDetailScreen(
    private val orderId: String,
    private val autoPay: Boolean = false,
) : Screen {

    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        val scope = rememberCoroutineScope()
        // The tag includes the order id, so the screen model is keyed per order and two detail
        // screens for different orders do not share one.
        val screenModel = rememberScreenModel(tag = "groupbuy_order_detail:$orderId") { GroupBuyOrderDetailScreenModel(orderId) }
        val order by screenModel.order.collectAsState()
        val loading by screenModel.isLoading.collectAsState()
        val error by screenModel.errorMessage.collectAsState()
        val paying by screenModel.paying.collectAsState()
        val canceling by screenModel.canceling.collectAsState()
        // Sheet and dialog visibility lives here as plain remembered state, not in the screen
        // model, so only this composition sees it.
        var showCancelDialog by remember { mutableStateOf(false) }
        var showPaymentPassword by remember { mutableStateOf(false) }
        var payChannels by remember { mutableStateOf(listOf<PayChannel>()) }
        var channelsLoaded by remember { mutableStateOf(false) }
        var showPaymentSheet by remember { mutableStateOf(false) }
        // Set once the auto-pay effect has acted; it keeps that effect from reopening the sheet
        // when later key changes, such as a refreshed order status, rerun it.
        var autoPayHandled by remember { mutableStateOf(false) }
        var showTeenGuard by remember { mutableStateOf(false) }

        // Picks the result status with paid taking priority over uncertain, so an attempt with
        // both flags set still counts as SUCCESS. For example paid=false, uncertain=true and a
        // blank message gives CONFIRMING with the default hint about refreshing later. It reads
        // order at call time, after pay has returned, not when the pay was launched.
        fun handlePayResult(attempt: GroupBuyPayAttempt) {
            val current = order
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
            // replace, not push, takes the detail screen off the stack, so going back from the
            // result screen skips it. A null order falls back to an empty title and 0 cents.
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
        // Coming back to the foreground calls refreshSilently, while the return hook and the retry
        // button call load.
        OnAppEvent<AppEvent.AppForeground> { screenModel.refreshSilently() }

        // Runs once when the screen enters composition. An empty list and a failed request both
        // leave a single MOCK channel, so payChannels holds at least one entry after this block.
        // channelsLoaded is set after either outcome, which is what lets the auto-pay effect go
        // on.
        LaunchedEffect(Unit) {
            runCatching { PaymentRepository().listAvailableChannels() }
                .onSuccess { payChannels = it.ifEmpty { listOf(PayChannel(PaymentChannels.MOCK, "模拟支付（开发）", PaymentChannels.MOCK, PayIcons.wechat)) } }
                .onFailure { payChannels = listOf(PayChannel(PaymentChannels.MOCK, "模拟支付（开发）", PaymentChannels.MOCK, PayIcons.wechat)) }
            channelsLoaded = true
        }

        // Keyed on order status, channels and the loaded flag, so it reruns whenever either the
        // order or the channel list arrives, in whichever order. The early returns leave
        // autoPayHandled false, so a later rerun can still act.
        LaunchedEffect(autoPay, order?.status, payChannels, channelsLoaded) {
            if (!autoPay || autoPayHandled || !channelsLoaded) return@LaunchedEffect
            val currentOrder = order ?: return@LaunchedEffect
            // The payment flow opens automatically only once, and only for orders in status 10
            if (currentOrder.status != 10) return@LaunchedEffect
            // Marked handled before branching, so a teen-blocked user sees the block dialog once
            // rather than on every refresh.
            autoPayHandled = true
            if (TeenModeGuard.isBlocked()) {
                showTeenGuard = true
            } else if (payChannels.isNotEmpty()) {
                showPaymentSheet = true
            } else {
                AppToast.show("当前暂无可用在线支付方式，可使用余额支付")
            }
        }

        // A Box, so the sheets and dialogs below draw over the page column.
        Box(Modifier.fillMaxSize().background(GroupBuyColors.pageBg)) {
            Column(Modifier.fillMaxSize()) {
                GroupBuyTopBar("订单详情", { navigator.pop() })
                // The spinner and error view only replace content while no order is held, so a
                // reload with an order already shown keeps it visible. The final else covers the
                // state with no order, no error and no load running.
                when {
                    loading && order == null -> GroupBuyLoading(Modifier.weight(1f))
                    error.isNotBlank() && order == null -> GroupBuyEmptyView(error, Modifier.weight(1f), icon = Iconsax.Outline.ReceiptItem, actionText = "重新加载") { screenModel.load() }
                    order != null -> {
                        // Non-null because the branch just checked it; copying it into current
                        // gives the item lambdas and the bottom bar one fixed value for this
                        // composition.
                        val current = order!!
                        // The first voucher that groupBuyVoucherUsable accepts feeds the bar's
                        // primary button, as reviewVoucher below feeds its review button.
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
                            // The voucher card is left out for orders with no vouchers, and its
                            // callbacks open the same screens as the bottom bar's voucher buttons.
                            if (current.vouchers.isNotEmpty()) item { OrderVoucherSection(current, onOpenQr = { voucher -> navigator.push(GroupBuyVoucherQrScreen(voucher.id)) }, onReview = { voucher -> navigator.push(GroupBuyReviewPublishScreen(voucher.id, current.dealTitle, current.dealCover)) }) }
                            item { OrderAmountSection(current) }
                            // Merchant chat is opened with refType "order" and this order's id as
                            // the reference.
                            item { OrderInfoSection(current, onContactMerchant = { openGroupBuyMerchantService(navigator, scope, refType = "order", refId = current.id) }) }
                            item { Spacer(Modifier.height(10.dp)) }
                        }
                        // Arguments are positional and the callbacks must match the parameter
                        // order onCancel, onBalancePay, onOnlinePay, onRefund, onOpenVoucher,
                        // onReview, onViewVouchers; lambdas of the same type in swapped places
                        // would still compile.
                        OrderDetailBottomBar(
                            current,
                            paying,
                            canceling,
                            usableVoucher,
                            reviewVoucher,
                            { showCancelDialog = true },
                            {
                                // Balance payment first asks for the payment password; the online
                                // path below opens the channel sheet instead.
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

            // The channel list passed here always comes from the load effect above, so it has at
            // least its MOCK fallback once loaded.
            if (showPaymentSheet) {
                PaymentChannelSheet(
                    payChannels,
                    null,
                    { key ->
                        showPaymentSheet = false
                        // The guard is checked again at selection time, not only when the sheet
                        // was opened, and the sheet is closed before the check either way.
                        if (TeenModeGuard.isBlocked()) {
                            showTeenGuard = true
                        } else {
                            // The selected key is matched back to a channel; a key with no match
                            // shows a toast and does not start a payment.
                            val channel = payChannels.firstOrNull { it.key == key }
                            if (channel == null) {
                                AppToast.show("支付方式不可用，请重试")
                            } else {
                                // pay suspends inside the screen's coroutine scope, and its result
                                // then leads straight to navigation through handlePayResult.
                                scope.launch { handlePayResult(screenModel.pay(channel.payMethod, null)) }
                            }
                        }
                    },
                    { showPaymentSheet = false },
                    true,
                    {
                        // This last callback leads to the password sheet, the same balance path as
                        // the bar's balance button, with its own guard check.
                        if (TeenModeGuard.isBlocked()) {
                            showTeenGuard = true
                        } else {
                            showPaymentPassword = true
                        }
                    },
                )
            }

            // onVerified gets the entered password and passes it with the "balance" method; the
            // sheet is closed before the guard check.
            if (showPaymentPassword) {
                PaymentPasswordSheet(
                    onDismiss = { showPaymentPassword = false },
                    onVerified = { password ->
                        showPaymentPassword = false
                        if (TeenModeGuard.isBlocked()) {
                            showTeenGuard = true
                        } else {
                            // The attempt from balance payment goes through the same status
                            // mapping and result-screen replacement as online payment.
                            scope.launch { handlePayResult(screenModel.pay("balance", password)) }
                        }
                    },
                    header = {
                        Text(
                            text = "支付 ${groupBuyPrice(order?.payAmountCents ?: 0L)}",
                            fontSize = 15.sp,
                            color = GroupBuyColors.titleText,
                            fontWeight = FontWeight.Medium,
                        )
                    },
                )
            }

            // Confirming closes the dialog first and then launches cancel; this screen does not
            // navigate afterwards and relies on the model's flows, such as canceling and order, to
            // update the page.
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

            // Shared by every blocked pay path; dismissing it only clears the flag and leaves the
            // payment sheets closed.
            if (showTeenGuard) {
                TeenModeBlockDialog(
                    onDismiss = { showTeenGuard = false },
                    action = "购买团购套餐",
                )
            }
        }
    }
}

/**
 * The tick icon uses the accent tint only for status 10. Status 10 shows a countdown to
 * expireTime; other statuses show the pay time when it is non-blank, and nothing below the title
 * when it is blank.
 */
@Composable
private fun OrderStatusCard(order: GroupBuyOrder) {
    GroupBuyTradeCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                imageVector = Iconsax.Outline.TickCircle,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = if (order.status == 10) {
                    GroupBuyColors.accent
                } else {
                    GroupBuyColors.subText
                },
            )
            Spacer(Modifier.width(8.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = groupBuyOrderStatusText(order.status, order.statusText),
                    color = GroupBuyColors.titleText,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                if (order.status == 10) {
                    GroupBuyOrderCountdown(
                        expireAt = order.expireTime,
                        onExpire = { },
                        modifier = Modifier.padding(top = 4.dp),
                    )
                } else if (order.payTime.isNotBlank()) {
                    Text(
                        text = "支付时间 ${order.payTime}",
                        color = GroupBuyColors.hintText,
                        fontSize = 11.sp,
                        modifier = Modifier.padding(top = 3.dp),
                    )
                }
            }
        }
        // The extra hint line about the payment window appears only for status 10, under the row.
        if (order.status == 10) {
            Spacer(Modifier.height(6.dp))
            Text(
                text = "超时未支付订单会自动关闭，请尽快完成支付。",
                color = GroupBuyColors.hintText,
                fontSize = 11.sp,
            )
        }
    }
}

/**
 * Shows the deal cover, title, spec with quantity and store name, with fixed fallback text for a
 * blank title or spec.
 */
@Composable
private fun OrderDealCard(order: GroupBuyOrder) {
    GroupBuyTradeCard {
        Row(verticalAlignment = Alignment.Top) {
            Box(
                modifier = Modifier
                    .size(72.dp)
                    .clip(RoundedCornerShape(8.dp)),
            ) {
                // Drawn first so the AsyncImage stacks on top; the placeholder stays visible while
                // the cover loads or if it yields nothing.
                GroupBuyCoverPlaceholder(Modifier.fillMaxSize(), iconSize = 22.dp)
                AsyncImage(
                    model = order.dealCover,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            Spacer(Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = order.dealTitle.ifBlank { "团购套餐" },
                    color = GroupBuyColors.titleText,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 19.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    text = buildString {
                        append(order.specName.ifBlank { "默认规格" })
                        // A quantity of 0 or less omits the suffix; a blank spec with quantity 2
                        // renders as the default spec text followed by " ×2".
                        if (order.quantity > 0) append(" ×${order.quantity}")
                    },
                    color = GroupBuyColors.hintText,
                    fontSize = 11.sp,
                )
                if (order.storeName.isNotBlank()) {
                    Spacer(Modifier.height(3.dp))
                    Text(
                        text = order.storeName,
                        color = GroupBuyColors.subText,
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}

/**
 * Lists every voucher with its code, expiry and status tag. Only usable vouchers are clickable and
 * get a show button that opens the QR screen; unusable vouchers in status 30 get a review button,
 * disabled once reviewed; any other voucher gets only the tag.
 */
@Composable
private fun OrderVoucherSection(
    order: GroupBuyOrder,
    onOpenQr: (GroupBuyVoucher) -> Unit,
    onReview: (GroupBuyVoucher) -> Unit,
) {
    GroupBuyTradeCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "券码",
                color = GroupBuyColors.titleText,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.weight(1f),
            )
            Text(
                text = "共 ${order.vouchers.size} 张",
                color = GroupBuyColors.hintText,
                fontSize = 11.sp,
            )
        }
        Spacer(Modifier.height(6.dp))
        order.vouchers.forEach { voucher ->
            val usable = groupBuyVoucherUsable(voucher.status)
            // The click modifier is added only for usable vouchers, so tapping other rows does
            // nothing.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 5.dp)
                    .then(if (usable) Modifier.groupBuyClickable { onOpenQr(voucher) } else Modifier),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Iconsax.Outline.ReceiptItem,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = if (usable) GroupBuyColors.accent else GroupBuyColors.hintText,
                )
                Spacer(Modifier.width(8.dp))
                Column(modifier = Modifier.weight(1f)) {
                    // The grouped code is shown, falling back to voucherNo when grouping yields a
                    // blank string.
                    Text(
                        text = groupBuyGroupedCode(voucher.code).ifBlank { voucher.voucherNo },
                        color = GroupBuyColors.titleText,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                    )
                    if (voucher.validEnd.isNotBlank()) {
                        Text(
                            text = "有效期至 ${voucher.validEnd}",
                            color = GroupBuyColors.hintText,
                            fontSize = 10.sp,
                        )
                    }
                }
                GroupBuyTag(
                    text = groupBuyVoucherStatusText(voucher.status, voucher.statusText),
                    color = if (usable) GroupBuyColors.accent else GroupBuyColors.subText,
                    background = if (usable) GroupBuyColors.accentSoft else GroupBuyColors.tagBg,
                )
                if (usable) {
                    Spacer(Modifier.width(8.dp))
                    GroupBuyTradeButton(
                        text = "出示",
                        onClick = { onOpenQr(voucher) },
                        filled = true,
                    )
                } else if (voucher.status == 30) {
                    Spacer(Modifier.width(8.dp))
                    GroupBuyTradeButton(
                        text = if (voucher.reviewed) "已评价" else "评价",
                        onClick = { onReview(voucher) },
                        enabled = !voucher.reviewed,
                    )
                }
            }
        }
    }
}

/**
 * Shows the goods total, each discount line only when that discount is above zero, and
 * payAmountCents as the amount paid. The paid figure is shown as given and is not computed from
 * the lines above it.
 */
@Composable
private fun OrderAmountSection(order: GroupBuyOrder) {
    GroupBuyTradeCard {
        Text(
            text = "金额",
            color = GroupBuyColors.titleText,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
        Spacer(Modifier.height(4.dp))
        GroupBuyTradeInfoLine("商品金额", groupBuyPrice(order.totalAmountCents))
        if (order.promotionDiscountCents > 0) {
            GroupBuyTradeInfoLine(
                label = "活动优惠",
                value = "-${groupBuyPrice(order.promotionDiscountCents)}",
                valueColor = GroupBuyColors.accent,
            )
        }
        if (order.couponDiscountCents > 0) {
            GroupBuyTradeInfoLine(
                label = "优惠券",
                value = "-${groupBuyPrice(order.couponDiscountCents)}",
                valueColor = GroupBuyColors.accent,
            )
        }
        Spacer(Modifier.height(4.dp))
        GroupBuyTradeDivider()
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                text = "实付",
                color = GroupBuyColors.subText,
                fontSize = 13.sp,
                modifier = Modifier.weight(1f),
            )
            GroupBuyPriceText(order.payAmountCents)
        }
    }
}

/**
 * Shows order number with a copy line, times, pay type and store, then the merchant contact row.
 * The phone decides the buttons: with no phone the message button is filled and alone, with a
 * phone a dial button is added beside it.
 */
@Composable
private fun OrderInfoSection(
    order: GroupBuyOrder,
    onContactMerchant: () -> Unit,
) {
    GroupBuyTradeCard {
        Text(
            text = "订单信息",
            color = GroupBuyColors.titleText,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
        Spacer(Modifier.height(4.dp))
        GroupBuyTradeCopyLine(label = "订单号", value = order.orderNo)
        GroupBuyTradeInfoLine("下单时间", order.createTime)
        GroupBuyTradeInfoLine("支付时间", order.payTime)
        GroupBuyTradeInfoLine("支付方式", groupBuyPayTypeText(order.payType))
        GroupBuyTradeInfoLine("适用门店", order.storeName)
        // A blank phone is replaced in the contact row by a prompt to ask online instead.
        val phone = order.contactPhone
        Spacer(Modifier.height(6.dp))
        GroupBuyTradeDivider()
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "联系商家",
                    color = GroupBuyColors.hintText,
                    fontSize = 12.sp,
                )
                Spacer(Modifier.height(2.dp))
                Text(
                    text = phone.ifBlank { "在线咨询订单与售后问题" },
                    color = GroupBuyColors.titleText,
                    fontSize = 13.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Messaging is the primary action only when no phone number is available.
            GroupBuyTradeButton(
                text = "发消息",
                onClick = onContactMerchant,
                filled = phone.isBlank(),
            )
            // Dialing uses the same phone string shown above, unchanged.
            if (phone.isNotBlank()) {
                Spacer(Modifier.width(8.dp))
                GroupBuyTradeButton(
                    text = "拨打电话",
                    onClick = { GroupBuyDial(phone) },
                )
            }
        }
    }
}

/**
 * firstUsedVoucher receives the caller's reviewVoucher, the first status-30 voucher not yet
 * reviewed, not just any used voucher. The bar shows status 10 as an amount plus cancel and two
 * pay buttons, and any other status as right-aligned refund, review and voucher buttons.
 */
@Composable
private fun OrderDetailBottomBar(
    order: GroupBuyOrder,
    paying: Boolean,
    canceling: Boolean,
    firstUsableVoucher: GroupBuyVoucher?,
    firstUsedVoucher: GroupBuyVoucher?,
    onCancel: () -> Unit,
    onBalancePay: () -> Unit,
    onOnlinePay: () -> Unit,
    onRefund: () -> Unit,
    onOpenVoucher: (GroupBuyVoucher) -> Unit,
    onReview: (GroupBuyVoucher) -> Unit,
    onViewVouchers: () -> Unit,
) {
    // The bar is hidden when there is no action to offer for this order.
    val showBar = order.status == 10 ||
            order.canRefund ||
            firstUsableVoucher != null ||
            firstUsedVoucher != null ||
            (order.vouchers.isNotEmpty() && order.status >= 20)
    // Returning early removes the bar's background and padding too, so the list above takes the
    // full height.
    if (!showBar) return

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(GroupBuyColors.cardBg)
            .navigationBarsPadding()
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        GroupBuyTradeDivider()
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (order.status == 10) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "应付",
                        color = GroupBuyColors.subText,
                        fontSize = 11.sp,
                    )
                    GroupBuyPriceText(order.payAmountCents)
                }
                // One flag disables all three buttons while a cancel or a payment is running, so
                // neither action can start during the other.
                val enabled = !canceling && !paying
                GroupBuyTradeButton(
                    text = "取消订单",
                    onClick = onCancel,
                    modifier = Modifier.height(38.dp),
                    enabled = enabled,
                )
                Spacer(Modifier.width(8.dp))
                GroupBuyTradeButton(
                    text = "余额支付",
                    onClick = onBalancePay,
                    modifier = Modifier.height(38.dp),
                    enabled = enabled,
                )
                Spacer(Modifier.width(8.dp))
                // Only the online button's label changes while paying, whichever pay path started
                // the payment.
                GroupBuyTradeButton(
                    text = if (paying) "确认中…" else "在线支付",
                    onClick = onOnlinePay,
                    modifier = Modifier.height(38.dp),
                    filled = true,
                    enabled = enabled,
                )
            } else {
                // The weighted spacer pushes the buttons to the right edge, since there is no
                // amount column in this branch.
                Spacer(Modifier.weight(1f))
                if (order.canRefund) {
                    GroupBuyTradeButton(
                        text = "申请退款",
                        onClick = onRefund,
                        modifier = Modifier.height(38.dp),
                    )
                    Spacer(Modifier.width(8.dp))
                }
                // Disappears once every status-30 voucher is reviewed, because the caller then
                // passes null.
                if (firstUsedVoucher != null) {
                    GroupBuyTradeButton(
                        text = "评价",
                        onClick = { onReview(firstUsedVoucher) },
                        modifier = Modifier.height(38.dp),
                    )
                    Spacer(Modifier.width(8.dp))
                }
                // A usable voucher opens its own QR screen; with vouchers but none usable the
                // button opens the voucher list screen instead, and with no vouchers neither
                // button appears.
                if (firstUsableVoucher != null) {
                    GroupBuyTradeButton(
                        text = "查看券码",
                        onClick = { onOpenVoucher(firstUsableVoucher) },
                        filled = true,
                        modifier = Modifier.height(38.dp),
                    )
                } else if (order.vouchers.isNotEmpty()) {
                    GroupBuyTradeButton(
                        text = "查看券包",
                        onClick = onViewVouchers,
                        filled = true,
                        modifier = Modifier.height(38.dp),
                    )
                }
            }
        }
    }
}
