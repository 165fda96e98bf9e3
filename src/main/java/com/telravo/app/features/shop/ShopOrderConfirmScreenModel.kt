/*
 * Builds order-confirmation state for either a cart checkout or a single direct purchase, then
 * creates the order and drives payment. Construction consumes the cart selection snapshot once and
 * starts load, which fetches the default address and then cart or goods-detail data into merchant
 * groups. load also sets wholeCart, which decides whether submit sends source "cart" with no items
 * or "direct" with explicit (skuId, qty) pairs. The order created by submit blocks any second
 * submit, and pay works on it, always letting the order-sync result decide success.
 */
package com.telravo.app.features.shop

import com.telravo.app.api.model.ShopCartItem
import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.ShopApi
import com.telravo.app.api.model.ShopAddress
import com.telravo.app.api.model.ShopOrderCreated
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ApiException
import com.telravo.app.core.payment.PayOutcome
import com.telravo.app.core.payment.payWithChannel
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.util.AppLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

const val SHOP_ORDER_REMARK_MAX = 200

/** 购物车行映射确认项。 */
internal fun ShopCartItem.toConfirmItem(quantity: Int): ShopConfirmItem = ShopConfirmItem(
    skuId = skuId,
    title = title,
    specName = specName,
    cover = cover.ifBlank { specImage },
    priceCents = priceCents,
    quantity = if (quantity > 0) quantity else this.quantity,
    goodsType = goodsType,
)

/**
 * 商城下单确认页 ScreenModel
 *
 * fromCart=true：购物车结算
 *   - 打开确认页时调 `ShopApi.getCart()`，并通过 `ShopCartSelection.consume()` 读取勾选快照；
 *   - 无快照 → "整单"模式（结算全部非失效商品，下单走 source=cart）；
 *   - 有快照 → 按 skuId+qty 过滤/覆写购物车项，只展示勾选的，下单传 items 局部下单。
 * fromCart=false：立即购买（source=direct，items=[{skuId,qty}]），复用同一数据结构。
 */
