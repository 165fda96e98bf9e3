/*
 * Turns the callback for fetching newer history into a coroutine result. The result is the pair of
 * message list and Boolean that parseAdvancedMessageList returns.
 */
package com.telravo.app.features.chat.readonly

import com.telravo.app.core.config.AppConfig
import com.telravo.app.openim.OpenIMMessageInfo
import com.telravo.app.openim.OpenIMMessageParser
import kotlin.coroutines.resume

/** getAdvancedHistory(新方向)回调包装 */
internal class ReadOnlyChatGetNewerCallback(
    private val cont: kotlin.coroutines.Continuation<Pair<List<OpenIMMessageInfo>, Boolean>>
) : com.telravo.app.openim.OpenIMLoginCallback {
    override fun onSuccess(data: String?) {
        cont.resume(OpenIMMessageParser.parseAdvancedMessageList(data))
    }
    override fun onError(code: Int, error: String) {
        if (AppConfig.App.debug) println("🟡 [ReadOnlyChatSM] getAdvancedHistory(new) 失败: $code $error")
        // On failure the coroutine resumes with an empty list and true. The caller gets the same
        // pair shape as on success instead of an exception.
        cont.resume(emptyList<OpenIMMessageInfo>() to true)
    }
}
