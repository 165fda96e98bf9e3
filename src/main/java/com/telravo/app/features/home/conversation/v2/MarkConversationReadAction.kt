/*
 * Callback that marks one IM conversation read through the screen model. The row's conversationID
 * is the only value it sends.
 */
package com.telravo.app.features.home.conversation.v2

import com.telravo.app.features.home.conversation.ConversationItemUI
import com.telravo.app.features.home.conversation.ConversationListScreenModel

internal class MarkConversationReadAction(
    private val screenModel: ConversationListScreenModel,
    private val conversation: ConversationItemUI,
) : () -> Unit {
    override fun invoke() {
        screenModel.markAsRead(conversation.conversationID)
    }
}
