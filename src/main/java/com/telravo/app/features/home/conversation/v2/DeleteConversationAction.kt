/*
 * Wraps deleting one conversation row as a no-argument callback that passes only the row's
 * conversationID to the screen model.
 */
package com.telravo.app.features.home.conversation.v2

import com.telravo.app.features.home.conversation.ConversationItemUI
import com.telravo.app.features.home.conversation.ConversationListScreenModel

internal class DeleteConversationAction(
    private val screenModel: ConversationListScreenModel,
    private val conversation: ConversationItemUI,
) : () -> Unit {
    override fun invoke() {
        screenModel.deleteConversation(conversation.conversationID)
    }
}