class ShopOrderConfirmScreenModel(
    private val fromCart: Boolean,
    private val skuId: Long,
    private val quantity: Int,
    /** 立即购买时需要的商品 id；fromCart 为 false 且 goodsId<=0 直接报错 */
    private val goodsId: Long,
) : ScreenModel {

    // Only the load paths write this list; submit builds its order items from it and needsAddress
    // scans it.
    private val _groups = MutableStateFlow<List<ShopConfirmGroup>>(emptyList())
    internal val groups: StateFlow<List<ShopConfirmGroup>> = _groups.asStateFlow()

    /** 当前收货地址（无默认地址时为 null） */
    private val _address = MutableStateFlow<ShopAddress?>(null)
    val address: StateFlow<ShopAddress?> = _address.asStateFlow()

    private val _remark = MutableStateFlow("")
    val remark: StateFlow<String> = _remark.asStateFlow()

    // It starts true because init launches load immediately, so the screen never shows an empty
    // page before the first fetch.
    private val _isLoading = MutableStateFlow(true)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _isSubmitting = MutableStateFlow(false)
    val isSubmitting: StateFlow<Boolean> = _isSubmitting.asStateFlow()

    private val _paying = MutableStateFlow(false)
    val paying: StateFlow<Boolean> = _paying.asStateFlow()

    /** 非空时展示全屏错误态（含重试） */
    private val _errorMessage = MutableStateFlow("")
    val errorMessage: StateFlow<String> = _errorMessage.asStateFlow()

    /** 下单成功后的结果；非空 → Screen 进入支付态 */
    private val _createdOrder = MutableStateFlow<ShopOrderCreated?>(null)
    val createdOrder: StateFlow<ShopOrderCreated?> = _createdOrder.asStateFlow()

    /**
     * 购物车页勾选的 (skuId, qty) 快照：
     *  - 空 → 整单模式（结算购物车里全部非失效商品）
     *  - 非空 → 按此 (skuId, qty) 过滤/覆写，只展示勾选的，下单传 items 局部结算
     * 仅 fromCart=true 时读取一次。
     */
    private val handoverItems: List<Pair<Long, Int>> =
        if (fromCart) ShopCartSelection.consume() else emptyList()

    /**
     * 本次结算是否等同"整单"：无快照，或快照包含了购物车里全部非失效 SKU。
     * 整单 -> 下单走 source=cart；非整单 -> 下单走 source=direct 并精确传结算项。
     */
    private var wholeCart = fromCart

    // Kotlin runs property initialisers and init blocks in declaration order, so handoverItems is
    // already consumed when load reads it.
    init {
        load()
    }

    /** Screen 全屏错误态"重试"按钮 */
    fun retry() {
        // Ignoring taps during a load keeps two load coroutines from racing over groups and
        // wholeCart. handoverItems is a val, so a retry reuses the same snapshot instead of
        // consuming a new one.
        if (_isLoading.value) return
        _errorMessage.value = ""
        load()
    }

    private fun load() {
        screenModelScope.launch {
            _isLoading.value = true
            try {
                // The address is fetched first, so its failure ends the load before any goods are
                // requested and shows as the full-page error.
                loadDefaultAddress()
                if (fromCart) loadFromCart() else loadDirect()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that a disposed screen stops the coroutine instead
                // of having the generic catch below report a network error.
                throw e
            } catch (e: ApiException) {
                _errorMessage.value = e.serverMessage.ifBlank { "商品加载失败" }
                if (AppConfig.App.debug) {
                    AppLogger.w(TAG) { "加载失败: code=${e.code}, msg=${e.serverMessage}" }
                }
            } catch (e: Exception) {
                _errorMessage.value = "网络异常，请稍后重试"
                if (AppConfig.App.debug) AppLogger.w(TAG) { "加载异常: ${e.message}" }
            } finally {
                _isLoading.value = false
            }
        }
    }

    private suspend fun loadDefaultAddress() {
        // 地址失败整页报错：无默认地址不影响继续浏览确认页，但硬要求时由 submit 校验
        val list = ShopApi.getAddresses().list
        // Only an entry with isDefault equal to 1 is taken. With none, address stays null and
        // submit asks for one when needsAddress is true.
        val def = list.firstOrNull { it.isDefault == 1 }
        _address.value = def
        if (AppConfig.App.debug) {
            AppLogger.i(TAG) { "地址: 共 ${list.size} 条, 默认=${def?.id ?: "无"}" }
        }
    }

    private suspend fun loadFromCart() {
        val cart = ShopApi.getCart()
        // 只展示可结算商品，过滤失效行
        val valid = cart.groups.map { g -> g to g.items.filterNot { it.invalid } }
            .filter { (_, items) -> items.isNotEmpty() }
        val validSkuIds = valid.flatMap { (_, items) -> items }.map { it.skuId }.toSet()
        if (validSkuIds.isEmpty()) {
            _errorMessage.value = "购物车里没有可结算的商品"
            return
        }
        // 有快照 handoverItems：只保留 skuId 仍在购物车且非失效的勾选项，数量以快照为准。
        // 快照全部失效 -> 提示重选。
        val checked = if (handoverItems.isEmpty()) {
            emptyMap()
        } else {
            // Pairs whose skuId is not valid are dropped. Duplicate skuIds collapse, and toMap
            // keeps the last quantity.
            handoverItems
                .filter { (sId, _) -> sId in validSkuIds }
                .toMap()
        }
        if (handoverItems.isNotEmpty() && checked.isEmpty()) {
            _errorMessage.value = "所选的商品已失效，请返回购物车重新选择"
            return
        }
        // 快照存在且包含了购物车全部非失效 SKU、数量也与购物车一致 -> 等同整单；无快照直接走整单。
        wholeCart = checked.isEmpty() || (checked.keys.containsAll(validSkuIds) &&
            valid.all { (_, items) -> items.all { checked[it.skuId] == it.quantity } })
        // With valid cart rows A×2 and B×1, the snapshot {A:2, B:1} counts as the whole cart, but
        // {A:2} or {A:3, B:1} does not. Freight is then shown only in the whole-cart case, and
        // merchants left with no picked rows are dropped.
        _groups.value = valid.map { (g, items) ->
            val picked = items.filter { checked.isEmpty() || it.skuId in checked.keys }
            ShopConfirmGroup(
                merchantId = g.merchantId,
                merchantName = g.merchantName,
                // 有快照时数量取快照，否则取购物车数量
                items = picked.map { cart ->
                    cart.toConfirmItem(checked[cart.skuId] ?: cart.quantity)
                },
                freightCents = if (wholeCart) g.freightCents else null,
            )
        }.filter { it.items.isNotEmpty() }
        if (AppConfig.App.debug) {
            AppLogger.i(
                TAG,
                { "购物车结算: 勾选=${checked.takeIf { it.isNotEmpty() }?.size ?: "全部"}" +
                    ", 整单=$wholeCart, 商家=${_groups.value.size}" },
            )
        }
    }

    private suspend fun loadDirect() {
        // A goodsId of zero or below cannot be looked up, so the page shows an error without
        // calling the API.
        if (goodsId <= 0) {
            _errorMessage.value = "商品信息不完整，请返回商品页重新下单"
            return
        }
        val detail = ShopApi.getGoodsDetail(goodsId)
        // The requested skuId must still be among the goods' current SKUs. Otherwise the spec is
        // treated as removed.
        val sku = detail.skus.firstOrNull { it.id == skuId }
        if (sku == null) {
            _errorMessage.value = "该规格已下架，请返回商品页重新选择"
            return
        }
        // A quantity of zero or below falls back to 1.
        val qty = if (quantity <= 0) 1 else quantity
        _groups.value = listOf(
            ShopConfirmGroup(
                merchantId = detail.merchant.id,
                merchantName = detail.merchant.shopName,
                items = listOf(
                    ShopConfirmItem(sku.id, detail.title, sku.specName, detail.cover.ifBlank { sku.specImage }, sku.priceCents, qty, detail.goodsType),
                ),
                // 立即购买不带运费
                freightCents = null,
            ),
        )
        if (AppConfig.App.debug) AppLogger.i(TAG) { "立即购买: goodsId=$goodsId, skuId=$skuId, qty=$qty" }
    }

    /** 备注最多 200 字，超出则忽略 */
    fun setRemark(value: String) {
        if (value.length <= SHOP_ORDER_REMARK_MAX) _remark.value = value
    }

    /** 地址选择结果回写 */
    fun applyAddress(address: ShopAddress) {
        _address.value = address
        if (AppConfig.App.debug) AppLogger.i(TAG) { "选择地址: id=${address.id}" }
    }

    /** 是否需要地址（含实物商品项即需要；纯虚拟单可不填） */
    fun needsAddress(): Boolean = _groups.value.any { it.hasPhysical }

    /** 提交下单 */
    fun submit() {
        // An already created order blocks resubmission, so a second tap after success cannot
        // create a duplicate order.
        if (_isSubmitting.value || _createdOrder.value != null) return
        val data = _groups.value
        if (data.isEmpty()) {
            AppToast.show("没有可结算的商品")
            return
        }
        // A missing address and a non-positive id both count as no address. Orders without
        // physical goods skip this check.
        if (needsAddress() && (_address.value?.id ?: 0L) <= 0) {
            AppToast.show("请先选择收货地址")
            return
        }
        screenModelScope.launch {
            _isSubmitting.value = true
            try {
                // Direct purchases always reach this point with wholeCart false, so they are sent
                // as "direct" with their single (skuId, qty).
                val source = if (wholeCart) "cart" else "direct"
                // 部分勾选时把当前展示的结算行 (skuId, qty) 传给后端局部下单；整单传空列表。
                val items = if (wholeCart) emptyList() else data.flatMap { group ->
                    group.items.map { it.skuId to it.quantity }
                }
                val result = try {
                    // Address id 0 is sent when none is chosen, which only gets past the check
                    // above for orders without physical goods. The remark is trimmed only here, so
                    // setRemark's length limit also counts surrounding spaces.
                    ShopApi.createOrder(source, items, _address.value?.id ?: 0L, _remark.value.trim())
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    if (AppConfig.App.debug) {
                        AppLogger.w(TAG) { "下单失败: source=$source, ${e.message}" }
                    }
                    // A failure is only logged; createdOrder stays null, so the user can submit
                    // again.
                    return@launch
                } ?: return@launch
                // This is set only for a non-null result. The screen switches to payment on it,
                // and submit refuses to run again afterwards.
                _createdOrder.value = result
                // 通知购物车已下单
                ShopCartSelection.notifyOrderPlaced()
                if (AppConfig.App.debug) {
                    AppLogger.i(
                        TAG,
                        { "下单成功: orderId=${result.orderId}, orderNo=${result.orderNo}" +
                            ", 应付=${result.amountCents}, 拆给${result.merchantCount}个商家" },
                    )
                }
            } finally {
                // The flag is reset on every path, including the early returns, so submitting is
                // possible again after a failure.
                _isSubmitting.value = false
            }
        }
    }

    /**
     * 调起支付。后端直接返回 paid=true 时即支付成功；无 payload 时直接查单；
     * 否则调渠道 SDK（60s 兜底超时），之后以查单结果为准。
     * 失败、取消或超时都不会自动取消订单。
     *
     * 返回结构化结果（message + uncertain），由 Screen 渲染提示。
     */
    internal suspend fun pay(payType: String, payPwd: String? = null): ShopConfirmPayResult {
        val order = _createdOrder.value ?: return ShopConfirmPayResult(
            paid = false, message = "订单不存在，请返回重新下单",
        )
        // This guards against concurrent pay calls; the finally at the end clears the flag.
        if (_paying.value) return ShopConfirmPayResult(
            paid = false, message = "正在支付中",
        )
        _paying.value = true
        try {
            val result = try {
                ShopApi.pay(order.orderId, payType, payPwd)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (AppConfig.App.debug) AppLogger.w(TAG) { "发起支付失败: payType=$payType, ${e.message}" }
                // An exception while starting payment is marked uncertain because the request may
                // have reached the server. A null response falls through to a plain failure
                // without that flag.
                return ShopConfirmPayResult(
                    paid = false,
                    message = "支付失败，请稍后重试", uncertain = true,
                )
            } ?: return ShopConfirmPayResult(paid = false, message = "支付失败，请稍后重试")
            // The server reports the order paid directly, the balance case, so no channel SDK or
            // sync is needed.
            if (result.paid) {
                if (AppConfig.App.debug) {
                    AppLogger.i(TAG) { "支付成功(余额): orderId=${order.orderId}" }
                }
                return ShopConfirmPayResult(paid = true)
            }
            if (result.payPayload.isBlank()) {
                // 无 payload：直接查单确认
                val synced = syncPay(order.orderId)
                if (synced == true) return ShopConfirmPayResult(paid = true)
                if (synced == false) return ShopConfirmPayResult(
                    paid = false,
                    message = result.errorMessage.ifBlank { "支付失败，请稍后重试" },
                )
                return ShopConfirmPayResult(
                    paid = false,
                    message = result.errorMessage.ifBlank { "支付结果未确认，请到订单里查看" },
                    uncertain = true,
                )
            }
            if (AppConfig.App.debug) {
                AppLogger.i(TAG) { "调起支付: payType=$payType, payloadLen=${result.payPayload.length}" }
            }
            // 渠道支付 + 兜底超时；超时返回 null
            val outcome = withTimeoutOrNull(PAY_TIMEOUT_MS) { payWithChannel(payType, result.payPayload) }
            // 渠道返回后主动查单，以后端 paid 为"已付"的依据
            val synced = syncPay(order.orderId)
            // Here is how the branches take precedence. If the channel reports Failed but the sync
            // says paid, the result is paid. If the channel times out and the sync says unpaid,
            // the result is "支付超时". If the channel returns without failing but the sync says
            // unpaid, the else branch reports an uncertain result.
            return when {
                synced == true -> ShopConfirmPayResult(paid = true)
                synced == null -> ShopConfirmPayResult(
                    paid = false,
                    message = "支付结果未确认，请到订单里查看", uncertain = true,
                )
                outcome == null -> ShopConfirmPayResult(
                    paid = false, timeout = true,
                    message = "支付超时", uncertain = true,
                )
                outcome is PayOutcome.Failed -> ShopConfirmPayResult(
                    paid = false,
                    message = outcome.reason,
                )
                else -> ShopConfirmPayResult(
                    paid = false,
                    message = "支付结果确认中，请到订单里查看", uncertain = true,
                )
            }
        } finally {
            // The flag is cleared on every return and on exceptions, including rethrown
            // cancellation, so pay can be tried again.
            _paying.value = false
        }
    }

    /**
     * 查单确认支付结果；查单无结果时返回 null，由调用方走 uncertain 兜底。
     */
    private suspend fun syncPay(orderId: Long): Boolean? = ShopApi.syncPay(orderId)?.paid

    companion object {
        private const val TAG = "ShopOrderConfirm"

        /** 渠道 SDK 拉起后等待回调的兜底超时 */
        private const val PAY_TIMEOUT_MS = 60_000L
    }
}
