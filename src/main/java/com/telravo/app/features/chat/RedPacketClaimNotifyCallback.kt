/*
 * Receives the send result of the red packet claim notice and only logs it, with the red packet ID
 * and clientMsgID, when debug mode is on. Progress is ignored, and an error code is neither
 * retried nor shown to the user.
 */
package com.telravo.app.features.chat

import com.telravo.app.core.config.AppConfig
import com.telravo.app.openim.OpenIMMessageSendCallback

// ================================================================
// 红包领取通知回调
// ================================================================
internal class RedPacketClaimNotifyCallback(
    private val redPacketId: Long,
    private val clientMsgID: String
) : OpenIMMessageSendCallback {
    override fun onProgress(progress: Long) {}
    override fun onSuccess(data: String?) {
        if (AppConfig.App.debug) {
            println("🟢 [ChatSM] broadcastRedPacketClaimNotify ✅ ok rpId=$redPacketId clientMsgID=$clientMsgID")
        }
    }
    override fun onError(code: Int, error: String) {
        if (AppConfig.App.debug) {
            println("🟡 [ChatSM] broadcastRedPacketClaimNotify ❌ failed rpId=$redPacketId code=$code msg=$error")
        }
    }
}
