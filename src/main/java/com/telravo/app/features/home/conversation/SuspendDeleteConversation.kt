/*
 * Suspends until OpenIMConversationManager deletes the conversation and all its messages.
 * DeleteConversationCallback also resumes on error, so failures are not reported to the caller.
 */
package com.telravo.app.features.home.conversation

import com.telravo.app.openim.OpenIMConversationManager
import kotlin.coroutines.suspendCoroutine

internal suspend fun suspendDeleteConversation(conversationID: String) {
    suspendCoroutine { cont ->
        OpenIMConversationManager.deleteConversationAndDeleteAllMsg(
            conversationID,
            DeleteConversationCallback(cont)
        )
    }
}
