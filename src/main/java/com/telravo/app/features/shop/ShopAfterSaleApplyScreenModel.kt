/*
 * Holds the state of the after-sale application screen for one sub-order and submits that
 * application. Construction starts refresh, which fetches the parent order by orderId, picks the
 * sub-order whose id matches subOrderId, and publishes it with loading and load-error flows.
 * submit is a suspend function run in the caller's coroutine. The submitting flag blocks a second
 * call while one is in progress, and API exceptions pass through to the caller.
 */
package com.telravo.app.features.shop

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.ShopApi
import com.telravo.app.api.model.ShopAfterSaleApplied
import com.telravo.app.api.model.ShopSubOrder
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ApiException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 商城售后申请页 ScreenModel
 *
 * - 加载：通过父订单详情取出对应子单，展示子单基本信息
 * - 提交：调 ShopApi.applyAfterSale，异常由调用方处理
 */
class ShopAfterSaleApplyScreenModel(
    private val subOrderId: Long,
    private val orderId: Long,
) : ScreenModel {

    companion object {
        private const val TAG = "ShopAfterSaleApply"
    }

    private val _subOrder = MutableStateFlow<ShopSubOrder?>(null)
    val subOrder: StateFlow<ShopSubOrder?> = _subOrder.asStateFlow()

    /**
     * Starts true because init launches the first load right away, so the screen shows loading
     * before any fetch has finished.
     */
    private val _isLoading = MutableStateFlow(true)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /** 加载类错误；提交类错误由调用方自行展示 */
    private val _errorMessage = MutableStateFlow("")
    val errorMessage: StateFlow<String> = _errorMessage.asStateFlow()

    private val _submitting = MutableStateFlow(false)
    val submitting: StateFlow<Boolean> = _submitting.asStateFlow()

    init { refresh() }

    fun refresh() {
        screenModelScope.launch {
            _isLoading.value = true
            try {
                val order = ShopApi.getOrder(orderId)
                // If no sub-order matches, subOrder becomes null and the error is cleared, so the
                // screen gets neither data nor a message.
                val sub = order.subOrders.firstOrNull { it.id == subOrderId }
                _subOrder.value = sub
                _errorMessage.value = ""
            } catch (ce: CancellationException) {
                // Rethrown so that cancelling the scope is not caught by the general Exception
                // branch and shown as a network error.
                throw ce
            } catch (e: ApiException) {
                _errorMessage.value = e.serverMessage.ifBlank { "加载失败" }
            } catch (e: Exception) {
                _errorMessage.value = "网络异常，请稍后重试"
            } finally {
                // Runs after success, failure or cancellation, so the loading flag never stays
                // stuck at true.
                _isLoading.value = false
            }
        }
    }

    /**
     * 提交售后申请。正在提交中时直接返回 null。
     */
    suspend fun submit(
        reason: String,
        type: String,
        description: String,
        images: List<String>
    ): ShopAfterSaleApplied? {
        // A null return here looks the same to the caller as a null result from applyAfterSale.
        if (_submitting.value) return null
        _submitting.value = true
        try {
            val applied = ShopApi.applyAfterSale(
                subOrderId, reason, type, description, images
            )
            if (applied != null) {
                if (AppConfig.App.debug) {
                    println("🟢 [$TAG] " +
                        "售后已提交: id=${applied.afterSaleId}, type=$type, amount=${applied.amountCents}"
                    )
                }
            }
            return applied
        } finally {
            // Clears the flag even when applyAfterSale throws, so a failed attempt does not block
            // later submissions.
            _submitting.value = false
        }
    }
}
