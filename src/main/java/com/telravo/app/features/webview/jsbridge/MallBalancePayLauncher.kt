package com.telravo.app.features.webview.jsbridge

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 使用余额购买时的支付密码请求：发布到 [request] 供宿主展示密码面板，
 * 挂起直到 [onVerified] 或 [onDismiss] 被调用。
 */
object MallBalancePayLauncher {
    data class PaymentRequest(
        val orderId: Long,
        val price: Double,
        val goodsName: String,
        internal val deferred: CompletableDeferred<String?>,
    )

    private val _request = MutableStateFlow<PaymentRequest?>(null)
    val request: StateFlow<PaymentRequest?> = _request.asStateFlow()

    /** @return 明文支付密码；null 表示用户取消 */
    suspend fun awaitPassword(orderId: Long, price: Double, goodsName: String): String? {
        val deferred = CompletableDeferred<String?>()
        val pending = PaymentRequest(orderId, price, goodsName, deferred)
        // A request still awaiting the password is superseded and ends as cancelled.
        _request.value?.deferred?.complete(null)
        _request.value = pending
        return try {
            deferred.await()
        } finally {
            // Cleared on completion and on cancellation alike, so the host stops showing the panel
            // either way, but only while this request is still the current one.
            _request.compareAndSet(pending, null)
        }
    }

    fun onVerified(payPwd: String) {
        // With no pending request this does nothing, and a second completion of the same request
        // is ignored.
        _request.value?.deferred?.complete(payPwd)
    }

    fun onDismiss() {
        _request.value?.deferred?.complete(null)
    }
}
