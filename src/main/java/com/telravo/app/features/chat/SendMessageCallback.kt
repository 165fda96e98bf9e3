/*
 * Connects the OpenIM send callback to a suspended coroutine. On success it parses the returned
 * payload and resumes with it. On failure it notifies ChatScreenModel for selected error codes and
 * resumes with null. Progress values are passed to the supplied lambda.
 */
package com.telravo.app.features.chat

import com.telravo.app.core.config.AppConfig
import com.telravo.app.openim.OpenIMMessageInfo
import com.telravo.app.openim.OpenIMMessageParser
import com.telravo.app.openim.OpenIMMessageSendCallback
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * `OpenIMMessageSendCallback` adapter for a `suspendCoroutine` continuation.
 */
internal class SendMessageCallback(
    private val cont: Continuation<OpenIMMessageInfo?>,
    private val model: ChatScreenModel,
    private val onProgress: (Long) -> Unit,
) : OpenIMMessageSendCallback {

    override fun onSuccess(data: String?) {
        runCatching { cont.resume(OpenIMMessageParser.parseMessage(data)) }
    }

    override fun onError(code: Int, error: String) {
        if (AppConfig.App.debug) {
            println("🟡 [ChatSM] sendMessage 失败: $code $error")
        }
        // Codes that match neither branch only log, then resume with null.
        when (code) {
            1302 -> model.handleSendBlockedByPeer()
            in ChatScreenModel.OPENIM_SERVER_ERR_RANGE -> model.recheckFriendAfterSendFailure()
        }
        // Runs after any model side effect. runCatching discards anything thrown here, including a
        // repeated resume.
        runCatching { cont.resume(null) }
    }

    override fun onProgress(progress: Long) {
        // Invoke the lambda property, not this member function
        onProgress.invoke(progress)
    }
}
