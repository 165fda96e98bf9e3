/*
 * Builds the shop's order confirmation screen. Content collects StateFlows from
 * ShopOrderConfirmScreenModel: item groups, address, remark, loading and submit/pay flags, error
 * and the created order. It lays them out as address, per-merchant, remark and summary cards above
 * a bottom bar. Tapping submit calls model.submit; once createdOrder turns non-null, an effect
 * fetches payment channel config and opens the pay sheet, where balance goes through
 * PaymentPasswordSheet first and other channels pay at once through startPay. A paid or uncertain
 * result replaces this screen with ShopOrderDetailScreen, while any other outcome only shows a
 * toast. The chosen address comes back through ShopAddressBus, and every submit and pay entry
 * point checks TeenModeGuard before acting.
 */
package com.telravo.app.features.shop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.telravo.app.api.AppConfigApi
import com.telravo.app.api.model.PaymentChannelsConfig
import com.telravo.app.core.payment.enabledPayChannels
import com.telravo.app.core.teen.TeenModeBlockDialog
import com.telravo.app.core.teen.TeenModeGuard
import com.telravo.app.core.ui.AppToast
import com.telravo.app.features.profile.settings.PaymentPasswordSheet
import com.telravo.app.features.shop.components.ShopColors
import com.telravo.app.features.shop.components.ShopEmptyState
import com.telravo.app.features.shop.components.ShopLoading
import com.telravo.app.features.shop.components.ShopTopBar
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.telravo.app.api.model.ShopAddress
import com.telravo.app.api.model.ShopOrderCreated
import com.telravo.app.core.ui.AppBottomSheet
import com.telravo.app.core.ui.BottomSheetOption
import com.telravo.app.core.ui.registerImeTapRegion
import com.telravo.app.features.profile.mine.PayChannel
import com.telravo.app.features.shop.components.ShopPriceText
import com.telravo.app.features.shop.components.clickableNoRipple
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ArrowRight2
import io.github.rabehx.iconsax.outline.Location
import io.github.rabehx.iconsax.outline.ShoppingCart
import io.github.rabehx.iconsax.outline.Wallet2
import org.jetbrains.compose.resources.painterResource

/**
 * 确认订单页（订单编排 + 支付入口）。
 *
 * 三种入口：
 *  - fromCart=true：确认购物车勾选
 *  - fromCart=false + skuId：单 SKU 购买（quantity）
 *  - fromCart=false + goodsId：整套商品购买
 *
 * 提交下单后弹出支付面板；支付成功或结果未确认时进订单详情页 [ShopOrderDetailScreen]（替换本页）。
 */
