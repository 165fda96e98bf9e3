/*
 * Draws one conversation row of a lazy list, chosen by index. It wraps the conversation as a
 * ShareTarget.Conversation and reads the shared selected list to set the row's highlight and
 * whether it may be clicked. The click handler is a SelectConversationAction built over the same
 * selected, friendResults, sending and query state.
 */
package com.telravo.app.features.bubblecircle

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.telravo.app.openim.OpenIMConversationInfo

class ConversationTargetItemB(
    private val items: List<OpenIMConversationInfo>,
    private val selected: SnapshotStateList<ShareTarget>,
    private val friendResults: SnapshotStateList<ShareFriend>,
    private val sending: MutableState<Boolean>,
    private val query: MutableState<String>,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // index must lie within items, or this lookup throws.
        val item = items[index]
        // remember below rebuilds the action whenever target is not equal to the previous key, so
        // this equality decides how long one handler lives.
        val target = ShareTarget.Conversation(item)

        // The title falls back to userID when showName is blank; with 9 targets selected, an
        // unselected row is disabled while a selected one stays enabled.
        TargetRow(
            avatarUrl = item.faceURL,
            title = item.showName.ifBlank { item.userID },
            // Type 1 is a single chat; everything else is labelled as a group chat
            subtitle = if (item.conversationType == 1) "" else "群聊",
            isSelected = selected.isSelected(target),
            isEnabled = selected.size < 9 || selected.isSelected(target),
            onClick = remember(target) { SelectConversationAction(target, selected, friendResults, sending, query) },
        )
    }
}
