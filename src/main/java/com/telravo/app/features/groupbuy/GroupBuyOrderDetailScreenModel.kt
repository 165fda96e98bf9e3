/*
 * Loads one group-buy order by id and publishes it as a state flow, along with loading, error,
 * paying and canceling flags. load() reports failures in errorMessage, while refreshSilently() and
 * the reload after payment keep the old order when they fail. A successful cancel reloads at once
 * or, if a load is already running, queues one follow-up load.
 */
package com.telravo.app.features.groupbuy

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope

import com.telravo.app.api.GroupBuyApi
import com.telravo.app.api.model.GroupBuyOrder
import com.telravo.app.core.network.ApiException

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** 团购订单详情。 */
class GroupBuyOrderDetailScreenModel(private val orderId: String) : ScreenModel {
    private val _order = MutableStateFlow<GroupBuyOrder?>(null)
    val order: StateFlow<GroupBuyOrder?> = _order.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _errorMessage = MutableStateFlow("")
    val errorMessage: StateFlow<String> = _errorMessage.asStateFlow()

    /** 支付处理中（重复点击防护）。 */
    private val _paying = MutableStateFlow(false)
    val paying: StateFlow<Boolean> = _paying.asStateFlow()

    private val _canceling = MutableStateFlow(false)
    val canceling: StateFlow<Boolean> = _canceling.asStateFlow()

    /**
     * Set by cancel() when a load is already running, so the finally block of that load starts one
     * more load afterwards.
     */
    private var reloadPending = false

    init {
        load()
    }

    fun load() {
        // A call made while isLoading is true is dropped, which is why cancel() uses reloadPending
        // to get a fresh load.
        if (_isLoading.value) return
        screenModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = ""
            try {
                _order.value = GroupBuyApi.getOrderDetail(orderId, false)
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiException) {
                _errorMessage.value = e.serverMessage.ifBlank { "订单加载失败" }
            } catch (_: Exception) {
                _errorMessage.value = "网络异常，请稍后重试"
            } finally {
                _isLoading.value = false
                // Checked after isLoading is cleared, so the nested load() passes its guard.
                if (reloadPending) {
                    reloadPending = false
                    load()
                }
            }
        }
    }

    fun refreshSilently() {
        // Skipped during a load or a payment, since pay() reloads the order itself after a
        // successful payment.
        if (_isLoading.value || _paying.value) return
        screenModelScope.launch { reloadAfterPay() }
    }

    private suspend fun reloadAfterPay() {
        try {
            _order.value = GroupBuyApi.getOrderDetail(orderId, false)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // ignore
        }
    }

    suspend fun pay(payType: String?, payPassword: String?): GroupBuyPayAttempt {
        // Returns a failed attempt instead of starting a second payment.
        if (_paying.value) return GroupBuyPayAttempt(false, "支付处理中，请稍候")
        _paying.value = true
        return try {
            val attempt = groupBuyPayAndPoll(orderId, payType.orEmpty(), payPassword.orEmpty())
            // Only a paid attempt refreshes the order, and the refresh swallows its own errors, so
            // the attempt is still returned.
            if (attempt.paid) reloadAfterPay()
            attempt
        } finally {
            _paying.value = false
        }
    }

    suspend fun cancel(): Boolean {
        if (_canceling.value) return false
        _canceling.value = true
        return try {
            val ok = GroupBuyApi.cancelOrder(orderId, true)
            if (ok) {
                if (_isLoading.value) reloadPending = true else load()
            }
            ok
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            false
        } finally {
            _canceling.value = false
        }
    }
}
