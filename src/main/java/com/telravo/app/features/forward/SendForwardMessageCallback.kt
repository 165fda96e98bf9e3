/*
 * Resumes a suspended send with Unit on success, or with a RuntimeException carrying the SDK code
 * and message on error, so a failed send surfaces as an exception where it is awaited; progress
 * updates are ignored.
 */
package com.telravo.app.features.forward

import com.telravo.app.core.config.AppConfig
import com.telravo.app.openim.OpenIMMessageSendCallback
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class SendForwardMessageCallback(
    private val cont: kotlin.coroutines.Continuation<Unit>,
) : OpenIMMessageSendCallback {
    override fun onSuccess(data: String?) {
        if (AppConfig.App.debug) {
            println("🟢 [ForwardSM] 转发消息发送成功")
        }
        cont.resume(Unit)
    }

    override fun onError(code: Int, error: String) {
        if (AppConfig.App.debug) {
            println("🟡 [ForwardSM] 转发消息发送失败: $code $error")
        }
        cont.resumeWithException(RuntimeException("发送失败: $code $error"))
    }

    override fun onProgress(progress: Long) {}
}