data class ShopOrderConfirmScreen(
    val fromCart: Boolean,
    val skuId: Long = 0L,
    val quantity: Int = 0,
    val goodsId: Long = 0L,
) : Screen {

    /**
     * All totals are derived from groups and createdOrder on each recomposition, while pay sheet,
     * password sheet and teen dialog visibility live in local remembered state rather than in the
     * model.
     */
    @Composable
    override fun Content() {
        // The tag joins all four constructor arguments, so confirm screens opened with different
        // entries get distinct models; e.g. fromCart=false, skuId=5, quantity=2, goodsId=0 gives
        // the tag orderConfirm:false:5:2:0.
        val model = rememberScreenModel(tag = "orderConfirm:$fromCart:$skuId:$quantity:$goodsId") {
            ShopOrderConfirmScreenModel(fromCart, skuId, quantity, goodsId)
        }
        // Each collectAsState turns a model StateFlow into Compose state, so any model update
        // recomposes the parts of this screen that read it.
        val groups by model.groups.collectAsState()
        val address by model.address.collectAsState()
        val remark by model.remark.collectAsState()
        val isLoading by model.isLoading.collectAsState()
        val isSubmitting by model.isSubmitting.collectAsState()
        val paying by model.paying.collectAsState()
        val errorMessage by model.errorMessage.collectAsState()
        val createdOrder by model.createdOrder.collectAsState()
        // currentOrThrow throws if no Voyager Navigator is present in the composition, so this
        // screen must be shown inside one.
        val navigator = LocalNavigator.currentOrThrow
        val scope = rememberCoroutineScope()

        // 从地址页选完回传的地址
        val pickedAddress by ShopAddressBus.picked.collectAsState()
        // Keyed on the picked value, so each new pick runs once; it is applied to the model and
        // then the bus is cleared so the same pick is not applied again, and a later null value
        // makes the let a no-op.
        LaunchedEffect(pickedAddress) {
            pickedAddress?.let {
                model.applyAddress(it)
                ShopAddressBus.clearPicked()
            }
        }

        // 支付面板：订单生成后拉支付渠道配置，展示弹窗；类型选择 / 余额密码输入 / 确认一体。
        var channelsConfig by remember { mutableStateOf(PaymentChannelsConfig()) }
        // Recomputed from channelsConfig on every recomposition; until the fetch below assigns a
        // result, it is built from a default PaymentChannelsConfig.
        val payChannels = enabledPayChannels(channelsConfig)
        var showPaySheet by remember { mutableStateOf(false) }
        var showPwdSheet by remember { mutableStateOf(false) }
        // Set as soon as a method is picked in the pay sheet, so onDismiss can tell a plain close
        // (which toasts that the order is kept) from a close that follows a selection.
        var payStarted by remember { mutableStateOf(false) }
        // Shared by the submit, pay and startPay paths; any of them set it to true when
        // TeenModeGuard blocks, and the dialog below clears it.
        var showTeenBlock by remember { mutableStateOf(false) }

        // createdOrder 就绪（提交下单成功）→ 自动弹支付面板（可取消，订单已生成）
        LaunchedEffect(createdOrder) {
            // The effect restarts whenever createdOrder changes, but only a non-null order fetches
            // channels and opens the sheet.
            if (createdOrder != null) {
                channelsConfig = try {
                    AppConfigApi.getPaymentChannels(false)
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so that leaving the composition cancels the effect
                    // instead of falling through to the default config and opening the sheet.
                    throw e
                } catch (e: Exception) {
                    // 拉取失败时使用默认渠道配置
                    PaymentChannelsConfig()
                }
                // Runs after either a fetched or a default config, so the sheet opens even when
                // the fetch failed; the balance option in ShopOrderPaySheet does not depend on
                // that config.
                showPaySheet = true
            }
        }

        // Amounts are in cents. Example: goods 1000 and 2500 with freight 500 and null give
        // goodsTotal 3500, freightTotal 500 (null counts as 0) and hasAllFreight false.
        val goodsTotal = groups.sumOf { it.goodsAmountCents }
        val freightTotal = groups.sumOf { it.freightCents ?: 0L }
        // False for an empty list as well, so the summary and bottom bar show freight as to be
        // calculated when there are no groups.
        val hasAllFreight = groups.isNotEmpty() && groups.all { it.freightCents != null }
        // Before an order exists this is the local estimate, e.g. 3500 + 500 = 4000; once created,
        // the server's amountCents replaces it everywhere.
        val payAmount = createdOrder?.amountCents ?: (goodsTotal + freightTotal)

        val density = LocalDensity.current
        // The keyboard counts as visible whenever its bottom inset is above zero; the bottom bar
        // uses this to choose between imePadding and navigationBarsPadding.
        val imeVisible = WindowInsets.ime.asPaddingValues().calculateBottomPadding() > 0.dp

        Box(modifier = Modifier.fillMaxSize()) {
            Column(
                modifier = Modifier.fillMaxSize().background(ShopColors.pageBg),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Back always pops; the toast only adds a reminder when an order already exists
                // but may still be unpaid.
                ShopTopBar(
                    title = "确认订单",
                    onBack = {
                        // 订单已生成后返回：提示可在订单里继续付款
                        if (createdOrder != null) {
                            AppToast.show("订单已生成，可在订单里继续付款")
                        }
                        navigator.pop()
                    },
                )

                when {
                    // The spinner shows only on a first load with no groups and no error; an error
                    // replaces the list, and a reload that already has groups keeps the list
                    // visible.
                    isLoading && groups.isEmpty() && errorMessage.isBlank() -> ShopLoading(Modifier.weight(1f))
                    errorMessage.isNotBlank() -> ShopEmptyState(
                        text = errorMessage,
                        actionText = "返回",
                        onAction = { navigator.pop() },
                        modifier = Modifier.weight(1f),
                    )
                    else -> LazyColumn(
                        modifier = Modifier.weight(1f),
                        contentPadding = PaddingValues(vertical = 8.dp),
                    ) {
                        // 收货地址卡：含实物商品时地址为必填
                        item(key = "address") {
                            // An address is required when any group holds physical goods; the
                            // click stores the current address id (0 when none) on the bus before
                            // opening the list in select mode, and the pick returns through
                            // ShopAddressBus.picked.
                            ShopAddressSection(
                                address,
                                needsAddress = groups.any { it.hasPhysical },
                                onClick = {
                                    ShopAddressBus.setCurrent(address?.id ?: 0L)
                                    navigator.push(ShopAddressListScreen(selectMode = true))
                                },
                            )
                        }
                        // 已生成的订单摘要（若有）
                        createdOrder?.let { order ->
                            item(key = "created") { ShopOrderCreatedCard(order) }
                        }
                        // LazyColumn keys must be unique, so each merchantId may appear in at most
                        // one group.
                        items(groups, key = { it.merchantId.toString() }) { g -> ShopConfirmGroupCard(g) }
                        item(key = "remark") {
                            // The field shows the model's remark and writes each edit back through
                            // setRemark, so the text survives recomposition only through the
                            // model.
                            ShopRemarkCard(remark, onRemarkChange = { model.setRemark(it) })
                        }
                        item(key = "summary") {
                            // Receives the derived totals above; payAmount here already reflects
                            // the created order when there is one.
                            ShopConfirmSummaryCard(goodsTotal, freightTotal, hasAllFreight, payAmount)
                        }
                        // 底部说明文字
                        item(key = "hint") {
                            Text(
                                "本商品支持本页付款；若长时间不支付，系统会自动取消订单释放库存。",
                                modifier = Modifier.padding(horizontal = 4.dp, vertical = 8.dp),
                            )
                        }
                    }
                }

                // busy merges submitting and paying so the single button blocks repeat taps in
                // both phases.
                ShopConfirmBottomBar(
                    amountCents = payAmount,
                    freightKnown = hasAllFreight,
                    created = createdOrder != null,
                    busy = isSubmitting || paying,
                    canSubmit = groups.isNotEmpty(),
                    onSubmit = {
                        if (TeenModeGuard.isBlocked()) {
                            // Submitting is blocked in teen mode before any order is created.
                            showTeenBlock = true
                        } else {
                            model.submit()
                        }
                    },
                    onPay = {
                        // 青少年模式禁付款：拦截并弹提示
                        if (TeenModeGuard.isBlocked()) {
                            showTeenBlock = true
                        } else {
                            // payStarted is reset so that closing the reopened sheet without a
                            // choice shows the keep-order toast again.
                            payStarted = false
                            showPaySheet = true
                        }
                    },
                    imeVisible = imeVisible,
                )
            }

            // 支付方式选择：余额走密码流程，其他直接支付。
            if (showPaySheet && createdOrder != null) {
                // The !! is needed because a delegated state property cannot be smart-cast, even
                // though the if above checked it; the sheet shows the created order's amount, not
                // the local estimate.
                ShopOrderPaySheet(
                    amountCents = createdOrder!!.amountCents,
                    channels = payChannels,
                    onSelect = { payType ->
                        payStarted = true
                        if (payType == BALANCE_PAY_TYPE) {
                            showPwdSheet = true
                        } else {
                            // Non-balance channels go straight to startPay with their payMethod as
                            // provider and no password.
                            startPay(scope, { showTeenBlock = it }, model, navigator, payType)
                        }
                    },
                    onDismiss = {
                        showPaySheet = false
                        // 未选择任何支付方式就关闭：提示订单保留、可稍后支付
                        if (!payStarted) AppToast.show("订单已生成，可稍后支付")
                        payStarted = false
                    },
                )
            }

            // 余额支付密码
            if (showPwdSheet) {
                // Closing without verifying only hides the sheet; a verified password hides it and
                // pays by balance with that password.
                PaymentPasswordSheet(
                    onDismiss = { showPwdSheet = false },
                    onVerified = { pwd ->
                        showPwdSheet = false
                        startPay(scope, { showTeenBlock = it }, model, navigator, BALANCE_PAY_TYPE, pwd)
                    },
                )
            }
            if (showTeenBlock) {
                // Clearing the flag on dismiss lets any later blocked tap show the dialog again.
                TeenModeBlockDialog(onDismiss = { showTeenBlock = false }, action = "购买商品")
            }
        }
    }

    /** 发起一次支付；支付成功 / 结果未确认 → 进订单详情页，未完成则仅提示。 */
    private fun startPay(
        scope: CoroutineScope,
        showTeenBlock: (Boolean) -> Unit,
        model: ShopOrderConfirmScreenModel,
        navigator: Navigator,
        provider: String,
        payPassword: String? = null,
    ) {
        // 青少年模式禁付款
        if (TeenModeGuard.isBlocked()) {
            // Checked again here because startPay is also reached from the password sheet, after
            // the earlier checks have passed.
            showTeenBlock(true)
            return
        }
        // Runs in the composition's scope, so the pay call is cancelled if Content leaves the
        // composition.
        scope.launch {
            val result = model.pay(provider, payPassword)
            // The order id is read after pay returns, from the model's current createdOrder.
            val orderId = model.createdOrder.value?.orderId
            when {
                // 支付成功 → 进订单详情页
                result.paid -> {
                    AppToast.show("支付成功")
                    gotoOrderDetail(navigator, orderId)
                }
                // 结果未确认 → 提示后也进订单详情页
                result.uncertain -> {
                    AppToast.show(
                        result.message.ifBlank { "支付结果未确认，请在订单里查看" }
                    )
                    gotoOrderDetail(navigator, orderId)
                }
                // 支付未完成 → 仅提示
                else -> AppToast.show(result.message.ifBlank { "支付未完成，可稍后继续支付" })
            }
        }
    }

    /**
     * 跳订单详情页（替换本页，确认页不留在后退栈）；没有有效订单 id 时直接返回。
     */
    private fun gotoOrderDetail(
        navigator: Navigator,
        orderId: Long?,
    ) {
        // Only a positive id opens details; null or 0 (e.g. an order value missing after pay) just
        // pops this screen.
        if (orderId != null && orderId > 0) {
            navigator.replace(ShopOrderDetailScreen(orderId))
        } else {
            navigator.pop()
        }
    }
}

