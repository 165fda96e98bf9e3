/*
 * Runs the group-buy order confirmation flow. It loads a deal through
 * GroupBuyOrderConfirmScreenModel, lets the user choose a SKU, store, quantity and coupons, and
 * shows a server price preview. It then submits the order and pays either from balance after a
 * payment password or through an online channel. Content collects the model's StateFlows and keeps
 * only sheet visibility and a submit guard as local state, and every purchase action checks
 * TeenModeGuard first. The section composables below hold no state of their own: they render from
 * their parameters and report taps through callbacks, while ConfirmBottomBar picks its buttons
 * from the paid, created and in-progress flags.
 */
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
import com.telravo.app.core.payment.enabledPayChannels
import com.telravo.app.api.AppConfigApi
import com.telravo.app.features.profile.settings.PaymentPasswordSheet

import kotlinx.coroutines.launch
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import coil3.compose.AsyncImage
import com.telravo.app.api.model.GroupBuyCoupon
import com.telravo.app.api.model.GroupBuyDealDetailData
import com.telravo.app.api.model.GroupBuyDealStore
import com.telravo.app.api.model.GroupBuyOrderCreated
import com.telravo.app.api.model.GroupBuyOrderPreview
import com.telravo.app.api.model.GroupBuySku
import com.telravo.app.features.groupbuy.components.GroupBuyCoverPlaceholder
import com.telravo.app.features.groupbuy.components.GroupBuyPriceText
import com.telravo.app.features.groupbuy.components.GroupBuyTag
import com.telravo.app.features.groupbuy.components.groupBuyClickable
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.TickCircle

