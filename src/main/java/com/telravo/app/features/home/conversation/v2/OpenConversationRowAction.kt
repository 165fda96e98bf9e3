/*
 * Builds a no-argument callback that marks one conversation row as open by storing its
 * conversationID in the shared openRowKey state.
 */
package com.telravo.app.features.home.conversation.v2

import androidx.compose.runtime.MutableState
import com.telravo.app.features.home.conversation.ConversationItemUI

private class OpenConversationRowAction(
    private val conversation: ConversationItemUI,
    private val openRowKey: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        openRowKey.value = conversation.conversationID
    }
}