/** 商城·订单确认页组件：地址卡、分商家商品卡、建单提示卡、留言卡、汇总卡、底部栏、支付方式抽屉。 */

private const val BALANCE_PAY_TYPE = "balance"

/** 地址卡：点击整张卡触发 [onClick]。 */
@Composable
fun ShopAddressSection(address: ShopAddress?, needsAddress: Boolean, onClick: () -> Unit) {
    // Modifier order matters: the outer padding sits outside the background and click area, while
    // the inner 14dp padding sits inside them, so the whole visible card is clickable.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 5.dp)
            .background(ShopColors.cardBg, RoundedCornerShape(10.dp))
            .clickableNoRipple(onClick)
            .padding(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Iconsax.Outline.Location, null, modifier = Modifier.size(20.dp), tint = ShopColors.accent)
            Spacer(Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                if (address != null) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            address.receiverName.ifBlank { "收货人" },
                            color = ShopColors.titleText,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(address.receiverPhone, color = ShopColors.subText, fontSize = 13.sp)
                        // isDefault is an integer flag; only the value 1 shows the default tag.
                        if (address.isDefault == 1) {
                            Spacer(Modifier.width(8.dp))
                            Text(
                                "默认",
                                modifier = Modifier
                                    .background(ShopColors.accentSoft, RoundedCornerShape(3.dp))
                                    .padding(horizontal = 5.dp, vertical = 2.dp),
                                color = ShopColors.accent,
                                fontSize = 10.sp,
                            )
                        }
                    }
                    Spacer(Modifier.height(6.dp))
                    // Region and detail are joined with a space, skipping blank parts; if both are
                    // blank the line is empty.
                    Text(
                        listOfNotNull(
                            address.regionText.takeIf { it.isNotBlank() },
                            address.detail.takeIf { it.isNotBlank() },
                        ).joinToString(" "),
                        color = ShopColors.subText,
                        fontSize = 13.sp,
                        lineHeight = 19.sp,
                    )
                } else {
                    // 无地址：提示选择；虚拟商品（needsAddress=false）说明可不填
                    Text("请选择收货地址", color = ShopColors.accent, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                    Spacer(Modifier.height(4.dp))
                    // needsAddress only changes the hint text here; the card is clickable either
                    // way.
                    Text(
                        if (needsAddress) "还没有选地址，点击这里选择或新增" else "本单为虚拟商品，可不填收货地址",
                        color = ShopColors.hintText,
                        fontSize = 11.sp,
                    )
                }
            }
            Spacer(Modifier.width(8.dp))
            Icon(Iconsax.Outline.ArrowRight2, null, modifier = Modifier.size(16.dp), tint = ShopColors.hintText)
        }
    }
}

