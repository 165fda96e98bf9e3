/*
 * Drives a group-buy order confirmation screen. It loads a deal and its stores, then keeps the
 * chosen SKU, store, quantity and at most one platform and one merchant coupon in state flows.
 * After every change it asks the server for a price preview through requestPreview, which numbers
 * each request so only the newest answer is applied. submit must first fill createdOrder before
 * pay can do anything. pay then delegates to the top-level groupBuyPayAndPoll, which starts the
 * payment and confirms the result with one or more payment-status queries.
 */
package com.telravo.app.features.groupbuy

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope

import com.telravo.app.api.GroupBuyApi
import com.telravo.app.api.model.GroupBuyCoupon
import com.telravo.app.api.model.GroupBuyDealDetailData
import com.telravo.app.api.model.GroupBuyDealStore
import com.telravo.app.api.model.GroupBuyOrderCreated
import com.telravo.app.api.model.GroupBuyOrderPreview
import com.telravo.app.api.model.GroupBuySku
import com.telravo.app.core.network.ApiException
import com.telravo.app.core.util.currentTimeMillis

import java.util.concurrent.CancellationException

import kotlin.random.Random

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import com.telravo.app.api.model.GroupBuyPaymentStatus
import com.telravo.app.core.payment.PayOutcome
import com.telravo.app.core.payment.payWithChannel

/**
 * 确认下单 + 支付状态机。
 *
 * 金额始终走 preview 接口计算，不在端上做订单级价格合并。
 */
