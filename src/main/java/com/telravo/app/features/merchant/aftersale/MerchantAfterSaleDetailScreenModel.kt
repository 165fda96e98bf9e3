/*
 * Holds the state of a merchant after-sale detail screen for one after-sale id. It loads that
 * record as soon as it is built and exposes read-only StateFlows for loading, errors, session
 * expiry, the three dialogs and their form fields. The approve, reject and confirm-return actions
 * all go through the private submit helper. That helper sets busy, calls merchantCall, then
 * refetches the detail so the screen shows the server's latest state. The derived approveEnabled
 * and rejectEnabled flags gate the matching submit methods.
 */
package com.telravo.app.features.merchant.aftersale

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.MerchantApi
import com.telravo.app.api.model.MerchantActionResult
import com.telravo.app.api.model.MerchantAfterSale
import com.telravo.app.features.merchant.merchantCall
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class MerchantAfterSaleDetailScreenModel(private val afterSaleId: Long) : ScreenModel {
    private val _detail = MutableStateFlow<MerchantAfterSale?>(null)
    val detail: StateFlow<MerchantAfterSale?> = _detail.asStateFlow()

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

    private val _approveDialog = MutableStateFlow(false)
    val approveDialog: StateFlow<Boolean> = _approveDialog.asStateFlow()

    private val _approveRemark = MutableStateFlow("")
    val approveRemark: StateFlow<String> = _approveRemark.asStateFlow()

    private val _approveReturnAddress = MutableStateFlow("")
    val approveReturnAddress: StateFlow<String> = _approveReturnAddress.asStateFlow()

    private val _approveReturnName = MutableStateFlow("")
    val approveReturnName: StateFlow<String> = _approveReturnName.asStateFlow()

    private val _approveReturnPhone = MutableStateFlow("")
    val approveReturnPhone: StateFlow<String> = _approveReturnPhone.asStateFlow()

    /**
     * A null detail counts as enabled, so the approve action is only gated once a return-refund
     * record has loaded. For example, a return-refund record with an address of "   " gives false.
     * It is started eagerly so that submitApprove reads a current value without collecting it.
     */
    val approveEnabled: StateFlow<Boolean> = combine(_detail, _approveReturnAddress) { sale, address ->
        // 退货退款必须填退货地址才可同意；仅退款无该要求。
        sale == null || !sale.isReturnRefund || address.isNotBlank()
    }.stateIn(screenModelScope, SharingStarted.Eagerly, true)

    private val _rejectDialog = MutableStateFlow(false)
    val rejectDialog: StateFlow<Boolean> = _rejectDialog.asStateFlow()

    private val _rejectReason = MutableStateFlow("")
    val rejectReason: StateFlow<String> = _rejectReason.asStateFlow()

    private val _confirmReturnDialog = MutableStateFlow(false)
    val confirmReturnDialog: StateFlow<Boolean> = _confirmReturnDialog.asStateFlow()

    /**
     * This starts as false and turns true once the trimmed-empty check fails. A reason made only
     * of spaces keeps it false.
     */
    val rejectEnabled: StateFlow<Boolean> = _rejectReason.map { it.isNotBlank() }
        .stateIn(screenModelScope, SharingStarted.Eagerly, false)

    init {
        load()
    }

    fun load() {
        // A call made while a load is running is dropped, not queued.
        if (_loading.value) return
        _loading.value = true
        screenModelScope.launch {
            try {
                val result = merchantCall(
                    what = "加载退款单 #$afterSaleId",
                    onError = { _error.value = it },
                    onExpired = { _sessionExpired.value = true },
                ) { MerchantApi.getAfterSale(afterSaleId) }
                // On failure the previously loaded detail is kept. The generic message is set only
                // when nothing has loaded yet and onError left the error blank.
                if (result != null) {
                    _detail.value = result
                    _error.value = ""
                } else if (_detail.value == null && _error.value.isBlank()) {
                    _error.value = "退款单加载失败"
                }
            } finally {
                // The finally block clears loading even if the call throws or the scope is
                // cancelled, so later load() calls are not blocked.
                _loading.value = false
            }
        }
    }

    /**
     * Every field is cleared each time the dialog opens, so input from an earlier, cancelled
     * attempt never carries over.
     */
    fun openApproveDialog() {
        _actionError.value = ""
        _approveRemark.value = ""
        _approveReturnAddress.value = ""
        _approveReturnName.value = ""
        _approveReturnPhone.value = ""
        _approveDialog.value = true
    }

    fun openRejectDialog() {
        _actionError.value = ""
        _rejectReason.value = ""
        _rejectDialog.value = true
    }

    fun openConfirmReturnDialog() {
        _actionError.value = ""
        _confirmReturnDialog.value = true
    }

    fun dismissDialogs() {
        // Dismissal is ignored while a write is in flight. The dialog then stays open until submit
        // finishes and onSuccess closes it.
        if (_busy.value) return
        _approveDialog.value = false
        _rejectDialog.value = false
        _confirmReturnDialog.value = false
        _actionError.value = ""
    }

    fun setApproveRemark(value: String) {
        // take keeps at most the first 200 characters. A 250-character paste is stored as its
        // first 200.
        _approveRemark.value = value.take(200)
    }

    fun setApproveReturnAddress(value: String) {
        _approveReturnAddress.value = value.take(250)
    }

    fun setApproveReturnName(value: String) {
        _approveReturnName.value = value.take(60)
    }

    fun setApproveReturnPhone(value: String) {
        _approveReturnPhone.value = value.take(30)
    }

    fun setRejectReason(value: String) {
        _rejectReason.value = value.take(200)
    }

    fun consumeNotice() {
        _notice.value = ""
    }

    fun submitApprove() {
        val sale = _detail.value
        // The check only blocks when a return-refund record is loaded. With no detail, the call
        // goes ahead and the block sends the remark-only request.
        if (sale != null && sale.isReturnRefund && !approveEnabled.value) return
        // The label is read now, but the block re-reads _detail when it runs. The request variant
        // follows the detail as it stands at send time.
        val actionName = if (_detail.value?.isReturnRefund == true) "同意退货" else "同意退款"
        submit(
            what = actionName,
            onSuccess = { _approveDialog.value = false },
            block = {
                val d = _detail.value
                if (d != null && d.isReturnRefund) {
                    // All four values are trimmed at send time. The name and phone may be sent
                    // blank, because only the address is gated.
                    MerchantApi.approveAfterSale(
                        id = afterSaleId,
                        remark = _approveRemark.value.trim(),
                        returnAddress = _approveReturnAddress.value.trim(),
                        returnContactName = _approveReturnName.value.trim(),
                        returnContactPhone = _approveReturnPhone.value.trim(),
                    )
                } else {
                    MerchantApi.approveAfterSale(id = afterSaleId, remark = _approveRemark.value.trim())
                }
            },
        )
    }

    fun submitReject() {
        if (!rejectEnabled.value) return
        submit(
            what = "拒绝退款",
            onSuccess = { _rejectDialog.value = false },
            block = {
                MerchantApi.rejectAfterSale(
                    id = afterSaleId,
                    reason = _rejectReason.value.trim(),
                )
            },
        )
    }

    fun submitConfirmReturn() {
        submit(
            what = "确认收到退货",
            onSuccess = { _confirmReturnDialog.value = false },
            block = { MerchantApi.confirmAfterSaleReturn(afterSaleId) },
        )
    }

    private fun submit(
        what: String,
        onSuccess: () -> Unit,
        block: suspend () -> MerchantActionResult,
    ) {
        // The one busy flag is shared by all three actions, so at most one write runs at a time.
        if (_busy.value) return
        _busy.value = true
        _actionError.value = ""
        screenModelScope.launch {
            try {
                val result = merchantCall(
                    what = what,
                    onError = { _actionError.value = it },
                    onExpired = { _sessionExpired.value = true },
                ) { block() }
                // The refetch runs whether the write succeeded or failed. It runs in its own
                // coroutine, so busy is cleared before the refreshed detail arrives.
                reloadAfterWrite()
                // On failure the dialog stays open and actionError holds the message from onError.
                if (result != null) {
                    onSuccess()
                    _notice.value = result.message
                }
            } finally {
                _busy.value = false
            }
        }
    }

    /**
     * 写操作后重拉退款单详情到 [_detail]，界面以最新状态为准。
     * 刷新失败保留旧详情，不写错误信息。
     */
    private fun reloadAfterWrite() {
        // This refetch does not touch loading and does not check it, so it can overlap a load()
        // started by the screen.
        screenModelScope.launch {
            val refreshed = merchantCall(
                what = "写操作后重拉退款单 #$afterSaleId",
                onError = { },
                onExpired = { _sessionExpired.value = true },
            ) { MerchantApi.getAfterSale(afterSaleId) }
            // Errors are discarded by the empty onError. Only session expiry is reported.
            if (refreshed != null) _detail.value = refreshed
        }
    }
}
