/*
 * Holds the loading, error and result state for one refund's detail screen and runs the cancel and
 * retry actions against the API. Loading starts on construction and is skipped while one is
 * already marked running. An action that succeeds during a load sets a flag, so that load's finish
 * starts one more. Actions share a working flag and report success as a Boolean.
 */
package com.telravo.app.features.groupbuy

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope

import com.telravo.app.api.GroupBuyApi
import com.telravo.app.api.model.GroupBuyRefund
import com.telravo.app.core.network.ApiException

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class GroupBuyRefundDetailScreenModel(
    private val refundId: String,
) : ScreenModel {
    private val _refund = MutableStateFlow<GroupBuyRefund?>(null)
    val refund: StateFlow<GroupBuyRefund?> = _refund.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _errorMessage = MutableStateFlow("")
    val errorMessage: StateFlow<String> = _errorMessage.asStateFlow()

    private val _working = MutableStateFlow(false)
    val working: StateFlow<Boolean> = _working.asStateFlow()

    /**
     * Set when an action succeeds while a load runs, so the finally block below starts a fresh
     * load and the screen shows the post-action state.
     */
    private var reloadPending = false

    init {
        load()
    }

    fun load() {
        if (_isLoading.value) return
        screenModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = ""
            try {
                _refund.value = GroupBuyApi.getRefundDetail(refundId, false)
            } catch (error: CancellationException) {
                throw error
            } catch (error: ApiException) {
                // Prefers the server's message; a blank one falls back to a generic load-failure
                // text.
                _errorMessage.value = if (error.serverMessage.isNotBlank()) {
                    error.serverMessage
                } else {
                    "退款详情加载失败"
                }
            } catch (error: Exception) {
                _errorMessage.value = "网络异常，请稍后重试"
            } finally {
                _isLoading.value = false
                if (reloadPending) {
                    reloadPending = false
                    load()
                }
            }
        }
    }

    suspend fun cancel(): Boolean = runAction { GroupBuyApi.cancelRefund(refundId, true) }

    suspend fun retry(): Boolean = runAction { GroupBuyApi.retryRefund(refundId, true) }

    /** Runs one action at a time and reloads the refund after a successful action. */
    private suspend fun runAction(block: suspend () -> Boolean): Boolean {
        // A second action while one runs returns false without calling the API.
        if (_working.value) return false
        _working.value = true
        return try {
            val ok = block()
            if (ok) {
                // Calling load now would be skipped by its own guard, so the reload is deferred
                // through reloadPending instead.
                if (_isLoading.value) reloadPending = true else load()
            }
            ok
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Other failures return false, the same as an action the API rejected.
            false
        } finally {
            _working.value = false
        }
    }
}
