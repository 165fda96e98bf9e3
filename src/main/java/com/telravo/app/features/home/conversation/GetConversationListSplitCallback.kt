/*
 * Completes the cancellable coroutine behind a paged conversation query. onSuccess hands the raw
 * data string back in a successful packet. onError resumes with success false and a null raw, so
 * the caller is never left waiting. Errors are told apart only for debug logging, using the
 * model's logged-out check.
 */
package com.telravo.app.features.home.conversation

import com.telravo.app.core.config.AppConfig
import com.telravo.app.openim.OpenIMLoginCallback
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class GetConversationListSplitCallback(
    private val cont: CancellableContinuation<ConversationListScreenModel.ConversationPacket>,
    private val model: ConversationListScreenModel,
) : OpenIMLoginCallback {
    override fun onSuccess(data: String?) {
        if (!cont.isActive) return
        cont.resume(
            ConversationListScreenModel.ConversationPacket(
                success = true,
                raw = data,
            )
        )
    }

    override fun onError(code: Int, error: String) {
        // An inactive continuation, such as a cancelled one, is not resumed.
        if (!cont.isActive) return
        if (model.isSdkLoggedOutError(code, error)) {
            if (AppConfig.App.debug) {
                println("🟢 [ConvScreenModel] " + "getConversationListSplit 被登出态丢弃: $code")
            }
        } else {
            if (AppConfig.App.debug) {
                println("🟡 [ConvScreenModel] " + "getConversationListSplit 失败: $code $error")
            }
        }
        cont.resume(
            ConversationListScreenModel.ConversationPacket(
                success = false,
                raw = null,
            )
        )
    }
}
