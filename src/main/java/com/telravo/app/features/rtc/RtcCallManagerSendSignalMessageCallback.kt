/*
 * OpenIM send callback for one signalling message. It only logs the outcome, tagged with the
 * signal's action, and only when AppConfig.App.debug is set.
 */
package com.telravo.app.features.rtc

import com.telravo.app.api.model.RtcSignalContent
import com.telravo.app.core.config.AppConfig
import com.telravo.app.openim.OpenIMMessageSendCallback

internal class RtcCallManagerSendSignalMessageCallback(
    private val signalContent: RtcSignalContent,
) : OpenIMMessageSendCallback {
    /**
     * Progress reports are ignored.
     */
    override fun onProgress(progress: Long) {}

    /**
     * Failures are only logged; nothing here retries or ends the call.
     */
    override fun onError(code: Int, error: String) {
        if (AppConfig.App.debug) println("🟡 [RtcCallManager] 发送信令 ${signalContent.action} 失败: $code $error")
    }

    override fun onSuccess(data: String?) {
        if (AppConfig.App.debug) println("🟢 [RtcCallManager] 发送信令 ${signalContent.action} 成功")
    }
}