/** 商家组卡：商家头 + 商品行 + 逐单小计（商品金额 + 运费，运费未知时显示「下单后计算」）。 */
@Composable
fun ShopConfirmGroupCard(group: ShopConfirmGroup) {
    // The per-group payable adds freight as 0 when unknown; e.g. goods 1990 with null freight
    // shows a subtotal of 1990 followed by the +freight hint.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 5.dp)
            .background(ShopColors.cardBg, RoundedCornerShape(10.dp)),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                group.merchantName.ifBlank { "商家" },
                color = ShopColors.titleText,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.weight(1f))
            // The physical tag mirrors the hasPhysical flag that also makes the address required
            // in Content.
            if (group.hasPhysical) Text("含实物", color = ShopColors.hintText, fontSize = 11.sp)
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 14.dp)
                .height(0.5.dp)
                .background(ShopColors.divider),
        )
        group.items.forEach { ShopConfirmItemRow(it) }
        // 逐单小计：商品金额 + 运费（运费未知时显「下单后计算」，小计后缀「+运费」）
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp)) {
            ShopConfirmAmountLine("商品金额", "¥" + shopYuan(group.goodsAmountCents))
            Spacer(Modifier.height(4.dp))
            // A null freight shows the to-be-calculated text instead of an amount; zero freight
            // still shows as an amount.
            ShopConfirmAmountLine("运费", group.freightCents?.let { "¥" + shopYuan(it) } ?: "下单后计算")
            Spacer(Modifier.height(4.dp))
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Spacer(Modifier.weight(1f))
                Text("小计 ", color = ShopColors.subText, fontSize = 12.sp)
                val payable = group.goodsAmountCents + (group.freightCents ?: 0L)
                Text(
                    "¥" + shopYuan(payable),
                    color = ShopColors.accent,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                if (group.freightCents == null) Text(" +运费", color = ShopColors.hintText, fontSize = 11.sp)
            }
        }
    }
}

