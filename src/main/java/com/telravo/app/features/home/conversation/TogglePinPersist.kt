/*
 * Persists a pin toggle locally by storing the conversation's pin status, then mirroring it as a
 * Y/N flag on the matching friend or group record.
 */
package com.telravo.app.features.home.conversation

import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.storage.AccountManager
import com.telravo.app.core.storage.ChatDatabaseManager

suspend fun togglePinPersist(conversationId: String, targetPin: Boolean, userId: String, groupId: String) {
    try {
        val database = ChatDatabaseManager.getInstance()
        // 写入会话的置顶状态
        database.updatePinStatus(conversationId, targetPin)
        // 同时更新好友或群的置顶标记
        val currentServerUserId = AccountManager.getCurrentServerUserId()
        // A non-blank userId wins, so the group branch runs only when userId is blank.
        if (userId.isNotBlank()) {
            // 1对1会话：更新好友置顶标记
            val friend = database.getAllFriends(currentServerUserId).find { it.userId == userId }
            if (friend != null) {
                database.insertFriend(friend.copy(top = if (targetPin) "Y" else "N"))
            }
        } else if (groupId.isNotBlank()) {
            // 群聊：更新 ChatGroup 的置顶标记
            val pureGroupId = groupId.removePrefix("sg_")
            val group = database.getGroupById(pureGroupId, currentServerUserId)
            if (group != null) {
                database.insertGroup(group.copy(memberTop = if (targetPin) "Y" else "N"))
            }
        }
    } catch (e: Exception) {
        // Failures are printed only when debug is set, and the caller gets no exception.
        if (AppConfig.App.debug) println("\uD83D\uDFE1 [ConvScreenModel] 本地置顶持久化失败: ${e.message}")
    }
}
