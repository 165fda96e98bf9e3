/*
 * Turns the callback for fetching older history into a coroutine result. The result is the parsed
 * message list paired with the Boolean that parseAdvancedMessageList yields.
 */
package com.telravo.app.features.chat.readonly

import com.telravo.app.core.config.AppConfig
import com.telravo.app.openim.OpenIMMessageInfo
import com.telravo.app.openim.OpenIMMessageParser
import kotlin.coroutines.resume

/** getAdvancedHistory(旧方向)回调包装 */
internal class ReadOnlyChatGetOlderCallback(
    private val cont: kotlin.coroutines.Continuation<Pair<List<OpenIMMessageInfo>, Boolean>>
) : com.telravo.app.openim.OpenIMLoginCallback {
    override fun onSuccess(data: String?) {
        cont.resume(OpenIMMessageParser.parseAdvancedMessageList(data))
    }
    override fun onError(code: Int, error: String) {
        if (AppConfig.App.debug) println("🟡 [ReadOnlyChatSM] getAdvancedHistory(old) 失败: $code $error")
        // Errors resume with an empty list and true rather than throwing, so the awaiting code
        // always gets a pair.
        cont.resume(emptyList<OpenIMMessageInfo>() to true)
    }
}
