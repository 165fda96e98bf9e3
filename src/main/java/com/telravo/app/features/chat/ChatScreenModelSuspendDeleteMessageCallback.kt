/*
 * Turns the SDK delete callback into a Boolean resume: true on success, false on error. Errors are
 * logged in debug builds, and the isActive checks skip a continuation that was cancelled or
 * already resumed.
 */
package com.telravo.app.features.chat

import com.telravo.app.core.config.AppConfig
import com.telravo.app.openim.OpenIMLoginCallback
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class ChatScreenModelSuspendDeleteMessageCallback(
    private val cont: CancellableContinuation<Boolean>
) : OpenIMLoginCallback {
    override fun onSuccess(data: String?) {
        if (cont.isActive) cont.resume(true)
    }

    override fun onError(code: Int, error: String) {
        if (AppConfig.App.debug) {
            println("🟡 [ChatSM] deleteMessage 失败: $code $error")
        }
        if (cont.isActive) cont.resume(false)
    }
}
