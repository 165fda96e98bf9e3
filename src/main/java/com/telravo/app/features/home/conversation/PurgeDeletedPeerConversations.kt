/*
 * Asks FriendApi.deletedStatus which of the given peer IDs are deleted, then removes each such
 * peer's one-to-one conversation from the model. An empty result returns early.
 */
package com.telravo.app.features.home.conversation

import com.telravo.app.api.FriendApi
import com.telravo.app.core.config.AppConfig
import com.telravo.app.openim.OpenIMConversationManager

/**
 * 清除对端账号已注销的私聊会话。
 * 查询失败时按无已注销账号处理。
 */
internal class PurgeDeletedPeerConversations(
    private val peers: List<String>,
    private val model: ConversationListScreenModel,
) {

    suspend fun purge() {
        val deleted = runCatching { FriendApi.deletedStatus(peers) }.getOrDefault(emptySet())
        if (deleted.isEmpty()) return
        // 对端已注销的账号：逐个剔除对应私聊会话
        if (AppConfig.App.debug) println("🟢 [ConvScreenModel] 检测到已注销账号，批量剔除会话: $deleted")
        for (uid in deleted) {
            val conversationID = com.telravo.app.openim.OpenIMConversationManager.getConversationIDBySessionType(
                uid, 1,
            )
            // A blank ID means no conversation of session type 1 exists for that user, so that
            // user is skipped.
            if (conversationID.isNotBlank()) model.removeDeletedPeerConversation(conversationID, uid)
        }
    }
}
