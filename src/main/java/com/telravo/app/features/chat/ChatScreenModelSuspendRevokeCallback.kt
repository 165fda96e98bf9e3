/*
 * Resumes a suspended revoke with Unit on both success and error, so the caller cannot tell the
 * outcome. Errors are logged only in debug builds, and runCatching absorbs the exception raised by
 * resuming the continuation twice.
 */
package com.telravo.app.features.chat

import com.telravo.app.core.config.AppConfig
import com.telravo.app.openim.OpenIMLoginCallback
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class ChatScreenModelSuspendRevokeCallback(
    private val cont: Continuation<Unit>
) : OpenIMLoginCallback {
    override fun onSuccess(data: String?) {
        runCatching { cont.resume(Unit) }
    }

    override fun onError(code: Int, error: String) {
        if (AppConfig.App.debug) {
            println("🟡 [ChatSM] revokeMessage 失败: $code $error")
        }
        runCatching { cont.resume(Unit) }
    }
}
