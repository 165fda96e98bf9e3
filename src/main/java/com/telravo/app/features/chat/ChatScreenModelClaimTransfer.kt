/*
 * Claims a transfer through TransferApi.claim. On success it shows the amount in yuan, records the
 * claim in TransferClaimStore, marks the matching message as claimed in _messages, and broadcasts
 * a claim notice. A false result or any exception shows the same retry toast.
 */
package com.telravo.app.features.chat

import com.telravo.app.api.TransferApi
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.ui.AppToast
import com.telravo.app.features.profile.settings.formatYuanAmount
import com.telravo.app.features.transfer.TransferClaimStore
import com.telravo.app.features.transfer.TransferPayload
import kotlinx.coroutines.flow.update

// ── 领取转账 ─────────────────────────────────────────────────────────────
/** 直接调 claim 接口领取转账，成功后把对应消息标为已领取并广播通知 */
internal suspend fun ChatScreenModel.claimTransfer(
    transferId: Long,
    payload: TransferPayload,
    msg: MessageItemUI,
) {
    try {
        val ok = TransferApi.claim(transferId, false)
        if (ok) {
            // payload.amount is divided by 100.0, so 1250 becomes 12.5 before it is formatted.
            AppToast.show("已领取 ¥${formatYuanAmount(payload.amount / 100.0)}")
            TransferClaimStore.markClaimed(transferId, payload.amount)
            // Status 1 is the claimed state, and it is written only into the message whose
            // clientMsgID matches.
            val claimedPayload = payload.copy(status = 1)
            _messages.update { list ->
                list.map { m ->
                    if (m.clientMsgID == msg.clientMsgID) m.copy(transferInfo = claimedPayload)
                    else m
                }
            }
            broadcastTransferClaimNotify(transferId)
        } else {
            AppToast.show("领取失败，请重试")
        }
    } catch (e: Exception) {
        if (AppConfig.App.debug) println("🟡 [ChatSM] claimTransfer 异常: ${e.message}")
        AppToast.show("领取失败，请重试")
    }
}