@Composable
private fun ShopConfirmItemRow(item: ShopConfirmItem) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A blank cover URL shows a grey cart placeholder of the same 76dp size, so rows stay
        // aligned.
        if (item.cover.isNotBlank()) {
            AsyncImage(
                model = item.cover,
                contentDescription = null,
                modifier = Modifier
                    .size(76.dp)
                    .background(ShopColors.tagBg, RoundedCornerShape(8.dp)),
                contentScale = ContentScale.Crop,
            )
        } else {
            Box(
                modifier = Modifier
                    .size(76.dp)
                    .background(ShopColors.tagBg, RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Iconsax.Outline.ShoppingCart, null, modifier = Modifier.size(24.dp), tint = Color(0xFFD1D5DB))
            }
        }
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                item.title.ifBlank { "商品" },
                color = ShopColors.titleText,
                fontSize = 14.sp,
                lineHeight = 19.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            if (item.specName.isNotBlank()) {
                Spacer(Modifier.height(5.dp))
                Text(
                    item.specName,
                    color = ShopColors.hintText,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Shows the unit price; the quantity on the right is not multiplied in.
                ShopPriceText(item.priceCents, symbolSize = 10, priceSize = 14)
                Spacer(Modifier.weight(1f))
                Text("x${item.quantity}", color = ShopColors.subText, fontSize = 13.sp)
            }
        }
    }
}

