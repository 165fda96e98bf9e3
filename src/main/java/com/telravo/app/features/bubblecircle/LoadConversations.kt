/*
 * Fetches all conversations once, orders them by latestMsgSendTime with the newest first, and
 * replaces the observable list with them; a failed fetch leaves the list untouched and
 * hasLoadedOnce false, so a later call tries again.
 */
package com.telravo.app.features.bubblecircle

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.telravo.app.core.config.AppConfig
import com.telravo.app.openim.OpenIMConversationInfo

private suspend fun loadConversations(
    conversations: SnapshotStateList<OpenIMConversationInfo>,
    hasLoadedOnce: MutableState<Boolean>,
    loadingConversations: MutableState<Boolean>,
) {
    // Returns early while a load is still running or after one has already succeeded.
    if (hasLoadedOnce.value || loadingConversations.value) return
    loadingConversations.value = true
    try {
        val data = suspendGetAllConversations().sortedByDescending { it.latestMsgSendTime }
        conversations.clear()
        conversations.addAll(data)
        hasLoadedOnce.value = true
    } catch (e: Exception) {
        if (AppConfig.App.debug) println("🟡 [CircleForward] 加载会话失败: ${e.message}")
    } finally {
        loadingConversations.value = false
    }
}
