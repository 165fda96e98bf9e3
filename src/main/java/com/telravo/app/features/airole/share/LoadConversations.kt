/*
 * Loads every conversation once into a shared list, ordered by latest message time with the newest
 * first, and uses two state flags to block repeat and overlapping loads.
 */
package com.telravo.app.features.airole.share

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.telravo.app.core.config.AppConfig
import com.telravo.app.features.bubblecircle.suspendGetAllConversations
import com.telravo.app.openim.OpenIMConversationInfo

internal suspend fun loadConversations(
    conversations: SnapshotStateList<OpenIMConversationInfo>,
    hasLoadedOnce: MutableState<Boolean>,
    loadingConversations: MutableState<Boolean>
) {
    // Returns early after a successful load or while a load is running; a failed load leaves
    // hasLoadedOnce false, so a later call tries again.
    if (hasLoadedOnce.value || loadingConversations.value) return
    loadingConversations.value = true
    try {
        val list = suspendGetAllConversations()
        conversations.clear()
        conversations.addAll(list.sortedByDescending { it.latestMsgSendTime })
        hasLoadedOnce.value = true
    } catch (e: Exception) {
        if (AppConfig.App.debug) {
            println("🟡 [RoleForward] 加载会话失败: ${e.message}")
        }
    } finally {
        loadingConversations.value = false
    }
}
