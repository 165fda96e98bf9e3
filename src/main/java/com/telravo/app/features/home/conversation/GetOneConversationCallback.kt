/*
 * Turns the single-conversation reply into a suspending result. Success resumes with whatever
 * OpenIMConversationParser.parseConversation returns for the data, and an error resumes with null.
 */
package com.telravo.app.features.home.conversation

import com.telravo.app.core.config.AppConfig
import com.telravo.app.openim.OpenIMConversationInfo
import com.telravo.app.openim.OpenIMConversationParser
import com.telravo.app.openim.OpenIMLoginCallback
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class GetOneConversationCallback(
    private val cont: Continuation<OpenIMConversationInfo?>,
    private val model: ConversationListScreenModel,
) : OpenIMLoginCallback {
    override fun onSuccess(data: String?) {
        cont.resume(OpenIMConversationParser.parseConversation(data))
    }

    override fun onError(code: Int, error: String) {
        // Errors the model classes as logged-out resume silently. Any other error is logged in
        // debug builds before resuming with null.
        if (!model.isSdkLoggedOutError(code, error)) {
            if (AppConfig.App.debug) {
                println("🟡 [ConvScreenModel] " + "getOneConversation 失败: $code $error")
            }
        }
        cont.resume(null)
    }
}
