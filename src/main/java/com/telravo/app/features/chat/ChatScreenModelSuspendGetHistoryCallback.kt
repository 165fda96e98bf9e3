/*
 * Adapts the SDK history callback to a coroutine. On success it parses the payload into messages
 * and an end flag, logs the timing and resumes with a result whose third flag is true. On error it
 * resumes with an empty list, isEnd false and the third flag false, so the result differs from any
 * successful page.
 */
package com.telravo.app.features.chat

import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.util.currentTimeMillis
import com.telravo.app.core.util.diagLog
import com.telravo.app.openim.OpenIMLoginCallback
import com.telravo.app.openim.OpenIMMessageParser
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class ChatScreenModelSuspendGetHistoryCallback(
    private val startClientMsgID: String,
    private val diagSdkStart: Long,
    private val cont: CancellableContinuation<ChatScreenModel.HistoryFetchResult>
) : OpenIMLoginCallback {
    override fun onSuccess(data: String?) {
        val (msgs, isEnd) = OpenIMMessageParser.parseAdvancedMessageList(data)
        // An empty startClientMsgID is logged as the initial load; dt counts from diagSdkStart,
        // which is taken before the SDK call.
        diagLog(
            "ChatPerf",
            "[history] sdk callback initial=${startClientMsgID.isEmpty()} dt=${currentTimeMillis() - diagSdkStart}ms size=${msgs.size}"
        )
        // runCatching absorbs the IllegalStateException raised when the continuation was already
        // resumed, so a duplicate callback does not crash.
        runCatching {
            cont.resume(
                ChatScreenModel.HistoryFetchResult(
                    msgs,
                    isEnd,
                    true
                )
            )
        }
    }

    override fun onError(code: Int, error: String) {
        if (AppConfig.App.debug) {
            println("🟡 [ChatSM] getAdvancedHistoryMessageList 失败: $code $error")
        }
        runCatching {
            cont.resume(ChatScreenModel.HistoryFetchResult(emptyList(), false, false))
        }
    }
}
