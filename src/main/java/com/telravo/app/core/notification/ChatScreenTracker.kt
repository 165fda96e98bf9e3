/*
 * Records the one conversation ID whose chat screen is shown, readable across threads.
 */
package com.telravo.app.core.notification

/**
 * Tracks which conversation's chat screen is currently shown.
 */
object ChatScreenTracker {
    @Volatile
    private var _currentConversationID: String? = null

    fun enter(conversationID: String) {
        _currentConversationID = conversationID
    }

    /**
     * Clears only on a match, so a late leave cannot undo a newer enter.
     */
    fun leave(conversationID: String) {
        if (_currentConversationID == conversationID) {
            _currentConversationID = null
        }
    }

    fun isViewing(conversationID: String): Boolean =
        _currentConversationID == conversationID
}
