/*
 * Bridges the OpenIM conversation-list callback to a suspended coroutine. Success resumes with the
 * parsed list; an error resumes with an empty list and is logged only in debug builds, so an error
 * looks the same as having no conversations.
 */
package com.telravo.app.features.forward

import com.telravo.app.core.config.AppConfig
import com.telravo.app.openim.OpenIMConversationInfo
import com.telravo.app.openim.OpenIMConversationParser
import com.telravo.app.openim.OpenIMLoginCallback
import kotlin.coroutines.resume

internal class GetAllConversationsCallback(
    private val cont: kotlin.coroutines.Continuation<List<OpenIMConversationInfo>>,
) : OpenIMLoginCallback {
    override fun onSuccess(data: String?) {
        cont.resume(OpenIMConversationParser.parseConversationList(data))
    }

    override fun onError(code: Int, error: String) {
        if (AppConfig.App.debug) {
            println("🟡 [ForwardSM] getAllConversationList 失败: $code $error")
        }
        cont.resume(emptyList())
    }
}
