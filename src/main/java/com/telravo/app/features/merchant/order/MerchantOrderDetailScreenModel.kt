/*
 * Holds the state behind one merchant sub-order detail screen: the fetched order, loading and busy
 * flags, error and notice texts, and the open state and inputs of the ship, remark and
 * manual-deliver dialogs. Construction starts load(). Each write action goes through submit, which
 * allows one action at a time and sends failures to actionError. On a non-null result it closes
 * that action's dialog, posts the result message as a notice and quietly refetches the order. Any
 * call that reports an expired session sets sessionExpired.
 */
package com.telravo.app.features.merchant.order

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.MerchantApi
import com.telravo.app.api.model.MerchantActionResult
import com.telravo.app.api.model.MerchantSubOrder
import com.telravo.app.features.merchant.merchantCall
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class MerchantOrderDetailScreenModel(private val subOrderId: Long) : ScreenModel {
    private val _detail = MutableStateFlow<MerchantSubOrder?>(null)
    val detail: StateFlow<MerchantSubOrder?> = _detail.asStateFlow()

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()
    private val _error = MutableStateFlow("")
    val error: StateFlow<String> = _error.asStateFlow()
    private val _sessionExpired = MutableStateFlow(false)
    val sessionExpired: StateFlow<Boolean> = _sessionExpired.asStateFlow()

    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()
    private val _actionError = MutableStateFlow("")
    val actionError: StateFlow<String> = _actionError.asStateFlow()
    private val _notice = MutableStateFlow("")
    val notice: StateFlow<String> = _notice.asStateFlow()

    private val _shipDialog = MutableStateFlow(false)
    val shipDialog: StateFlow<Boolean> = _shipDialog.asStateFlow()
    private val _expressCompany = MutableStateFlow("")
    val expressCompany: StateFlow<String> = _expressCompany.asStateFlow()
    private val _expressNo = MutableStateFlow("")
    val expressNo: StateFlow<String> = _expressNo.asStateFlow()
    /**
     * Eagerly started, so submitShip reads an up-to-date value even when nothing collects this
     * flow. For example, company "SF" with number "   " gives false, because the number is blank.
     */
    val shipEnabled: StateFlow<Boolean> =
        combine(_expressCompany, _expressNo) { company, number ->
            company.isNotBlank() && number.isNotBlank() && company.length <= 32 && number.length <= 64
        }.stateIn(screenModelScope, SharingStarted.Eagerly, false)

    private val _remarkDialog = MutableStateFlow(false)
    val remarkDialog: StateFlow<Boolean> = _remarkDialog.asStateFlow()
    private val _remarkText = MutableStateFlow("")
    val remarkText: StateFlow<String> = _remarkText.asStateFlow()

    private val _deliverDialog = MutableStateFlow(false)
    val deliverDialog: StateFlow<Boolean> = _deliverDialog.asStateFlow()

    init {
        load()
    }

    fun load() {
        // A second call while a fetch is running is dropped, not queued.
        if (_loading.value) return
        _loading.value = true
        screenModelScope.launch {
            try {
                merchantCall(
                    what = "加载订单详情 #$subOrderId",
                    onError = { _error.value = it },
                    onExpired = { _sessionExpired.value = true },
                ) { MerchantApi.getOrder(subOrderId) }?.let { order ->
                    _detail.value = order
                    _error.value = ""
                }
                // Covers a null result that came without an onError message. If a previous error
                // is still set, or an earlier order is loaded, nothing new is written here.
                if (_detail.value == null && _error.value.isBlank()) _error.value = "订单详情加载失败"
            } finally {
                // Runs even when the coroutine is cancelled or the call throws, so loading cannot
                // stay stuck at true.
                _loading.value = false
            }
        }
    }

    fun openShipDialog() {
        _actionError.value = ""
        // Only the tracking number is cleared, so the express company typed last time stays filled
        // in.
        _expressNo.value = ""
        _shipDialog.value = true
    }

    fun openRemarkDialog() {
        _actionError.value = ""
        // Prefills the current remark. It is empty when no order is loaded yet or the order has no
        // remark.
        _remarkText.value = _detail.value?.adminRemark.orEmpty()
        _remarkDialog.value = true
    }

    fun openDeliverDialog() {
        _actionError.value = ""
        _deliverDialog.value = true
    }

    fun dismissDialogs() {
        // While a submit is in flight the dialogs stay open, so its result or error still has a
        // dialog to appear in.
        if (_busy.value) return
        _shipDialog.value = false
        _remarkDialog.value = false
        _deliverDialog.value = false
        _actionError.value = ""
    }

    fun setExpressCompany(value: String) {
        // Input is truncated at the same 32 and 64 limits that shipEnabled checks, so for typed
        // input only blankness decides that flag.
        _expressCompany.value = value.take(32)
    }
    fun setExpressNo(value: String) {
        _expressNo.value = value.take(64)
    }
    fun setRemarkText(value: String) {
        _remarkText.value = value.take(200)
    }
    fun consumeNotice() {
        _notice.value = ""
    }

    fun submitShip() {
        // Re-checks the derived flag in case the action fires while the inputs are invalid.
        if (!shipEnabled.value) return
        submit(
            action = "发货",
            onSuccess = { _shipDialog.value = false },
        ) { MerchantApi.shipOrder(subOrderId, _expressCompany.value.trim(), _expressNo.value.trim()) }
    }

    /**
     * There is no enabled check here, so a remark that is empty after trimming is sent as it is.
     */
    fun submitRemark() = submit(action = "保存备注", onSuccess = { _remarkDialog.value = false }) {
        MerchantApi.remarkOrder(subOrderId, _remarkText.value.trim())
    }

    fun submitManualDeliver() = submit(action = "手工发卡", onSuccess = { _deliverDialog.value = false }) {
        MerchantApi.manualDeliver(subOrderId)
    }

    private fun submit(
        action: String,
        onSuccess: () -> Unit,
        block: suspend () -> MerchantActionResult,
    ) {
        // One busy flag covers all three actions, so any submit started while another runs is
        // ignored.
        if (_busy.value) return
        _busy.value = true
        _actionError.value = ""
        screenModelScope.launch {
            try {
                val result = merchantCall(
                    what = action,
                    onError = { _actionError.value = it },
                    onExpired = { _sessionExpired.value = true },
                    block = block,
                )
                // A null result leaves the dialog open, so whatever onError put into actionError
                // can be shown in it.
                if (result != null) {
                    onSuccess()
                    _notice.value = result.message
                    // 写操作成功后重拉详情，重拉失败时不报错。
                    loadAfterWrite()
                }
            } finally {
                // Busy is cleared once the refetch has been launched, not once it has finished.
                _busy.value = false
            }
        }
    }

    /**
     * Uses its own coroutine and never touches loading, so it cannot be blocked by load()'s guard.
     * Errors are discarded and the current detail is kept.
     */
    private fun loadAfterWrite() {
        screenModelScope.launch {
            merchantCall(
                what = "写操作后重拉订单 #$subOrderId",
                onError = {},
                onExpired = { _sessionExpired.value = true },
            ) { MerchantApi.getOrder(subOrderId) }?.let { _detail.value = it }
        }
    }
}
