/*
 * Holds the UI state for one merchant refund: it loads the refund detail on construction, then
 * lets the screen approve it or reject it with a reason, re-reading the detail after an action.
 * Each piece of state is a private MutableStateFlow exposed read-only, so only this model writes
 * it. The actioning flag keeps approve and reject from running at the same time. Every caught
 * failure goes through handleExpired first; session expiry sets the expired flag instead of error
 * text, and other failures become text via gbMerchantErrorText.
 */
package com.telravo.app.features.groupbuy.merchant

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope

import com.telravo.app.api.GroupBuyMerchantApi
import com.telravo.app.api.GroupBuyMerchantSessionExpiredException
import com.telravo.app.api.model.GroupBuyMerchantActionResult
import com.telravo.app.api.model.GroupBuyMerchantRefundDetail
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ApiException

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class GroupBuyMerchantRefundDetailScreenModel(
    private val refundId: String
) : ScreenModel {

    /**
     * Stays null until the first successful fetch; a failed fetch leaves the previous value in
     * place.
     */
    private val _detail = MutableStateFlow<GroupBuyMerchantRefundDetail?>(null)
    val detail: StateFlow<GroupBuyMerchantRefundDetail?> = _detail.asStateFlow()

    /**
     * Starts true because init calls load straight away.
     */
    private val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _actioning = MutableStateFlow(false)
    val actioning: StateFlow<Boolean> = _actioning.asStateFlow()

    private val _error = MutableStateFlow("")
    val error: StateFlow<String> = _error.asStateFlow()

    private val _notice = MutableStateFlow("")
    val notice: StateFlow<String> = _notice.asStateFlow()

    private val _rejectReason = MutableStateFlow("")
    val rejectReason: StateFlow<String> = _rejectReason.asStateFlow()

    private val _expired = MutableStateFlow(false)
    val expired: StateFlow<Boolean> = _expired.asStateFlow()

    init {
        load()
    }

    /**
     * Can be called again to retry. It clears error before launching, and the finally block resets
     * loading whether the fetch succeeds or fails.
     */
    fun load() {
        if (refundId.isBlank()) {
            _error.value = "退款单参数缺失"
            _loading.value = false
            return
        }
        _loading.value = true
        _error.value = ""
        screenModelScope.launch {
            try {
                _detail.value = GroupBuyMerchantApi.getRefund(refundId)
            } catch (e: Throwable) {
                if (!handleExpired(e)) {
                    _error.value = gbMerchantErrorText(e)
                    if (AppConfig.App.debug) println("🟡 [$TAG] 加载退款详情失败: ${e.message}")
                }
            } finally {
                _loading.value = false
            }
        }
    }

    fun onRejectReasonChange(value: String) {
        // Caps input at 255 characters and clears error, so a validation message from reject
        // disappears as soon as the user types.
        _rejectReason.value = value.take(255)
        _error.value = ""
    }

    fun approve() {
        // The flag is set synchronously before the coroutine starts, so a second tap arriving
        // before the request finishes returns here.
        if (_actioning.value) return
        _actioning.value = true
        _error.value = ""
        _notice.value = ""
        screenModelScope.launch {
            try {
                val result = GroupBuyMerchantApi.approveRefund(refundId)
                _notice.value = approveResultText(result)
                refreshDetail()
            } catch (e: Throwable) {
                if (!handleExpired(e)) {
                    _error.value = gbMerchantErrorText(e)
                    if (AppConfig.App.debug) println("🟡 [$TAG] 同意退款失败: ${e.message}")
                    // A failed approve still re-reads the detail so the screen shows the server's
                    // current state; reject does not do this.
                    refreshDetail()
                }
            } finally {
                _actioning.value = false
            }
        }
    }

    fun reject() {
        if (_actioning.value) return
        val reason = _rejectReason.value.trim()
        // The length is measured after trim, so "  a " becomes "a" with length 1 and is refused.
        // The upper bound comes from onRejectReasonChange.
        if (reason.length < 2) {
            _error.value = "请填写 2-255 个字的拒绝原因"
            return
        }
        _actioning.value = true
        _error.value = ""
        _notice.value = ""
        screenModelScope.launch {
            try {
                GroupBuyMerchantApi.rejectRefund(refundId, reason)
                _notice.value = "已拒绝退款"
                // The reason is cleared only on success, so a failed reject keeps the user's text
                // for another try.
                _rejectReason.value = ""
                refreshDetail()
            } catch (e: Throwable) {
                if (!handleExpired(e)) {
                    _error.value = gbMerchantErrorText(e)
                    if (AppConfig.App.debug) println("🟡 [$TAG] 拒绝退款失败: ${e.message}")
                }
            } finally {
                _actioning.value = false
            }
        }
    }

    /**
     * Swallows its own errors and writes error text only when none is set, so an error already
     * recorded by approve is not overwritten.
     */
    private suspend fun refreshDetail() {
        try {
            _detail.value = GroupBuyMerchantApi.getRefund(refundId)
        } catch (e: Throwable) {
            if (handleExpired(e)) return
            if (AppConfig.App.debug) println("🟡 [$TAG] 刷新退款详情失败: ${e.message}")
            if (_error.value.isBlank()) {
                _error.value = gbMerchantErrorText(e)
            }
        }
    }

    /**
     * Status 50 appends failReason, or a default when it is blank. Any status not listed uses
     * statusText, falling back to fixed text when that is blank.
     */
    private fun approveResultText(result: GroupBuyMerchantActionResult): String =
        when (result.status) {
            30 -> "退款处理中"
            40 -> "退款已成功"
            50 -> "退款执行失败：${result.failReason.ifBlank { "请稍后重试" }}"
            else -> result.statusText.ifBlank { "退款审核已通过" }
        }

    /**
     * Returning true tells callers to skip error text. Nothing in this class resets expired once
     * it is set.
     */
    private fun handleExpired(e: Throwable): Boolean {
        val expired = e is GroupBuyMerchantSessionExpiredException ||
            (e is ApiException && e.code == 401)
        if (expired) _expired.value = true
        return expired
    }

    companion object {
        private const val TAG = "GBMerchantRefundDetail"
    }
}
