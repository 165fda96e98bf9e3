/*
 * Wraps the callback-based history fetch in a suspend call. It builds a callback that holds the
 * continuation, logs the call time and then starts the SDK request for the model's conversationID.
 * The count is passed to the SDK unchanged, and the coroutine resumes only when one of the
 * callback's methods fires.
 */
package com.telravo.app.features.chat

import com.telravo.app.core.util.currentTimeMillis
import com.telravo.app.core.util.diagLog
import com.telravo.app.openim.OpenIMMessageManager
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Suspends until [OpenIMMessageManager.getAdvancedHistoryMessageList] reports back.
 */
internal suspend fun ChatScreenModel.suspendGetHistoryResult(
    startClientMsgID: String,
    diagSdkStart: Long,
    count: Int
): ChatScreenModel.HistoryFetchResult = suspendCancellableCoroutine { cont ->
    val callback = ChatScreenModelSuspendGetHistoryCallback(
        startClientMsgID = startClientMsgID,
        diagSdkStart = diagSdkStart,
        cont = cont
    )
    diagLog(
        "ChatPerf",
        "[history] sdk call initial=${startClientMsgID.isEmpty()} dt=${currentTimeMillis() - diagSdkStart}ms"
    )
    OpenIMMessageManager.getAdvancedHistoryMessageList(
        conversationID,
        startClientMsgID,
        count,
        callback
    )
}