class GroupBuyOrderConfirmScreenModel(
    private val dealId: String,
    private val initialSkuId: String = "",
    private val initialStoreId: String = "",
) : ScreenModel {

    private val _detail = MutableStateFlow<GroupBuyDealDetailData?>(null)
    val detail: StateFlow<GroupBuyDealDetailData?> = _detail.asStateFlow()

    private val _stores = MutableStateFlow<List<GroupBuyDealStore>>(emptyList())
    val stores: StateFlow<List<GroupBuyDealStore>> = _stores.asStateFlow()

    private val _selectedSku = MutableStateFlow<GroupBuySku?>(null)
    val selectedSku: StateFlow<GroupBuySku?> = _selectedSku.asStateFlow()

    /**
     * An empty string means no store is chosen. load sets it to initialStoreId when that id is
     * among the displayed stores, otherwise to the first store, or leaves it empty if there are
     * none.
     */
    private val _selectedStoreId = MutableStateFlow("")
    val selectedStoreId: StateFlow<String> = _selectedStoreId.asStateFlow()

    private val _quantity = MutableStateFlow(1)
    val quantity: StateFlow<Int> = _quantity.asStateFlow()

    private val _platformCouponId = MutableStateFlow("")
    val platformCouponId: StateFlow<String> = _platformCouponId.asStateFlow()

    private val _merchantCouponId = MutableStateFlow("")
    val merchantCouponId: StateFlow<String> = _merchantCouponId.asStateFlow()

    /**
     * Holds the last accepted preview; a failed request leaves the previous value in place and
     * reports through previewError instead.
     */
    private val _preview = MutableStateFlow<GroupBuyOrderPreview?>(null)
    val preview: StateFlow<GroupBuyOrderPreview?> = _preview.asStateFlow()

    private val _previewLoading = MutableStateFlow(false)
    val previewLoading: StateFlow<Boolean> = _previewLoading.asStateFlow()

    /** preview 请求出错时的文案；每次状态变更后自动重发 preview。 */
    private val _previewError = MutableStateFlow("")
    val previewError: StateFlow<String> = _previewError.asStateFlow()

    /**
     * Becomes non-null once createOrder returns a non-blank orderId; from then on submit returns
     * true without calling the server again, and pay refuses to run until it is set.
     */
    private val _createdOrder = MutableStateFlow<GroupBuyOrderCreated?>(null)
    val createdOrder: StateFlow<GroupBuyOrderCreated?> = _createdOrder.asStateFlow()

    private val _creating = MutableStateFlow(false)
    val creating: StateFlow<Boolean> = _creating.asStateFlow()

    private val _paying = MutableStateFlow(false)
    val paying: StateFlow<Boolean> = _paying.asStateFlow()

    /**
     * Set only by pay when a payment is confirmed; afterwards pay returns success immediately.
     */
    private val _paid = MutableStateFlow(false)
    val paid: StateFlow<Boolean> = _paid.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _errorMessage = MutableStateFlow("")
    val errorMessage: StateFlow<String> = _errorMessage.asStateFlow()

    /** 客户端订单号生成一次复用，重复提交沿用同一单号。 */
    private var clientOrderNo: String? = null

    /** preview 请求序列号：只采纳最新一次结果，丢弃过期的查询，防止数量/优惠券快速变更时串台。 */
    private var previewSeq = 0

    /**
     * Loading starts as soon as the model is constructed, so the screen needs no explicit first
     * call.
     */
    init {
        load()
    }

    /** 当前 SKU 推荐购买份数上限（至少为 1）。 */
    val maxQuantity: Int
        get() {
            // Example: SKU limit 0, deal limit 5, stock 3 gives skuLimit 5 and a result of min(3,
            // 5) = 3; with stock 0 and no limits the result is 1, and with no SKU selected it is
            // also 1.
            val sku = _selectedSku.value ?: return 1
            val dealLimit = _detail.value?.deal?.limitPerUser ?: 0
            val skuLimit = sku.limitPerUser.takeIf { it > 0 } ?: dealLimit
            val stockLimit = sku.stock.takeIf { it > 0 } ?: 1
            return if (skuLimit > 0) minOf(stockLimit, skuLimit) else stockLimit
        }

    private fun load() {
        // Skips a new load while one is flagged as running, which keeps repeated retry taps from
        // stacking requests.
        if (_isLoading.value) return
        screenModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = ""
            try {
                val data = GroupBuyApi.getDealDetail(dealId)
                _detail.value = data
                val stores = try {
                    GroupBuyApi.getDealStores(dealId).list
                } catch (e: CancellationException) {
                    throw e // 协程取消必须传播，不能当成门店加载失败吞掉
                } catch (_: Exception) {
                    emptyList() // 门店列表补拉失败不阻塞下单，可用详情内嵌门店兜底
                }
                // Stores from the separate call take priority; when that call failed or returned
                // an empty list, the stores embedded in the detail are used.
                val displayStores = stores.ifEmpty { data.stores }
                _stores.value = displayStores
                // A SKU matching initialSkuId wins, otherwise the deal's default SKU is used.
                val defaultSku = data.skus.find { it.id == initialSkuId } ?: data.defaultSku
                // With no SKU at all the screen keeps the error text and no preview is requested.
                if (defaultSku == null) {
                    _errorMessage.value = "该套餐暂不可购买"
                    return@launch
                }
                _selectedSku.value = defaultSku
                _selectedStoreId.value =
                    when {
                        displayStores.any { it.id == initialStoreId } -> initialStoreId
                        else -> displayStores.firstOrNull()?.id ?: ""
                    }
                _quantity.value = 1
                // Runs in its own coroutine, so isLoading can turn false while the first preview
                // is still in flight.
                requestPreview(immediate = true)
            } catch (e: CancellationException) {
                throw e // 协程取消必须传播
            } catch (e: ApiException) {
                // A non-blank server message is shown as is; otherwise a generic load failure text
                // is used.
                _errorMessage.value = e.serverMessage?.takeIf { it.isNotBlank() } ?: "套餐加载失败"
            } catch (_: Exception) {
                _errorMessage.value = "网络异常，请稍后重试"
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun retry() = load()

    fun selectSku(sku: GroupBuySku) {
        // Reselecting the current SKU changes nothing and sends no request.
        if (_selectedSku.value?.id == sku.id) return
        _selectedSku.value = sku
        _quantity.value = 1
        // 切换规格后清空已选优惠券
        _platformCouponId.value = ""
        _merchantCouponId.value = ""
        requestPreview(immediate = true)
    }

    fun selectStore(storeId: String) {
        if (_selectedStoreId.value == storeId) return
        _selectedStoreId.value = storeId
        _platformCouponId.value = ""
        _merchantCouponId.value = ""
        requestPreview(immediate = true) // 切门店后清空已选券并立即重算
    }

    fun setQuantity(value: Int) {
        // The value is clamped to 1..maxQuantity; for example, 5 with a maximum of 3 becomes 3,
        // and if 3 is already set nothing happens.
        val coerced = value.coerceIn(1, maxQuantity.coerceAtLeast(1))
        if (coerced == _quantity.value) return
        _quantity.value = coerced
        // Quantity steps use the delayed path, so rapid taps end up sending previews built from
        // the latest values.
        requestPreview()
    }

    fun increaseQuantity() = setQuantity(_quantity.value + 1)

    fun decreaseQuantity() = setQuantity(_quantity.value - 1)

    /** 选中/取消优惠券，每种类型最多一张；取消即传空串。 */
    fun toggleCoupon(coupon: GroupBuyCoupon) {
        if (!coupon.usable) return
        // A coupon type other than these two changes no selection but still triggers a preview;
        // tapping the selected coupon again clears it to an empty string.
        when (coupon.type) {
            "platform" -> _platformCouponId.value =
                if (_platformCouponId.value == coupon.id) "" else coupon.id
            "merchant" -> _merchantCouponId.value =
                if (_merchantCouponId.value == coupon.id) "" else coupon.id
        }
        requestPreview(immediate = true)
    }

    /**
     * 重算订单预览。数量步进等非立即请求先延迟 250ms 再发出；
     * 关键状态变更（切规格/门店/优惠券）立即请求。结果带序列号，过期响应丢弃。
     */
    private fun requestPreview(immediate: Boolean = false) {
        // Each call takes a new sequence number. For example, quantity 2 gets 1 and quantity 3
        // gets 2; when the first response arrives, 1 no longer equals 2, so it is dropped.
        val mySeq = ++previewSeq
        _previewError.value = ""
        _previewLoading.value = true
        screenModelScope.launch {
            // Earlier delayed calls are not cancelled; they still send their request, and the
            // sequence check discards their results.
            if (!immediate) delay(250)
            // State is read after the delay, so the request reflects the values current at send
            // time, not at call time.
            val skuId = _selectedSku.value?.id.orEmpty()
            if (skuId.isBlank()) {
                if (mySeq == previewSeq) _previewLoading.value = false
                return@launch
            }
            try {
                val preview = GroupBuyApi.previewOrder(
                    dealId = dealId,
                    skuId = skuId,
                    quantity = _quantity.value,
                    storeId = _selectedStoreId.value,
                    platformCouponId = _platformCouponId.value,
                    merchantCouponId = _merchantCouponId.value,
                )
                if (mySeq != previewSeq) return@launch // 已有更新的请求在途，丢弃本次结果
                _preview.value = preview
                // 服务端不再给出可用的优惠券（改套餐/门店后），校正本地已选券 id
                var idsStale = false
                // A selected coupon is dropped when the new preview no longer lists it or lists it
                // as unusable; the server's list is treated as the authority over local ids.
                if (_platformCouponId.value.isNotBlank()) {
                    val coupon = preview.availableCoupons.find { it.id == _platformCouponId.value }
                    if (coupon?.usable != true) {
                        _platformCouponId.value = ""
                        idsStale = true
                    }
                }
                if (_merchantCouponId.value.isNotBlank()) {
                    val coupon = preview.availableCoupons.find { it.id == _merchantCouponId.value }
                    if (coupon?.usable != true) {
                        _merchantCouponId.value = ""
                        idsStale = true
                    }
                }
                // 被迫取消的券不能直接用旧 preview 放行下单，校正后立刻重算一次（金额与可用券同步）
                if (idsStale) requestPreview(immediate = true)
            } catch (e: CancellationException) {
                throw e // 协程取消必须传播
            } catch (e: ApiException) {
                if (mySeq == previewSeq) {
                    _previewError.value = e.serverMessage?.takeIf { it.isNotBlank() } ?: "价格计算失败，请重试"
                }
            } catch (_: Exception) {
                if (mySeq == previewSeq) _previewError.value = "网络异常，价格计算失败"
            } finally {
                // When the coupon correction above started a newer request, this one no longer
                // matches, so the loading flag stays on until the newer request finishes.
                if (mySeq == previewSeq) _previewLoading.value = false
            }
        }
    }

    /**
     * 提交下单。可重复调用，沿用同一 clientOrderNo。
     * @return 是否已拿到待支付订单
     */
    suspend fun submit(): Boolean {
        // A second submit after success reports success without creating another order.
        if (_createdOrder.value != null) return true
        if (_creating.value) return false
        val skuId = _selectedSku.value?.id
        if (skuId == null) {
            _errorMessage.value = "请选择套餐规格"
            return false
        }
        _creating.value = true
        _errorMessage.value = ""
        return try {
            // The client order number is generated once and reused, so a retry after a failure
            // sends the same number again.
            val result = GroupBuyApi.createOrder(
                dealId = dealId,
                skuId = skuId,
                quantity = _quantity.value,
                storeId = _selectedStoreId.value,
                platformCouponId = _platformCouponId.value,
                merchantCouponId = _merchantCouponId.value,
                clientOrderNo = ensureClientOrderNo(),
            )
            // A response without an order id counts as a failure and leaves createdOrder null, so
            // a later submit can try again.
            if (result.orderId.isBlank()) {
                _errorMessage.value = "下单失败，请稍后重试"
                false
            } else {
                _createdOrder.value = result
                true
            }
        } catch (e: CancellationException) {
            throw e // 协程取消必须传播
        } catch (e: ApiException) {
            _errorMessage.value = e.serverMessage?.takeIf { it.isNotBlank() } ?: "下单失败，请稍后重试"
            false
        } catch (_: Exception) {
            _errorMessage.value = "网络异常，下单失败"
            false
        } finally {
            _creating.value = false
        }
    }

    /** 用指定方式支付当前订单并轮询确认。支付密码为空时传空串。 */
    suspend fun pay(payType: String?, payPassword: String?): GroupBuyPayAttempt {
        // pay works only on an order that submit has created; otherwise it returns a failure
        // message without calling the server.
        val order = _createdOrder.value
            ?: return GroupBuyPayAttempt(paid = false, message = "订单尚未创建")
        if (_paid.value) return GroupBuyPayAttempt(paid = true)
        _paying.value = true
        return try {
            // Null type and password are sent as empty strings, and a non-paid result leaves paid
            // false so the user can retry.
            groupBuyPayAndPoll(order.orderId, payType.orEmpty(), payPassword.orEmpty()).also {
                if (it.paid) _paid.value = true
            }
        } finally {
            _paying.value = false
        }
    }

    /**
     * Built from "GB", the current millisecond time and a four-digit random number in 1000..9999,
     * then cached in clientOrderNo for later calls.
     */
    private fun ensureClientOrderNo(): String =
        clientOrderNo ?: "GB${currentTimeMillis()}${Random.nextInt(1000, 10000)}".also {
            clientOrderNo = it
        }
}

/**
 * Returns as soon as a status reports paid. Otherwise it returns the last status that was read
 * successfully, or null when all 15 queries failed.
 */
internal suspend fun groupBuyPollPayment(orderId: String): GroupBuyPaymentStatus? {
    // 最多 15 次，每次间隔 1s
    var last: GroupBuyPaymentStatus? = null
    repeat(15) { i ->
        try {
            val status = GroupBuyApi.getPaymentStatus(orderId, false)
            last = status
            if (status.paid) return status
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // 查询失败忽略，继续轮询
        }
        // No wait follows the last attempt, so the loop spans at most 14 one-second delays plus
        // request time.
        if (i < 14) delay(1_000)
    }
    return last
}

/**
 * Any failure other than cancellation becomes null, which callers treat as "result unknown".
 */
private suspend fun groupBuyPaymentStatusOnce(orderId: String): GroupBuyPaymentStatus? {
    return try {
        GroupBuyApi.getPaymentStatus(orderId, false)
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        null
    }
}

/**
 * 发起支付并确认结果：
 *  - balance：payOrder 后查询一次支付状态
 *  - 其他渠道：有 payPayload → 调起支付后轮询支付状态；没有 payPayload → 直接轮询支付状态
 */
internal suspend fun groupBuyPayAndPoll(
    orderId: String,
    payType: String,
    payPassword: String,
): GroupBuyPayAttempt {
    // Failures to start the payment end here with a message, before any status is queried.
    var pay = try {
        GroupBuyApi.payOrder(orderId, payType, payPassword, false)
    } catch (e: CancellationException) {
        throw e
    } catch (e: ApiException) {
        val message = e.serverMessage.takeIf { it.isNotBlank() } ?: "发起支付失败"
        return GroupBuyPayAttempt(paid = false, message = message)
    } catch (e: Exception) {
        return GroupBuyPayAttempt(paid = false, message = "网络异常，请稍后重试")
    }
    // When the server reports the balance as already paid, no status query is needed.
    if (pay.balancePaid) return GroupBuyPayAttempt(paid = true)

    // 余额支付：再查询一次支付状态确认结果
    if (payType == "balance" || pay.payType == "balance") {
        // A single query with no polling; anything other than a confirmed paid status is reported
        // as a balance payment failure.
        val status = groupBuyPaymentStatusOnce(orderId)
        return if (status?.paid == true) {
            GroupBuyPayAttempt(paid = true)
        } else {
            GroupBuyPayAttempt(paid = false, message = "余额支付失败，请检查余额或支付密码")
        }
    }

    // 有 payPayload 就直接调起支付渠道
    val payPayload = pay.payPayload
    // The server's pay type takes priority and the requested one is the fallback when the server
    // leaves it blank.
    val channelType = if (pay.payType.isNullOrBlank()) payType else pay.payType
    // The payload counts as present only when it is non-blank and is neither the literal "{}" nor
    // the literal "null".
    val outcome = if (!payPayload.isNullOrBlank() && payPayload != "{}" && payPayload != "null") {
        try {
            payWithChannel(channelType, payPayload)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            PayOutcome.Failed(reason = "支付调用失败，请重试")
        }
    } else {
        // 没有 payPayload：直接轮询支付状态
        val status = groupBuyPollPayment(orderId = orderId)
        // A null status means every poll failed, so the result is marked uncertain rather than
        // failed.
        return if (status?.paid == true) {
            GroupBuyPayAttempt(paid = true)
        } else if (status == null) {
            GroupBuyPayAttempt(paid = false, message = "支付结果暂未确认，请稍后在订单里查看", uncertain = true)
        } else {
            GroupBuyPayAttempt(
                paid = false,
                message = status.statusText.takeIf { it.isNotBlank() } ?: "未获取到支付参数，请重试",
            )
        }
    }

    // 支付渠道已返回，再查询支付状态确认最终结果
    return when (outcome) {
        is PayOutcome.Failed -> {
            // After the channel reports failure, one status query still checks whether the payment
            // went through anyway.
            val once = groupBuyPaymentStatusOnce(orderId)
            if (once?.paid == true) {
                GroupBuyPayAttempt(paid = true)
            } else if (once == null || (once.status != 0 && once.status != 10)) {
                GroupBuyPayAttempt(
                    paid = false,
                    message = once?.statusText?.takeIf { it.isNotBlank() } ?: outcome.reason,
                )
            } else {
                // Status 0 or 10 here keeps the channel's own failure reason rather than the
                // server's status text.
                GroupBuyPayAttempt(paid = false, message = outcome.reason)
            }
        }
        else -> {
            // For any outcome other than Failed, polling decides the result. A null status or
            // status 0 or 10 is reported as uncertain, and any other status shows its text or a
            // generic message.
            val status = groupBuyPollPayment(orderId = orderId)
            if (status?.paid == true) {
                GroupBuyPayAttempt(paid = true)
            } else if (status == null || (status.status == 0 || status.status == 10)) {
                GroupBuyPayAttempt(
                    paid = false,
                    message = if (status == null) "支付结果暂未确认，请稍后在订单里查看" else "支付结果确认中，请稍后在订单里查看",
                    uncertain = true,
                )
            } else {
                GroupBuyPayAttempt(
                    paid = false,
                    message = status.statusText.takeIf { it.isNotBlank() } ?: "订单状态已变更，请刷新查看",
                )
            }
        }
    }
}
