/*
 * Draws the conversation row at index i. Its selection state comes from the screen model, its
 * forwarding flag from membership of its conversationID in forwardingCIDs, and clicks toggle that
 * conversation as a target.
 */
package com.telravo.app.features.forward

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.telravo.app.features.home.conversation.ConversationItemUI

private class ForwardItemContentSecond(
    private val items: List<ConversationItemUI>,
    private val screenModel: ForwardScreenModel,
    private val maxCount: Int,
    private val forwardingCIDs: State<Set<String>>,
    private val selectedTargets: State<List<ForwardTarget>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // An index outside items throws here.
        val ui = items[i]
        val conversation = ForwardTarget.Conversation(ui)
        val targetSelected = screenModel.isTargetSelected(conversation)
        val contains = forwardingCIDs.value.contains(ui.conversationID)
        // Below maxCount every row is enabled. At or above it, a row is enabled only if it is
        // already selected, so it can still be deselected. With maxCount 5 and 5 selected, new
        // rows are locked.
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
