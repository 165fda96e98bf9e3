/*
 * Favorites each selected message via FavoriteApi.create and counts the successful responses. Any
 * success shows a count toast and exits multi-select mode; otherwise a failure toast shows. onDone
 * then gets the count.
 */
package com.telravo.app.features.chat

import com.telravo.app.api.FavoriteApi
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.ui.AppToast
import kotlin.coroutines.cancellation.CancellationException

// ── 批量收藏 ──────────────────────────────────────────────────────────────
internal suspend fun ChatScreenModel.batchFavorite(selected: List<MessageItemUI>, onDone: (Int) -> Unit) {
    var successCount = 0
    for (msg in selected) {
        try {
            val req = buildFavoriteRequest(msg)
            val resp = FavoriteApi.create(req)
            if (resp.isSuccess) successCount++
        } catch (e: Exception) {
            // Cancellation is rethrown so the coroutine stops instead of the loop moving on to the
            // next message.
            if (e is CancellationException) throw e
            if (AppConfig.App.debug) println("🟡 [ChatSM] 批量收藏失败: ${msg.clientMsgID}")
        }
    }
    if (successCount > 0) {
        AppToast.show("已收藏 $successCount 条消息")
        exitMultiSelectMode()
    } else {
        AppToast.show("收藏失败")
    }
    onDone(successCount)
}