@Composable
private fun ShopConfirmAmountLine(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = ShopColors.subText, fontSize = 12.sp)
        Spacer(Modifier.weight(1f))
        Text(value, color = ShopColors.titleText, fontSize = 12.sp)
    }
}

/** 建单成功提示：待付款 + 金额明细 + 超时关闭提醒。 */
@Composable
fun ShopOrderCreatedCard(created: ShopOrderCreated) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 5.dp)
            .background(ShopColors.accentSoft, RoundedCornerShape(10.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        // More than one merchant means the order was split, and the count is shown.
        Text(
            if (created.merchantCount > 1) "订单已生成，已按 ${created.merchantCount} 个商家拆单，待付款"
            else "订单已生成，待付款",
            color = ShopColors.accent,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
        Spacer(Modifier.height(4.dp))
        // Falls back to the numeric orderId when orderNo is blank.
        Text("订单号 ${created.orderNo.ifBlank { created.orderId.toString() }}", color = ShopColors.subText, fontSize = 11.sp)
        Spacer(Modifier.height(4.dp))
        Text(
            "应付 ¥${shopYuan(created.amountCents)}（商品 ¥${shopYuan(created.goodsAmountCents)} + 运费 ¥${shopYuan(created.freightCents)}）",
            color = ShopColors.subText,
            fontSize = 11.sp,
        )
        // The timeout reminder appears only when the order has an expiry.
        if (created.expireAt != null) {
            Spacer(Modifier.height(4.dp))
            Text("请在订单超时前完成付款，超时后订单会自动关闭", color = ShopColors.hintText, fontSize = 11.sp)
        }
    }
}

/** 留言卡：买家给商家的留言，可空，显示字数 / 200。 */
@Composable
fun ShopRemarkCard(remark: String, onRemarkChange: (String) -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 5.dp)
            .background(ShopColors.cardBg, RoundedCornerShape(10.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        Text("订单留言", color = ShopColors.titleText, fontSize = 14.sp)
        Spacer(Modifier.height(8.dp))
        // maxLines limits the visible lines to three and does not limit the text length.
        BasicTextField(
            value = remark,
            onValueChange = onRemarkChange,
            modifier = Modifier.fillMaxWidth().registerImeTapRegion(),
            textStyle = TextStyle(color = ShopColors.titleText, fontSize = 13.sp),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
            maxLines = 3,
            cursorBrush = SolidColor(ShopColors.accent),
            decorationBox = { inner ->
                if (remark.isEmpty()) {
                    Text("选填：对发货、规格的要求（200 字以内）", color = ShopColors.hintText, fontSize = 13.sp)
                }
                inner()
            },
        )
        Spacer(Modifier.height(6.dp))
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            Spacer(Modifier.weight(1f))
            // Shows remark.length, which counts UTF-16 code units, against 200.
            Text("${remark.length}/200", color = ShopColors.hintText, fontSize = 11.sp)
        }
    }
}

