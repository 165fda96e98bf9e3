package com.telravo.app.features.chat

import com.telravo.app.core.storage.AccountManager
import com.telravo.app.core.storage.ChatDatabaseManager

/**
 * 同步“置顶聊天”状态（只更新本地数据库）
 */
suspend fun syncPin(isPinned: Boolean, screen: ChatDetailScreen) {
    try {
        // Only an existing local friend row is rewritten with the new top value. With no match
        // nothing is inserted, and errors are dropped silently.
        ChatDatabaseManager.getInstance().getAllFriends(AccountManager.getCurrentServerUserId())
            .firstOrNull { it.userId == screen.peerUserID }
            ?.let { existing ->
                ChatDatabaseManager.getInstance().insertFriend(existing.copy(
                    top = if (isPinned) "Y" else "N"
                ))
            }
    } catch (_: Exception) { }
}
