/*
 * Resumes a suspended lookup with the conversation ID parsed from the SDK result. When parsing
 * gives null or the SDK reports an error, it resumes with an empty string, which callers check for
 * blank.
 */
package com.telravo.app.features.forward

import com.telravo.app.core.config.AppConfig
import com.telravo.app.openim.OpenIMConversationParser
import com.telravo.app.openim.OpenIMLoginCallback
import kotlin.coroutines.resume

internal class GetOneConversationCallback(
    private val cont: kotlin.coroutines.Continuation<String>,
) : OpenIMLoginCallback {
    override fun onSuccess(data: String?) {
        val conversation = OpenIMConversationParser.parseConversation(data)
        cont.resume(conversation?.conversationID ?: "")
    }

    override fun onError(code: Int, error: String) {
        if (AppConfig.App.debug) {
            println("🟡 [ForwardSM] getOneConversation 失败: $code $error")
        }
        cont.resume("")
    }
}
