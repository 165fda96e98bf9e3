/*
 * Receives the send result of the transfer claim notice and logs success or failure with the
 * transfer ID only when debug mode is on. Progress updates are ignored, and an error is neither
 * retried nor shown to the user.
 */
package com.telravo.app.features.chat

import com.telravo.app.core.config.AppConfig
import com.telravo.app.openim.OpenIMMessageSendCallback

// ================================================================
// 转账领取通知回调
// ================================================================
internal class TransferClaimNotifyCallback(
    private val transferId: Long,
    private val clientMsgID: String
) : OpenIMMessageSendCallback {
    override fun onProgress(progress: Long) {}
    override fun onSuccess(data: String?) {
        if (AppConfig.App.debug) {
            println("🟢 [ChatSM] broadcastTransferClaimNotify ✅ ok tfId=$transferId clientMsgID=$clientMsgID")
        }
    }
    override fun onError(code: Int, error: String) {
        if (AppConfig.App.debug) {
            println("🟡 [ChatSM] broadcastTransferClaimNotify ❌ failed tfId=$transferId code=$code msg=$error")
        }
    }
}
