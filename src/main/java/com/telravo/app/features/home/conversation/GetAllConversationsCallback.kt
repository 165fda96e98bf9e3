/*
 * Connects the all-conversations query to a cancellable coroutine. Success resumes with a
 * successful packet that carries the raw data string. Any error resumes with a failed packet whose
 * raw is null and is logged only in debug builds.
 */
package com.telravo.app.features.home.conversation

import com.telravo.app.core.config.AppConfig
import com.telravo.app.openim.OpenIMLoginCallback
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class GetAllConversationsCallback(
    private val cont: CancellableContinuation<ConversationListScreenModel.ConversationPacket>,
    private val model: ConversationListScreenModel,
) : OpenIMLoginCallback {
    override fun onSuccess(data: String?) {
        // Once the coroutine is no longer active, for example after cancellation, the late SDK
        // reply is dropped instead of resuming it.
        if (!cont.isActive) return
        cont.resume(ConversationListScreenModel.ConversationPacket(success = true, raw = data))
    }

    override fun onError(code: Int, error: String) {
        if (!cont.isActive) return
        // Logged-out errors get their own debug message, but both branches end in the same failed
        // packet.
        if (model.isSdkLoggedOutError(code, error)) {
            if (AppConfig.App.debug) {
                println("🟢 [ConvScreenModel] " + "getAllConversationList 被登出态丢弃: $code")
            }
        } else {
            if (AppConfig.App.debug) {
                println("🟡 [ConvScreenModel] " + "getAllConversationList 失败: $code $error")
            }
        }
        cont.resume(ConversationListScreenModel.ConversationPacket(success = false, raw = null))
    }
}
