/*
 * Deletes the selected messages one at a time via suspendDeleteMessage, then removes only the IDs
 * that succeeded from _messages and the history cache and leaves multi-select mode. A toast
 * reports the outcome, and onDone gets the success count at the end.
 */
package com.telravo.app.features.chat

import com.telravo.app.core.ui.AppToast
import com.telravo.app.features.prefetch.PageDataCache
import kotlinx.coroutines.flow.update

// ── 批量删除 ──────────────────────────────────────────────────────────────
internal suspend fun ChatScreenModel.batchDelete(selected: List<MessageItemUI>, onDone: (Int) -> Unit) {
    // 1. 逐条调后端删除，记录成功的 clientMsgID
    var successCount = 0
    val successIds = mutableSetOf<String>()
    for (msg in selected) {
        if (suspendDeleteMessage(conversationID, msg.clientMsgID)) {
            successCount++; successIds.add(msg.clientMsgID)
        }
    }
    // 2. 只从列表中移除成功删除的消息（按 ID 过滤）
    if (successCount > 0) {
        _messages.update { list -> list.filter { it.clientMsgID !in successIds } }
        PageDataCache.removeHistoryMessages(historyCacheKey(), successIds)
        exitMultiSelectMode()
    }
    AppToast.show(
        when {
            successCount == 0              -> "删除失败，请稍后重试"
            // For example, 5 selected with 3 deleted reports 3 deleted and 2 failed.
            successCount < selected.size   -> "已删除 $successCount 条，${selected.size - successCount} 条失败"
            else                           -> "已删除 $successCount 条消息"
        }
    )
    onDone(successCount)
}