/**
 * Entry point for one deal. skuId and storeId default to empty strings and are handed to the model
 * unchanged, which chooses the initial SKU and store from them.
 */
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
        // The tag combines dealId, skuId and storeId, so confirmation screens for different deal,
        // SKU or store combinations keep separate models, while recompositions of the same screen
        // reuse one.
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
        // Starts empty and is filled once by the LaunchedEffect below. If the channel sheet opens
        // before that fetch returns, it lists no channels.
        var payChannels by remember { mutableStateOf<List<PayChannel>>(emptyList()) }
        var showPayChannels by remember { mutableStateOf(false) }
        var showPaymentPassword by remember { mutableStateOf(false) }
        // Guards against overlapping submit coroutines when the submit button is tapped
        // repeatedly. Only createClick sets it and clears it.
        var payPending by remember { mutableStateOf(false) }
        // Every purchase entry point sets this instead of proceeding when TeenModeGuard reports a
        // block. That includes the bar buttons, the channel choice and the password confirmation.
        var showTeenBlock by remember { mutableStateOf(false) }

        // Opens the payment result screen for a created order; otherwise only shows a toast.
        fun handlePayResult(attempt: GroupBuyPayAttempt) {
            // Reads the collected order state when the pay coroutine resumes and calls this, so it
            // sees whatever order the model holds at that moment.
            val order = createdOrder
            // An order with a blank orderId is handled like no order at all: there is no
            // navigation, only the toast at the end.
            if (order != null && order.orderId.isNotBlank()) {
                // paid is checked before uncertain. An attempt with both paid = true and uncertain
                // = true maps to SUCCESS, and one with both false maps to FAILURE.
                val status = when {
                    attempt.paid -> GroupBuyPaymentResultStatus.SUCCESS
                    attempt.uncertain -> GroupBuyPaymentResultStatus.CONFIRMING
                    else -> GroupBuyPaymentResultStatus.FAILURE
                }
                // A successful result carries an empty message. Other outcomes use the attempt's
                // own message and fall back to a fixed default text when that message is blank.
                val message = when {
                    attempt.paid -> ""
                    attempt.uncertain -> attempt.message.ifBlank { "支付结果暂未确认，请稍后刷新" }
                    else -> attempt.message.ifBlank { "支付未完成，可重新发起支付" }
                }
                // replace removes this confirmation screen from the stack, so going back from the
                // result screen skips the already-submitted order form.
                navigator.replace(
                    GroupBuyPaymentResultScreen(
                        order.orderId,
                        status,
                        message,
                        detail?.deal?.title.orEmpty(),
                        order.payAmountCents,
                    )
                )
                return
            }
            // Reached only when there is no created order with an id, so there is no result screen
            // to open.
            AppToast.showLong(attempt.message.ifBlank { "订单创建异常，请到订单列表查看" })
        }

        // Keyed on Unit, so the channel list is fetched once per entry into composition and
        // filtered through enabledPayChannels before being stored.
        LaunchedEffect(Unit) {
            payChannels = enabledPayChannels(AppConfigApi.getPaymentChannels())
        }

        // Remembered against the navigator, so the same lambda instance is reused across
        // recompositions.
        val backClick: () -> Unit = remember(navigator) {
            { navigator.pop() }
        }

        Box(modifier = Modifier.fillMaxSize().background(GroupBuyColors.pageBg)) {
            Column(modifier = Modifier.fillMaxSize()) {
                GroupBuyTopBar(title = "确认订单", onBack = backClick)
                // The full-page loader appears only before the first detail arrives. Later reloads
                // keep the existing content on screen.
                if (isLoading && detail == null) {
                    GroupBuyLoading(modifier = Modifier.weight(1f))
                } else if (errorMessage.isNotBlank() && detail == null) {
                    GroupBuyEmptyView(
                        message = errorMessage,
                        modifier = Modifier.weight(1f),
                        actionText = "重新加载",
                        onAction = model::retry,
                    )
                } else {
                    // Copied into a local val because detail is a delegated property and cannot be
                    // smart-cast to non-null.
                    val currentDetail = detail
                    // Covers the case of not loading, no error and still no detail, for example
                    // before the first load has begun. The loader is shown instead of an empty
                    // page.
                    if (currentDetail == null) {
                        GroupBuyLoading(modifier = Modifier.weight(1f))
                    } else {
                        LazyColumn(
                            modifier = Modifier.weight(1f),
                            contentPadding = PaddingValues(10.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            item {
                                ConfirmDealCard(data = currentDetail, sku = selectedSku, quantity = quantity)
                            }
                            // Deals without SKUs skip this section. ConfirmDealCard then shows the
                            // deal's sale price, because selectedSku stays null.
                            if (currentDetail.skus.isNotEmpty()) {
                                item {
                                    SkuSection(
                                        skus = currentDetail.skus,
                                        selectedId = selectedSku?.id.orEmpty(),
                                        onSelect = model::selectSku,
                                    )
                                }
                            }
                            // Stores come from their own model flow, not from the deal detail, so
                            // this section can appear or disappear independently of it.
                            if (stores.isNotEmpty()) {
                                item {
                                    StoreSection(
                                        stores = stores,
                                        selectedId = selectedStoreId,
                                        onSelect = model::selectStore,
                                    )
                                }
                            }
                            item {
                                QuantitySection(
                                    quantity = quantity,
                                    maxQuantity = model.maxQuantity,
                                    onDecrease = model::decreaseQuantity,
                                    onIncrease = model::increaseQuantity,
                                )
                            }
                            // Coupons come from the price preview, so the section appears only
                            // after a preview returns and is rebuilt whenever the preview changes.
                            val coupons = preview?.availableCoupons.orEmpty()
                            if (coupons.isNotEmpty()) {
                                item {
                                    CouponSection(
                                        coupons = coupons,
                                        platformCouponId = platformCouponId,
                                        merchantCouponId = merchantCouponId,
                                        onSelect = model::toggleCoupon,
                                    )
                                }
                            }
                            item {
                                PriceSection(preview = preview, previewLoading = previewLoading, previewError = previewError)
                            }
                            // createdOrder is a delegated property and cannot be smart-cast, so
                            // each field access uses !! after the null check.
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
                            // Once the deal has loaded, model errors appear here as an inline
                            // banner below the price details, and the rest of the form stays
                            // usable.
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
                            // Gap at the end of the list.
                            item {
                                Spacer(modifier = Modifier.height(12.dp))
                            }
                        }
                        // The keys are the screen, scope and model. payPending is read through its
                        // state holder on every call, so the remembered lambda still sees its
                        // current value.
                        val createClick: () -> Unit = remember(this@GroupBuyOrderConfirmScreen, scope, model) {
                            {
                                if (TeenModeGuard.isBlocked()) {
                                    showTeenBlock = true
                                } else {
                                    // The check of payPending happens inside the launched
                                    // coroutine. A second tap while the first submit is still
                                    // suspended finds it true and does nothing.
                                    scope.launch {
                                        if (!payPending) {
                                            payPending = true
                                            // The finally block resets the flag whether submit
                                            // returns, throws or is cancelled, so the button
                                            // cannot stay locked.
                                            try {
                                                model.submit()
                                            } finally {
                                                payPending = false
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Only opens the password sheet. The balance payment itself starts in the
                        // sheet's onVerified callback.
                        val balancePayClick = remember {
                            {
                                if (TeenModeGuard.isBlocked()) {
                                    showTeenBlock = true
                                } else {
                                    showPaymentPassword = true
                                }
                            }
                        }
                        // Only opens the channel sheet. The same lambda is passed as both the
                        // online-pay and the retry-pay callback.
                        val payClick = remember {
                            {
                                if (TeenModeGuard.isBlocked()) {
                                    showTeenBlock = true
                                } else {
                                    showPayChannels = true
                                }
                            }
                        }
                        // The bar sits outside the LazyColumn, which takes the remaining height
                        // through weight(1f), so the bar stays pinned at the bottom while the list
                        // scrolls.
                        ConfirmBottomBar(
                            preview = preview,
                            previewLoading = previewLoading,
                            created = createdOrder,
                            paid = paid,
                            creating = creating,
                            paying = paying,
                            onBackToPackage = { navigator.pop() },
                            onSubmit = createClick,
                            onBalancePay = balancePayClick,
                            onOnlinePay = payClick,
                            onViewVouchers = { navigator.push(GroupBuyVoucherListScreen()) },
                            onRetryPay = payClick,
                        )
                    }
                }
            }

            // The guard is checked again when a channel is picked, not only when the sheet is
            // opened.
            if (showPayChannels) {
                PaymentChannelSheet(
                    channels = payChannels,
                    selectedKey = null,
                    onSelect = { channelKey: String ->
                        showPayChannels = false
                        if (TeenModeGuard.isBlocked()) {
                            showTeenBlock = true
                        } else {
                            // Maps the chosen key back to a loaded channel. If no channel matches,
                            // a toast is shown and no payment starts.
                            val channel = payChannels.firstOrNull { it.key == channelKey }
                            if (channel == null) {
                                AppToast.show("支付方式不可用，请重试")
                            } else {
                                scope.launch {
                                    // Online channels pass a null password. model.pay suspends
                                    // until it has a result, which handlePayResult then routes to
                                    // navigation or a toast.
                                    handlePayResult(model.pay(channel.payMethod, null))
                                }
                            }
                        }
                    },
                    onDismiss = { showPayChannels = false },
                    balanceAvailable = true,
                    onSelectBalance = {
                        if (TeenModeGuard.isBlocked()) {
                            showTeenBlock = true
                        } else {
                            // Choosing balance inside the channel sheet leads to the same password
                            // step as the bar's balance button.
                            showPaymentPassword = true
                        }
                    },
                )
            }
            // The password sheet's header shows the created order's amount, falling back to the
            // preview's amount and then to 0.
            if (showPaymentPassword) {
                PaymentPasswordSheet(
                    onDismiss = { showPaymentPassword = false },
                    onVerified = { password: String ->
                        showPaymentPassword = false
                        if (TeenModeGuard.isBlocked()) {
                            showTeenBlock = true
                        } else {
                            scope.launch {
                                // The verified password goes to model.pay with the method string
                                // "balance". The outcome takes the same handlePayResult path as
                                // online payments.
                                handlePayResult(model.pay("balance", password))
                            }
                        }
                    },
                    header = {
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
            // The action text passed in names the blocked activity inside the dialog.
            if (showTeenBlock) {
                TeenModeBlockDialog(onDismiss = { showTeenBlock = false }, action = "购买团购套餐")
            }
        }
    }
}

/**
 * Summary card for the deal. It shows the cover image, the title, the chosen spec with quantity
 * and the unit price. The price is the selected SKU's price, or the deal's sale price when no SKU
 * is selected.
 */
@Composable
internal fun ConfirmDealCard(
    data: GroupBuyDealDetailData,
    sku: GroupBuySku?,
    quantity: Int,
) {
    GroupBuyTradeCard {
        Row(verticalAlignment = Alignment.Top) {
            // The placeholder is drawn first and the AsyncImage is stacked on top of it. The
            // placeholder shows through until the image draws.
            Box(Modifier.size(68.dp).clip(RoundedCornerShape(8.dp))) {
                GroupBuyCoverPlaceholder(Modifier.fillMaxSize(), iconSize = 22.dp)
                AsyncImage(model = data.deal.cover, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    text = data.deal.title.ifBlank { "团购套餐" },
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
                        append(sku?.specName?.takeIf { it.isNotBlank() } ?: "默认规格")
                        // The quantity suffix is added only for a positive quantity. For example,
                        // quantity 2 appends " ×2" after the spec name.
                        if (quantity > 0) append(" ×$quantity")
                    },
                    color = GroupBuyColors.hintText,
                    fontSize = 11.sp,
                )
                Spacer(Modifier.height(6.dp))
                // This is the per-unit price and is not multiplied by the quantity. The payable
                // total appears in PriceSection and the bottom bar.
                GroupBuyPriceText(priceCents = sku?.priceCents ?: data.deal.salePriceCents)
            }
        }
    }
}

/**
 * Lists the deal's SKUs and highlights the one whose id equals selectedId. Rows with stock <= 0
 * are greyed, marked sold out and given no click handler, so onSelect only ever receives SKUs that
 * have stock.
 */
@Composable
internal fun SkuSection(
    skus: List<GroupBuySku>,
    selectedId: String,
    onSelect: (GroupBuySku) -> Unit,
) {
    GroupBuyTradeCard {
        Text("选择规格", color = GroupBuyColors.titleText, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(8.dp))
        skus.forEach { sku ->
            val selected = sku.id == selectedId
            val soldOut = sku.stock <= 0
            val row = Modifier
                .fillMaxWidth()
                .padding(vertical = 3.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(if (selected) GroupBuyColors.accentSoft else GroupBuyColors.tagBg, RoundedCornerShape(8.dp))
                .then(if (soldOut) Modifier else Modifier.groupBuyClickable { onSelect(sku) })
            Row(
                modifier = row.padding(horizontal = 10.dp, vertical = 9.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(
                        text = sku.specName.ifBlank { "默认规格" },
                        color = if (soldOut) GroupBuyColors.hintText else GroupBuyColors.titleText,
                        fontSize = 13.sp,
                        fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
                    )
                    if (soldOut) {
                        Text("已售罄", color = GroupBuyColors.hintText, fontSize = 10.sp)
                    }
                }
                Text(
                    text = groupBuyPrice(sku.priceCents),
                    color = if (soldOut) GroupBuyColors.hintText else GroupBuyColors.accent,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                )
                if (selected) {
                    Spacer(Modifier.width(6.dp))
                    // The tick icon appears only on the selected row.
                    Icon(Iconsax.Outline.TickCircle, null, modifier = Modifier.size(16.dp), tint = GroupBuyColors.accent)
                }
            }
        }
    }
}

/**
 * Lists the applicable stores and reports the tapped store's id. Every row is clickable, and the
 * row whose id equals selectedId is highlighted.
 */
@Composable
internal fun StoreSection(
    stores: List<GroupBuyDealStore>,
    selectedId: String,
    onSelect: (String) -> Unit,
) {
    GroupBuyTradeCard {
        Text("适用门店", color = GroupBuyColors.titleText, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(8.dp))
        stores.forEach { store ->
            val selected = store.id == selectedId
            val row = Modifier
                .fillMaxWidth()
                .padding(vertical = 3.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(if (selected) GroupBuyColors.accentSoft else Color.Transparent, RoundedCornerShape(8.dp))
                .groupBuyClickable { onSelect(store.id) }
            Row(
                modifier = row.padding(horizontal = 8.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(
                        store.name.ifBlank { "门店" },
                        color = GroupBuyColors.titleText,
                        fontSize = 13.sp,
                        fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    if (store.address.isNotBlank()) {
                        Spacer(Modifier.height(2.dp))
                        Text(
                            store.address,
                            color = GroupBuyColors.hintText,
                            fontSize = 11.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                // The distance tag is shown only when distanceM is positive. A value of 0 hides
                // it.
                if (store.distanceM > 0) {
                    Spacer(Modifier.width(8.dp))
                    GroupBuyTag(groupBuyDistanceLabel(store.distanceM))
                }
                if (selected) {
                    Spacer(Modifier.width(6.dp))
                    Icon(Iconsax.Outline.TickCircle, null, modifier = Modifier.size(16.dp), tint = GroupBuyColors.accent)
                }
            }
        }
    }
}

/**
 * Quantity stepper. Bounds are enforced only by enabling or disabling the buttons: minus works
 * above 1 and plus works below maxQuantity. The callbacks themselves carry no bounds.
 */
@Composable
internal fun QuantitySection(
    quantity: Int,
    maxQuantity: Int,
    onDecrease: () -> Unit,
    onIncrease: () -> Unit,
) {
    GroupBuyTradeCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("购买份数", modifier = Modifier.weight(1f), color = GroupBuyColors.titleText, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            // For example, at quantity 1 minus is disabled, and with maxQuantity 5 at quantity 5
            // plus is disabled.
            StepButton("−", enabled = quantity > 1, onClick = onDecrease)
            Box(Modifier.width(42.dp), contentAlignment = Alignment.Center) {
                Text(quantity.toString(), color = GroupBuyColors.titleText, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            }
            StepButton("+", enabled = quantity < maxQuantity, onClick = onIncrease)
        }
        // The limit hint appears only when more than one unit is allowed. With maxQuantity 1 and
        // quantity 1, both buttons are disabled and no hint is shown.
        if (maxQuantity > 1) {
            Spacer(Modifier.height(4.dp))
            Text("本单最多可购 $maxQuantity 份", color = GroupBuyColors.hintText, fontSize = 11.sp)
        }
    }
}

/**
 * Square stepper button. When disabled it uses the divider background and hint text colour and
 * gets no click modifier.
 */
@Composable
private fun StepButton(text: String, enabled: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(30.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(if (enabled) GroupBuyColors.tagBg else GroupBuyColors.divider)
            .then(if (enabled) Modifier.groupBuyClickable(onClick = onClick) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = if (enabled) GroupBuyColors.titleText else GroupBuyColors.hintText, fontSize = 17.sp)
    }
}

/**
 * Lists the preview's coupons. Platform and merchant coupons are matched against separate selected
 * ids, so one of each type can be selected at once. Only usable coupons react to taps, and what a
 * tap does is left to onSelect.
 */
@Composable
internal fun CouponSection(
    coupons: List<GroupBuyCoupon>,
    platformCouponId: String,
    merchantCouponId: String,
    onSelect: (GroupBuyCoupon) -> Unit,
) {
    GroupBuyTradeCard {
        Text("优惠券", color = GroupBuyColors.titleText, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(8.dp))
        // A coupon counts as selected only when its id matches the selected id for its own type.
        // Any type other than "platform" or "merchant" is never selected.
        coupons.forEach { coupon ->
            val selected = when (coupon.type) {
                "platform" -> coupon.id == platformCouponId
                "merchant" -> coupon.id == merchantCouponId
                else -> false
            }
            val usable = coupon.usable
            val row = Modifier
                .fillMaxWidth()
                .padding(vertical = 3.dp)
                .clip(RoundedCornerShape(8.dp))
                .border(if (selected) 1.dp else 0.dp, if (selected) GroupBuyColors.accent else Color.Transparent, RoundedCornerShape(8.dp))
                .background(GroupBuyColors.tagBg, RoundedCornerShape(8.dp))
                .then(if (usable) Modifier.groupBuyClickable { onSelect(coupon) } else Modifier)
            Column(row.padding(horizontal = 10.dp, vertical = 9.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Any type other than "platform" gets the merchant label, including unknown
                    // types.
                    GroupBuyTag(
                        text = if (coupon.type == "platform") "平台券" else "商家券",
                        color = GroupBuyColors.accent,
                        background = GroupBuyColors.accentSoft,
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        text = coupon.title.ifBlank { "优惠券" },
                        modifier = Modifier.weight(1f),
                        color = if (usable) GroupBuyColors.titleText else GroupBuyColors.hintText,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        text = "-${groupBuyPrice(coupon.discountCents)}",
                        color = if (usable) GroupBuyColors.accent else GroupBuyColors.hintText,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium,
                    )
                    if (selected) {
                        Spacer(Modifier.width(4.dp))
                        Icon(Iconsax.Outline.TickCircle, null, modifier = Modifier.size(15.dp), tint = GroupBuyColors.accent)
                    }
                }
                // The second line picks its text in priority order: an unusable coupon shows its
                // reason or a default text, otherwise a positive threshold shows the spend
                // minimum, otherwise the reason is shown. A usable coupon with thresholdCents 5000
                // and a reason shows only the threshold text.
                if (coupon.thresholdCents > 0 || coupon.reason.isNotBlank() || !usable) {
                    Spacer(Modifier.height(2.dp))
                    Text(
                        text = if (!usable) coupon.reason.ifBlank { "当前不可用" }
                        else if (coupon.thresholdCents > 0) "满 ${groupBuyPrice(coupon.thresholdCents)} 可用"
                        else coupon.reason,
                        color = GroupBuyColors.hintText,
                        fontSize = 10.sp,
                    )
                }
            }
        }
    }
}

/**
 * Price breakdown from the preview: the goods total, the discount lines and the payable amount.
 * Without a preview, it shows a single status line instead.
 */
@Composable
internal fun PriceSection(
    preview: GroupBuyOrderPreview?,
    previewLoading: Boolean,
    previewError: String,
) {
    GroupBuyTradeCard {
        Text("价格明细", color = GroupBuyColors.titleText, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(6.dp))
        // With no preview, an error message takes precedence over the loading text, which takes
        // precedence over the idle text.
        if (preview == null) {
            Text(
                text = when {
                    previewError.isNotBlank() -> previewError
                    previewLoading -> "价格计算中…"
                    else -> "等待算价"
                },
                color = if (previewError.isNotBlank()) GroupBuyColors.accent else GroupBuyColors.hintText,
                fontSize = 12.sp,
            )
            // The labelled return exits only the card's content lambda, skipping the breakdown
            // rows.
            return@GroupBuyTradeCard
        }
        PriceLine("商品金额", preview.totalAmountCents)
        // Server-supplied detail lines are preferred. Without them, the three discount fields are
        // shown, each only when positive.
        if (preview.priceDetail.isNotEmpty()) {
            // Each line's amount is negated before being passed to PriceLine, so a line of 300
            // cents is shown as a deduction of 300.
            preview.priceDetail.forEach { line ->
                PriceLine(line.name.ifBlank { "优惠" }, -line.amountCents)
            }
        } else {
            if (preview.promotionDiscountCents > 0) PriceLine("活动优惠", -preview.promotionDiscountCents)
            if (preview.platformCouponDiscountCents > 0) PriceLine("平台券", -preview.platformCouponDiscountCents)
            if (preview.merchantCouponDiscountCents > 0) PriceLine("商家券", -preview.merchantCouponDiscountCents)
        }
        Spacer(Modifier.height(8.dp))
        GroupBuyTradeDivider()
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.Bottom) {
            Text("应付", modifier = Modifier.weight(1f), color = GroupBuyColors.titleText, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            // While a recompute runs, the previous preview's payable amount stays visible
            // alongside an in-progress hint.
            if (previewLoading) {
                Text("算价中…", modifier = Modifier.padding(end = 6.dp, bottom = 2.dp), color = GroupBuyColors.hintText, fontSize = 11.sp)
            }
            GroupBuyPriceText(priceCents = preview.payAmountCents)
        }
    }
}

/**
 * One label and amount row. A negative amount is printed as a minus sign followed by groupBuyPrice
 * of its absolute value. For example, -1500 becomes "-" plus groupBuyPrice(1500).
 */
@Composable
private fun PriceLine(name: String, amountCents: Long) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(name, modifier = Modifier.weight(1f), color = GroupBuyColors.subText, fontSize = 12.sp)
        Text(
            text = if (amountCents < 0) "-${groupBuyPrice(-amountCents)}" else groupBuyPrice(amountCents),
            color = GroupBuyColors.titleText,
            fontSize = 12.sp,
        )
    }
}

/**
 * Status card shown once an order exists. It has a copyable order number and the payable amount. A
 * countdown to expireTime is shown only while unpaid, with a null expireTime passed to the
 * countdown as an empty string.
 */
@Composable
internal fun CreatedOrderSection(
    orderNo: String,
    payAmountCents: Long,
    expireTime: String?,
    paid: Boolean,
) {
    GroupBuyTradeCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Iconsax.Outline.TickCircle, null, modifier = Modifier.size(18.dp), tint = GroupBuyColors.accent)
            Spacer(Modifier.width(6.dp))
            Text(
                text = if (paid) "支付成功" else "订单已创建，请完成支付",
                modifier = Modifier.weight(1f),
                color = GroupBuyColors.titleText,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
            )
        }
        Spacer(Modifier.height(6.dp))
        GroupBuyTradeCopyLine(label = "订单号", value = orderNo)
        GroupBuyTradeInfoLine(label = "应付金额", value = groupBuyPrice(payAmountCents))
        if (!paid) {
            GroupBuyOrderCountdown(
                expireAt = expireTime.orEmpty(),
                onExpire = { },
                modifier = Modifier.padding(top = 4.dp),
            )
        }
    }
}

/**
 * Bottom action bar with three states, checked in order. Paid shows the voucher button. No created
 * order shows the submit button. A created but unpaid order shows re-select, balance pay and
 * online pay.
 */
@Composable
internal fun ConfirmBottomBar(
    preview: GroupBuyOrderPreview?,
    previewLoading: Boolean,
    created: GroupBuyOrderCreated?,
    paid: Boolean,
    creating: Boolean,
    paying: Boolean,
    onBackToPackage: () -> Unit,
    onSubmit: () -> Unit,
    onBalancePay: () -> Unit,
    onOnlinePay: () -> Unit,
    onViewVouchers: () -> Unit,
    onRetryPay: () -> Unit,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(GroupBuyColors.cardBg)
            .navigationBarsPadding()
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        GroupBuyTradeDivider()
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(if (paid) "实付" else "应付", color = GroupBuyColors.subText, fontSize = 11.sp)
                // The amount prefers the created order's payable amount, then the preview's, then
                // 0.
                GroupBuyPriceText(priceCents = created?.payAmountCents ?: preview?.payAmountCents ?: 0L)
            }
            when {
                // paid is checked first, so it wins even when an order also exists.
                paid -> {
                    GroupBuyTradeButton("查看券包", onClick = onViewVouchers, modifier = Modifier.height(40.dp), filled = true)
                }
                created == null -> {
                    // Submit is enabled only with a settled preview and no submit in progress. A
                    // null preview or a running recompute disables it.
                    GroupBuyTradeButton(
                        text = if (creating) "提交中…" else "提交订单",
                        modifier = Modifier.height(40.dp),
                        filled = true,
                        enabled = !creating && !previewLoading && preview != null,
                        onClick = onSubmit,
                    )
                }
                else -> {
                    // Created but unpaid: the user can leave to choose another package or pay the
                    // existing order.
                    Text(
                        text = "重新选套餐",
                        modifier = Modifier.groupBuyClickable(onClick = onBackToPackage).padding(horizontal = 8.dp, vertical = 8.dp),
                        color = GroupBuyColors.subText,
                        fontSize = 12.sp,
                    )
                    Spacer(Modifier.width(4.dp))
                    // The balance button is disabled while a payment is in progress, as is the
                    // online button beside it.
                    GroupBuyTradeButton(
                        text = "余额支付",
                        modifier = Modifier.height(40.dp),
                        enabled = !paying,
                        onClick = onBalancePay,
                    )
                    Spacer(Modifier.width(8.dp))
                    GroupBuyTradeButton(
                        text = if (paying) "确认中…" else "在线支付",
                        modifier = Modifier.height(40.dp),
                        filled = true,
                        enabled = !paying,
                        onClick = if (paying) onRetryPay else onOnlinePay,
                    )
                }
            }
        }
    }
}
