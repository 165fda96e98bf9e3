/*
 * Logs whether sending one RTC signal succeeded or failed, tagged with the signal's action, only
 * when the debug flag is on; the result has no other effect, and progress updates are ignored.
 */
package com.telravo.app.features.rtc

import com.telravo.app.api.model.RtcSignalContent
import com.telravo.app.core.config.AppConfig
import com.telravo.app.openim.OpenIMMessageSendCallback

internal class SignalSendCallback(
    private val content: RtcSignalContent
) : OpenIMMessageSendCallback {
    override fun onSuccess(data: String?) {
        if (AppConfig.App.debug) {
            println("🟢 [GroupCallMgr] 发送信令 ${content.action} 成功")
        }
    }

    override fun onError(code: Int, error: String) {
        if (AppConfig.App.debug) {
            println("🟡 [GroupCallMgr] 发送信令 ${content.action} 失败: $code $error")
        }
    }

    override fun onProgress(progress: Long) {
        // do nothing
    }
}
