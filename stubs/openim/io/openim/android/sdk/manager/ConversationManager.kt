// Stand-in for the OpenIM Android SDK (not served): conversations with unread counts, drafts and settings, kept by the stand-in server (stubs/openim/PROTOCOL.md).
package io.openim.android.sdk.manager

import io.openim.android.sdk.ImCore
import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.listener.OnConversationListener
import io.openim.android.sdk.models.ConversationInfo
import io.openim.android.sdk.models.ConversationReq

class ConversationManager {

    /**
     * No event type is mapped to onSyncServerFailed, so this stub never calls it, unlike the
     * OpenIM SDK, which calls it when a server sync fails.
     */
    fun setOnConversationListener(listener: OnConversationListener) {
        ImCore.handlers["conversationChanged"] = { listener.onConversationChanged(ImCore.decode<List<ConversationInfo>>(it)) }
        ImCore.handlers["newConversation"] = { listener.onNewConversation(ImCore.decode<List<ConversationInfo>>(it)) }
        ImCore.handlers["totalUnread"] = { listener.onTotalUnreadMessageCountChanged(it.asInt) }
        ImCore.handlers["syncStart"] = { listener.onSyncServerStart() }
        ImCore.handlers["syncFinish"] = { listener.onSyncServerFinish() }
    }

    fun getAllConversationList(callback: OnBase<List<ConversationInfo>>) = getConversationListSplit(callback, 0, 0)

    /** count 0 means all of them. Pinned first, then newest. */
    fun getConversationListSplit(callback: OnBase<List<ConversationInfo>>, offset: Int, count: Int) =
        ImCore.call(callback, "/im/conv/list", mapOf("offset" to offset, "count" to count)) { ImCore.decode<List<ConversationInfo>>(it) }

    /** The conversation with a user (sessionType 1) or a group (3), made if it is new. */
    fun getOneConversation(callback: OnBase<ConversationInfo>, sourceID: String, sessionType: Int) =
        ImCore.call(callback, "/im/conv/get", mapOf("sourceID" to sourceID, "sessionType" to sessionType)) { ImCore.decode<ConversationInfo>(it) }

    fun getConversationIDBySessionType(sourceID: String, sessionType: Int): String = when (sessionType) {
        1 -> "si_" + listOf(ImCore.userID, sourceID).sorted().joinToString("_")
        2 -> "g_$sourceID"
        3 -> "sg_$sourceID"
        else -> "sn_$sourceID"
    }

    fun setConversation(callback: OnBase<String>, conversationID: String, req: ConversationReq) =
        ImCore.call(callback, "/im/conv/set", mapOf("conversationID" to conversationID, "req" to req)) { "" }

    /** Marks every message of the conversation read; the senders get a read receipt. */
    fun markConversationMessageAsRead(callback: OnBase<String>, conversationID: String) =
        ImCore.call(callback, "/im/conv/read", mapOf("conversationID" to conversationID)) { "" }

    fun setConversationDraft(callback: OnBase<String>, conversationID: String, draftText: String) =
        ImCore.call(callback, "/im/conv/draft", mapOf("conversationID" to conversationID, "draftText" to draftText)) { "" }

    fun deleteConversationAndDeleteAllMsg(callback: OnBase<String>, conversationID: String) =
        ImCore.call(callback, "/im/conv/delete", mapOf("conversationID" to conversationID, "keepConversation" to false)) { "" }

    fun clearConversationAndDeleteAllMsg(callback: OnBase<String>, conversationID: String) =
        ImCore.call(callback, "/im/conv/delete", mapOf("conversationID" to conversationID, "keepConversation" to true)) { "" }
}
