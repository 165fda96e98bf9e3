/*
 * Bridges an OpenIM message lookup into a suspended coroutine. The continuation resumes with the
 * first parsed message, or with null when the parsed list is empty or the call fails.
 */
package com.telravo.app.features.chat.readonly

import com.telravo.app.core.config.AppConfig
import com.telravo.app.openim.OpenIMMessageInfo
import com.telravo.app.openim.OpenIMMessageParser
import kotlin.collections.firstOrNull
import kotlin.coroutines.resume

/** findMessageList 回调包装 */
internal class ReadOnlyChatFindOneCallback(
    private val cont: kotlin.coroutines.Continuation<OpenIMMessageInfo?>
) : com.telravo.app.openim.OpenIMLoginCallback {
    override fun onSuccess(data: String?) {
        // firstOrNull turns an empty parsed list into null instead of throwing.
        cont.resume(OpenIMMessageParser.parseMessageList(data).firstOrNull())
    }
    override fun onError(code: Int, error: String) {
        if (AppConfig.App.debug) println("🟡 [ReadOnlyChatSM] findMessageList 失败: $code $error")
        cont.resume(null)
    }
}
