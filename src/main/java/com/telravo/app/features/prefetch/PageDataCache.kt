/*
 * Caches interaction, follow and per-conversation history lists in memory so pages can show them
 * immediately. Each cache is tagged with the server user ID that was current when it was stored. A
 * peek returns null when the current ID is empty or differs from that tag, so data never shows
 * under another account. History is an insertion-ordered map capped at ten conversations, and the
 * oldest entry is evicted first.
 */
package com.telravo.app.features.prefetch

import com.telravo.app.core.storage.AccountManager
import com.telravo.app.features.chat.MessageItemUI
import com.telravo.app.features.follow.FollowItemUI
import com.telravo.app.features.notification.NotificationItemUI

object PageDataCache {

    data class InteractionSnapshot(
        val received: List<NotificationItemUI>,
        val sent: List<NotificationItemUI>,
        val total: Int
    )

    data class FollowSnapshot(
        val following: List<FollowItemUI>,
        val followers: List<FollowItemUI>
    )

    private var interaction: InteractionSnapshot? = null
    private var interactionOwner = ""

    private var follow: FollowSnapshot? = null
    private var followOwner = ""

    data class HistorySnapshot(
        val messages: List<MessageItemUI>,
        val hasMore: Boolean
    )

    private val history = LinkedHashMap<String, HistorySnapshot>()
    private var historyOwner = ""
    private const val MAX_CACHED_CONVERSATIONS = 10

    /**
     * If the account lookup throws, this yields an empty owner, which every peek treats as having
     * no cached data.
     */
    private fun currentOwner(): String =
        runCatching { AccountManager.getCurrentServerUserId() }.getOrDefault("")

    fun putInteraction(snapshot: InteractionSnapshot) {
        interaction = snapshot
        interactionOwner = currentOwner()
    }

    fun peekInteraction(): InteractionSnapshot? {
        val owner = currentOwner()
        if (owner.isEmpty() || owner != interactionOwner) return null
        return interaction
    }

    fun putFollow(snapshot: FollowSnapshot) {
        follow = snapshot
        followOwner = currentOwner()
    }

    fun peekFollow(): FollowSnapshot? {
        val owner = currentOwner()
        if (owner.isEmpty() || owner != followOwner) return null
        return follow
    }

    /**
     * The prefix keeps a group and a one-to-one conversation with the same ID apart, for example
     * "g:42" and "u:42".
     */
    fun conversationKey(isGroup: Boolean, conversationID: String): String =
        (if (isGroup) "g:" else "u:") + conversationID

    fun putHistory(key: String, snapshot: HistorySnapshot) {
        val owner = currentOwner()
        if (owner.isEmpty() || key.isEmpty()) return
        // Storing history for a different account first drops every entry cached for the previous
        // one.
        if (owner != historyOwner) {
            history.clear()
            historyOwner = owner
        }
        // Evict the oldest entry when the cache is full
        if (history.size >= MAX_CACHED_CONVERSATIONS && !history.containsKey(key)) {
            history.keys.firstOrNull()?.let { history.remove(it) }
        }
        // Removing and reinserting moves the key to the end of the insertion order, so it becomes
        // the newest entry and the last to be evicted.
        history.remove(key)
        history[key] = snapshot
    }

    fun peekHistory(key: String): HistorySnapshot? {
        val owner = currentOwner()
        if (owner.isEmpty() || owner != historyOwner) return null
        return history[key]
    }

    fun removeHistory(key: String) {
        if (key.isEmpty()) return
        history.remove(key)
    }

    fun removeHistoryMessages(key: String, clientMsgIDs: Collection<String>) {
        if (key.isEmpty() || clientMsgIDs.isEmpty()) return
        val snapshot = history[key] ?: return
        val removing = clientMsgIDs.toHashSet()
        val kept = snapshot.messages.filterNot { removing.contains(it.clientMsgID) }
        // If no IDs matched, the entry is left unchanged. If every message was removed, the whole
        // entry is dropped rather than keeping an empty list.
        if (kept.size == snapshot.messages.size) return
        if (kept.isEmpty()) {
            history.remove(key)
        } else {
            history[key] = snapshot.copy(messages = kept)
        }
    }

    fun removeHistoryForConversation(conversationID: String) {
        if (conversationID.isEmpty()) return
        // Both the one-to-one key and the group key are cleared because the caller does not say
        // which kind the ID is.
        removeHistory(conversationKey(isGroup = false, conversationID = conversationID))
        removeHistory(conversationKey(isGroup = true, conversationID = conversationID))
    }

    fun clearHistory() {
        history.clear()
    }

    /**
     * The owners are reset along with the data, so nothing stored earlier can match a later peek.
     */
    fun clear() {
        interaction = null
        interactionOwner = ""
        follow = null
        followOwner = ""
        history.clear()
        historyOwner = ""
    }
}
