/*
 * Holds the state for one shop order's detail screen and runs its payment and follow-up actions
 * through ShopApi. Each action that changes the order ends by calling loadDetail, which rewrites
 * the order and error flows the UI observes. Payment goes through pay: it marks paying, asks the
 * server, may open a payment channel, then asks the server to sync. Server-side status decides the
 * final result, not the channel's reply.
 */
package com.telravo.app.features.shop

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope

import com.telravo.app.api.ShopApi
import com.telravo.app.api.model.ShopOrder
import com.telravo.app.api.model.ShopOverdueCancelResult
import com.telravo.app.core.network.ApiException
import com.telravo.app.core.payment.PayOutcome
import com.telravo.app.core.payment.payWithChannel
import com.telravo.app.core.util.AppLogger

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 订单详情状态机（ScreenModel）
 *
 * “是否支付成功”以服务端为准：
 * - `getOrder(orderId).status == paid`，或
 * - `syncPay(orderId)` 的 `paid=true`
 * 来做最终判定。
 */
class ShopOrderDetailScreenModel(
    private val orderId: Long,
) : ScreenModel {

    companion object {
        private const val TAG = "ShopOrderDetail"

        /** 支付总耗时上限；超时后仍向服务端同步确认支付状态 */
        private const val PAY_TIMEOUT_MS = 60_000L
    }

    // ==================== 对外状态 ====================
    private val _order = MutableStateFlow<ShopOrder?>(null)
    /**
     * Null until the first successful load; a failed load keeps the previous value.
     */
    val order: StateFlow<ShopOrder?> = _order.asStateFlow()

    /**
     * Starts true because init starts a load at once.
     */
    private val _isLoading = MutableStateFlow(true)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * An empty string means no error; each successful load clears it.
     */
    private val _errorMessage = MutableStateFlow("")
    val errorMessage: StateFlow<String> = _errorMessage.asStateFlow()

    /**
     * 支付并发保护：发起支付后立即置 true，防止重复触发。
     * 任何路径（支付成功/失败/超时/异常）都会复位为 false。
     */
    private val _paying = MutableStateFlow(false)
    val paying: StateFlow<Boolean> = _paying.asStateFlow()

    init {
        refresh()
    }

    // ==================== 加载订单详情 ====================
    /**
     * 刷新订单详情（对外公开），加载期间切换加载状态。
     */
    fun refresh() {
        screenModelScope.launch { loadDetail() }
    }

    /** 静默刷新（不切换加载状态） */
    fun silentRefresh() {
        // Leaves isLoading unchanged, so the screen can refresh without showing a loading state.
        screenModelScope.launch { loadDetail(silent = true) }
    }

    fun retry() = refresh()

    /**
     * Turns failures into errorMessage instead of throwing, so callers that await it keep going
     * with the old order.
     */
    private suspend fun loadDetail(silent: Boolean = false) {
        if (!silent) _isLoading.value = true
        try {
            val detail = ShopApi.getOrder(orderId)
            _order.value = detail
            _errorMessage.value = ""

            AppLogger.d(TAG) { "详情加载完成: ${detail.orderNo}, status=${detail.status}" }
        } catch (e: CancellationException) {
            // Rethrown so that cancelling screenModelScope stops the coroutine instead of showing
            // an error.
            throw e
        } catch (e: ApiException) {
            _errorMessage.value = e.serverMessage.ifBlank { "订单加载失败" }
            AppLogger.w(TAG) { "详情失败: code=${e.code}, msg=${e.serverMessage}" }
        } catch (e: Exception) {
            _errorMessage.value = "网络异常，请稍后重试"
            AppLogger.w(TAG) { "详情异常: ${e.message}" }
        } finally {
            // Only resets the flag this call set, so a silent load never clears a visible loading
            // state.
            if (!silent) _isLoading.value = false
        }
    }

    /**
     * 主动向服务端同步一次支付状态并刷新详情。
     *
     * 返回 true 表示已确认支付成功；false 表示仍待确认。
     */
    suspend fun syncPayAndReload(): Boolean {
        // Errors from syncPay are not caught here and reach the caller; a null result counts as
        // not paid.
        val result = ShopApi.syncPay(orderId)
        loadDetail()
        // 二次兜底：同步结果未标记 paid，但主单已为 paid 也算成功
        return result?.let { it.paid } == true || _order.value?.status == "paid"
    }

    // 发起支付并以服务端状态确认结果；无论哪条路径都会复位支付中状态
    internal suspend fun pay(payType: String, payPwd: String? = null): ShopPayAttempt {
        // A second call made while one is running gets FAILED at once and leaves the flag set.
        if (_paying.value) return ShopPayAttempt(ShopPayState.FAILED, "正在支付中")
        _paying.value = true
        try {
            val result = ShopApi.pay(orderId, payType, payPwd)
                ?: return ShopPayAttempt(ShopPayState.FAILED, "支付失败")

            if (result.paid) {
                loadDetail()
                return ShopPayAttempt(ShopPayState.PAID)
            }
            // With no payload there is nothing to launch, so the server is asked to sync directly.
            if (result.payPayload.isBlank()) {
                val synced = syncPayAndReload()
                if (synced) return ShopPayAttempt(ShopPayState.PAID)
                return ShopPayAttempt(
                    ShopPayState.FAILED,
                    result.errorMessage.ifBlank { "支付失败，请稍后重试" },
                )
            }

            AppLogger.d(TAG) { "调起支付: payType=${payType}, payloadLen=${result.payPayload.length}" }

            // Null when the channel takes longer than 60000 ms.
            val outcome = withTimeoutOrNull(PAY_TIMEOUT_MS) { payWithChannel(payType, result.payPayload) }

            // The sync runs after every channel outcome, including a timeout, so a payment that
            // finished late still becomes PAID.
            val synced = syncPayAndReload()
            // Server confirmation is checked first: if the channel reports Failed but the sync
            // says paid, the result is PAID.
            return when {
                synced -> ShopPayAttempt(ShopPayState.PAID)
                outcome == null -> ShopPayAttempt(ShopPayState.TIMEOUT, "支付超时")
                outcome is PayOutcome.Failed -> ShopPayAttempt(ShopPayState.FAILED, outcome.reason)
                else -> ShopPayAttempt(ShopPayState.LAUNCHED, "支付结果以服务端为准")
            }
        } finally {
            _paying.value = false
        }
    }

    /**
     * 完成子单 - 返回是否成功，成功后刷新订单数据
     */
    suspend fun confirmSubOrder(subOrderId: Long): Boolean {
        // The reload is not silent; a false result leaves the order as it was.
        val ok = ShopApi.confirmSubOrder(subOrderId)
        if (ok) loadDetail()
        return ok
    }

    /**
     * 取消订单 - 返回是否成功，成功后刷新订单数据
     */
    suspend fun cancelOrder(reason: String = ""): Boolean {
        val ok = ShopApi.cancelOrder(orderId, reason)
        if (ok) loadDetail()
        return ok
    }

    /**
     * 超时自动取消子单 - 返回取消结果，成功后刷新订单数据
     */
    suspend fun cancelOverdue(subOrderId: Long): ShopOverdueCancelResult? {
        // Null means the cancel failed and no reload takes place.
        val result = ShopApi.cancelOverdueSubOrder(subOrderId)
        if (result != null) loadDetail()
        return result
    }
}