/** 汇总卡：商品金额 + 运费 + 合计，运费未知时标注「不含运费」。 */
@Composable
fun ShopConfirmSummaryCard(goodsAmountCents: Long, freightCents: Long, freightKnown: Boolean, payableCents: Long) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 5.dp)
            .background(ShopColors.cardBg, RoundedCornerShape(10.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        ShopConfirmAmountLine("商品金额", "¥" + shopYuan(goodsAmountCents))
        Spacer(Modifier.height(6.dp))
        // Unknown freight shows the calculate-after-ordering text, and the total line adds a
        // freight-not-included label.
        ShopConfirmAmountLine("运费", if (freightKnown) "¥" + shopYuan(freightCents) else "下单后计算")
        Spacer(Modifier.height(8.dp))
        Box(modifier = Modifier.fillMaxWidth().height(0.5.dp).background(ShopColors.divider))
        Spacer(Modifier.height(8.dp))
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("合计", color = ShopColors.titleText, fontSize = 14.sp)
            if (!freightKnown) {
                Spacer(Modifier.width(6.dp))
                Text("不含运费", color = ShopColors.hintText, fontSize = 11.sp)
            }
            Spacer(Modifier.weight(1f))
            Text(
                "¥" + shopYuan(payableCents),
                color = ShopColors.accent,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/** 底部栏：未建单 = 提交订单；已建单 = 去支付。 */
@Composable
fun ShopConfirmBottomBar(
    amountCents: Long,
    freightKnown: Boolean,
    created: Boolean,
    busy: Boolean,
    canSubmit: Boolean,
    onSubmit: () -> Unit,
    onPay: () -> Unit,
    imeVisible: Boolean,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(ShopColors.cardBg)
            // 键盘弹出时整栏按 imePadding 避让键盘，否则让出导航栏
            .then(if (imeVisible) Modifier.imePadding() else Modifier.navigationBarsPadding()),
    ) {
        Box(modifier = Modifier.fillMaxWidth().height(0.5.dp).background(ShopColors.divider))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // 建单后显示「应付」，否则「合计」
                    Text(if (created) "应付 " else "合计 ", color = ShopColors.subText, fontSize = 12.sp)
                    Text(
                        "¥" + shopYuan(amountCents),
                        color = ShopColors.accent,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                if (!freightKnown) {
                    Text("不含运费，以下单后金额为准", color = ShopColors.hintText, fontSize = 10.sp)
                }
            }
            // 按钮高亮：已建单时非进行中；未建单时可提交且非进行中
            val submitEnabled = if (created) !busy else (canSubmit && !busy)
            Box(
                modifier = Modifier
                    .height(40.dp)
                    .background(
                        if (submitEnabled) ShopColors.accent else ShopColors.starEmpty,
                        RoundedCornerShape(20.dp),
                    )
                    .clickableNoRipple {
                        // Taps are ignored while submitting or paying, even though the button
                        // still receives them.
                        if (busy) return@clickableNoRipple
                        // Before an order exists, a tap with no groups shows the nothing-to-settle
                        // toast instead of submitting.
                        if (created) onPay() else if (canSubmit) onSubmit()
                        else AppToast.show("没有可结算的商品")
                    }
                    .padding(horizontal = 28.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    if (created) (if (busy) "支付中…" else "去支付")
                    else (if (busy) "提交中…" else "提交订单"),
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}

/** 支付方式底部抽屉：余额支付 + 传入的支付渠道。 */
@Composable
fun ShopOrderPaySheet(
    amountCents: Long,
    channels: List<PayChannel>,
    onSelect: (payMethod: String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Each option calls onSelect first and then the sheet's own dismiss, so the caller's selection
    // state is set before the sheet closes.
    AppBottomSheet(title = "选择支付方式", onDismiss = onDismiss) { dismiss ->
        BottomSheetOption(
            label = "余额支付",
            selected = false,
            subtitle = "应付 ¥${shopYuan(amountCents)}",
            leadingContent = { Icon(Iconsax.Outline.Wallet2, null, modifier = Modifier.size(24.dp), tint = ShopColors.accent) },
            onClick = { onSelect(BALANCE_PAY_TYPE); dismiss() },
        )
        // With no channels, balance stays the only option and a note says no others are available.
        if (channels.isEmpty()) {
            Spacer(Modifier.height(10.dp))
            Text("当前暂无其他可用支付方式", color = ShopColors.hintText, fontSize = 12.sp, modifier = Modifier.padding(4.dp))
        }
        channels.forEach { channel ->
            Spacer(Modifier.height(10.dp))
            // The channel label gets the pay suffix, and its payMethod is what reaches startPay as
            // provider.
            BottomSheetOption(
                label = "${channel.label}支付",
                selected = false,
                leadingContent = { Icon(painterResource(channel.icon), null, modifier = Modifier.size(24.dp), tint = Color.Unspecified) },
                onClick = { onSelect(channel.payMethod); dismiss() },
            )
        }
    }
}
