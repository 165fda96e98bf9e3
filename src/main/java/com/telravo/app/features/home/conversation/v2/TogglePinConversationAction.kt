/*
 * Callback that toggles an IM conversation's pin through the screen model.
 */
package com.telravo.app.features.home.conversation.v2

import com.telravo.app.features.home.conversation.ConversationItemUI
import com.telravo.app.features.home.conversation.ConversationListScreenModel

internal class TogglePinConversationAction(
    private val screenModel: ConversationListScreenModel,
    private val conversation: ConversationItemUI,
) : () -> Unit {
    override fun invoke() {
        // userID and groupID are sent along with conversationID. The row's own isPinned value is
        // sent as currentPinned, so the state comes from the row as it was when this action was
        // built.
        screenModel.togglePin(
            conversationID = conversation.conversationID,
            userID = conversation.userID,
            groupID = conversation.groupID,
            currentPinned = conversation.isPinned,
        )
    }
}
