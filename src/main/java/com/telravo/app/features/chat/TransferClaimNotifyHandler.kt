/*
 * Refreshes one transfer's status: it queries TransferApi for tfId, records the result in
 * TransferClaimStore and then patches matching transfer cards in the model's message flow. If no
 * status comes back, it returns without changes. Exceptions are caught and only printed in debug
 * mode.
 */
package com.telravo.app.features.chat

import com.telravo.app.api.TransferApi
import com.telravo.app.core.config.AppConfig
import com.telravo.app.features.transfer.TransferClaimStore
import kotlinx.coroutines.flow.update

/**
 * 根据 TransferApi.batchStatus 返回的新状态，把本地 UI 中对应转账卡片的 status 更新。
 *
 * - 1（已领取）：记领取标记 claimed
 * - 2（已失效）：记领取标记 expired
 * - 其它       ：记领取标记 pending
 */
private class TransferClaimNotifyHandler(
    private val model: ChatScreenModel,
    private val tfId: Long,
) {
    suspend fun run() {
        try {
            val result = TransferApi.batchStatus(listOf(tfId), false)
            // A null here means the returned map holds no status for tfId.
            val newStatus = result[tfId]
            if (newStatus == null) {
                if (AppConfig.App.debug) {
                    println("🟡 [ChatSM] handleTransferClaimNotify batchStatus 未返回该 tfId=$tfId")
                }
                return
            }

            // 记到持久层
            when (newStatus) {
                1    -> TransferClaimStore.markClaimed(tfId)
                2    -> TransferClaimStore.markExpired(tfId)
                else -> TransferClaimStore.markPending(tfId)
            }

            // 更新本地 UI：status==0 的转账卡片匹配 tfId，改成 newStatus
            model._messages.update { old ->
                old.map { msg ->
                    val t = msg.transferInfo
                    // Only cards still at status 0 change, and never to 0. For example, with
                    // newStatus 1, a card with this transferId and status 0 becomes 1, while a
                    // card already at 2 stays at 2.
                    if (t != null && t.transferId == tfId && t.status == 0 && newStatus != 0) {
                        msg.copy(transferInfo = t.copy(status = newStatus))
                    } else msg
                }
            }
            if (AppConfig.App.debug) {
                println("🟢 [ChatSM] handleTransferClaimNotify 完成 tfId=$tfId 新状态=$newStatus")
            }
        } catch (e: Exception) {
            if (AppConfig.App.debug) {
                println("🟡 [ChatSM] handleTransferClaimNotify 异常 tfId=$tfId msg=${e.message}")
            }
        }
    }
}
