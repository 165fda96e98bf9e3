/*
 * Draws one conversation row of the forward picker. It reads items[i], asks the screen model
 * whether that conversation is selected, checks whether its ID is in the forwarding set, and sends
 * clicks to toggleTarget.
 */
package com.telravo.app.features.forward

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.telravo.app.features.home.conversation.ConversationItemUI

private class ForwardItemContent(
    private val items: List<ConversationItemUI>,
    private val screenModel: ForwardScreenModel,
    private val maxCount: Int,
    private val forwardingCIDs: State<Set<String>>,
    private val selectedTargets: State<List<ForwardTarget>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // i must be a valid index into items, or this throws.
        val ui = items[i]
        val conversation = ForwardTarget.Conversation(ui)
        val targetSelected = screenModel.isTargetSelected(conversation)
        val contains = forwardingCIDs.value.contains(ui.conversationID)
        // Rows stay enabled while fewer than maxCount targets are picked. At the cap, only rows
        // already selected stay clickable. For example, with maxCount 9 and 9 picked, unselected
        // rows are disabled.
        val z = if (selectedTargets.value.size < maxCount) true else targetSelected
        ForwardChatItem(
            item = ui,
            isForwarding = contains,
            isSelected = targetSelected,
            enabled = z,
            onClick = { screenModel.toggleTarget(conversation) }
        )
    }
}
