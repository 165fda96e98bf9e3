/*
 * Conversation list changes, the total unread count and the server sync phases.
 */
package com.telravo.app.openim

interface OpenIMConversationListener {
    fun onConversationChanged(list: List<OpenIMConversationInfo>)
    fun onNewConversation(list: List<OpenIMConversationInfo>)
    fun onTotalUnreadMessageCountChanged(count: Int)
    fun onSyncServerStart()
    fun onSyncServerFinish()
    fun onSyncServerFailed()
}
