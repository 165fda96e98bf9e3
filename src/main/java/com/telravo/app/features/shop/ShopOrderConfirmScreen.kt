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

    @Composable
    override fun Content() {
        // The tag carries every constructor argument, so each entry (cart, single SKU with its
        // quantity, or whole goods) gets its own model instead of reusing another entry's.
        val model = rememberScreenModel(tag = "orderConfirm:$fromCart:$skuId:$quantity:$goodsId") {
            ShopOrderConfirmScreenModel(fromCart, skuId, quantity, goodsId)
        }
        val groups by model.groups.collectAsState()
        val address by model.address.collectAsState()
        val remark by model.remark.collectAsState()
        val isLoading by model.isLoading.collectAsState()
        val isSubmitting by model.isSubmitting.collectAsState()
        val paying by model.paying.collectAsState()
        val errorMessage by model.errorMessage.collectAsState()
        val createdOrder by model.createdOrder.collectAsState()
        val navigator = LocalNavigator.currentOrThrow
        val scope = rememberCoroutineScope()

        // 从地址页选完回传的地址
        val pickedAddress by ShopAddressBus.picked.collectAsState()
        // The effect is keyed on the picked value. Clearing it after applying means the same pick
        // is not applied again when this screen returns or recomposes.
        LaunchedEffect(pickedAddress) {
            pickedAddress?.let {
                model.applyAddress(it)
                ShopAddressBus.clearPicked()
            }
        }

        // 支付面板：订单生成后拉支付渠道配置，展示弹窗；类型选择 / 余额密码输入 / 确认一体。
        var channelsConfig by remember { mutableStateOf(PaymentChannelsConfig()) }
        val payChannels = enabledPayChannels(channelsConfig)
        var showPaySheet by remember { mutableStateOf(false) }
        var showPwdSheet by remember { mutableStateOf(false) }
        var payStarted by remember { mutableStateOf(false) }
        var showTeenBlock by remember { mutableStateOf(false) }

        // createdOrder 就绪（提交下单成功）→ 自动弹支付面板（可取消，订单已生成）
        LaunchedEffect(createdOrder) {
            if (createdOrder != null) {
                // If fetching the config fails, the sheet still opens using the default
                // PaymentChannelsConfig.
                channelsConfig = try {
                    AppConfigApi.getPaymentChannels(false)
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so that leaving the screen stops the effect instead
                    // of falling through to the default config and opening the sheet.
                    throw e
                } catch (e: Exception) {
                    // 拉取失败时使用默认渠道配置
                    PaymentChannelsConfig()
                }
                showPaySheet = true
            }
        }

        val goodsTotal = groups.sumOf { it.goodsAmountCents }
        val freightTotal = groups.sumOf { it.freightCents ?: 0L }
        // Null freight is counted as 0 in freightTotal, but any null makes hasAllFreight false.
        // For example, freights 500 and null give freightTotal 500 with hasAllFreight false. An
        // empty list is also false.
        val hasAllFreight = groups.isNotEmpty() && groups.all { it.freightCents != null }
        // Before an order exists, the amount is computed locally, for example 12000 + 800 = 12800
        // cents. Once an order exists, the order's amountCents always wins.
        val payAmount = createdOrder?.amountCents ?: (goodsTotal + freightTotal)

        val density = LocalDensity.current
        val imeVisible = WindowInsets.ime.asPaddingValues().calculateBottomPadding() > 0.dp

        Box(modifier = Modifier.fillMaxSize()) {
            Column(
                modifier = Modifier.fillMaxSize().background(ShopColors.pageBg),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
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
                    // The spinner shows only while nothing has loaded and there is no error. An
                    // error message takes precedence over any loaded groups.
                    isLoading && groups.isEmpty() && errorMessage.isBlank() -> ShopLoading(Modifier.weight(1f))
                    errorMessage.isNotBlank() -> ShopEmptyState(
                        title = errorMessage,
                        actionLabel = "返回",
                        onAction = { navigator.pop() },
                        modifier = Modifier.weight(1f),
                    )
                    else -> LazyColumn(
                        modifier = Modifier.weight(1f),
                        contentPadding = PaddingValues(vertical = 8.dp),
                    ) {
                        // 收货地址卡：含实物商品时地址为必填
                        item(key = "address") {
                            ShopAddressSection(
                                address,
                                required = groups.any { it.hasPhysical },
                                onClick = {
                                    ShopAddressBus.setCurrent(address?.id ?: 0L)
                                    navigator.push(ShopAddressListScreen(fromConfirm = true))
                                },
                            )
                        }
                        // 已生成的订单摘要（若有）
                        createdOrder?.let { order ->
                            item(key = "created") { ShopOrderCreatedCard(order) }
                        }
                        // The merchantId is the item key, so each merchant must appear in at most
                        // one group. Lazy list keys have to be unique.
                        items(groups, key = { it.merchantId.toString() }) { g -> ShopConfirmGroupCard(g) }
                        item(key = "remark") {
                            ShopRemarkCard(remark, onRemarkChange = { model.setRemark(it) })
                        }
                        item(key = "summary") {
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

                ShopConfirmBottomBar(
                    payAmount = payAmount,
                    hasFreight = hasAllFreight,
                    hasOrder = createdOrder != null,
                    submitting = isSubmitting || paying,
                    enabled = groups.isNotEmpty(),
                    onSubmit = {
                        if (TeenModeGuard.isBlocked()) {
                            showTeenBlock = true
                        } else {
                            // Submitting creates the order. The pay sheet then opens from the
                            // createdOrder effect above, not from here.
                            model.submit()
                        }
                    },
                    onPay = {
                        // 青少年模式禁付款：拦截并弹提示
                        if (TeenModeGuard.isBlocked()) {
                            showTeenBlock = true
                        } else {
                            // This is reset so that dismissing the reopened sheet without choosing
                            // a channel shows the "pay later" toast again.
                            payStarted = false
                            showPaySheet = true
                        }
                    },
                    insetsAware = imeVisible,
                )
            }

            // 支付方式选择：余额走密码流程，其他直接支付。
            if (showPaySheet && createdOrder != null) {
                ShopOrderPaySheet(
                    amountCents = createdOrder!!.amountCents,
                    channels = payChannels,
                    onSelectChannel = { payType ->
                        payStarted = true
                        if (payType == "balance") {
                            // For balance, only the password sheet opens here. The payment starts
                            // after the password is confirmed, and the pay sheet stays as it is.
                            showPwdSheet = true
                        } else {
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
                // Confirming closes the password sheet before paying. Dismissing it leaves the pay
                // sheet open without paying.
                PaymentPasswordSheet(
                    onDismiss = { showPwdSheet = false },
                    onConfirm = { pwd ->
                        showPwdSheet = false
                        startPay(scope, { showTeenBlock = it }, model, navigator, "balance", pwd)
                    },
                )
            }
            if (showTeenBlock) {
                TeenModeBlockDialog(onDismiss = { showTeenBlock = false }, actionName = "购买商品")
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
            showTeenBlock(true)
            return
        }
        scope.launch {
            val result = model.pay(provider, payPassword)
            // The orderId is read after pay() returns, from the model's current order.
            val orderId = model.createdOrder.value?.orderId
            // Only paid and uncertain results leave this screen. Any other result keeps the user
            // here with the order, so they can try another channel.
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
        // A null or non-positive id has no detail page to open, so the screen is popped instead.
        if (orderId != null && orderId > 0) {
            navigator.replace(ShopOrderDetailScreen(orderId))
        } else {
            navigator.pop()
        }
    }
}
