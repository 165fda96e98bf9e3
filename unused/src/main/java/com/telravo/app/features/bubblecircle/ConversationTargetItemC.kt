/*
 * Renders the conversation at one index as a TargetRow: an empty subtitle for conversationType 1,
 * "群聊" for any other type. The row is highlighted when its ShareTarget.Conversation is in
 * selected. It stays clickable while fewer than 9 targets are chosen or when it is already chosen.
 * Clicks go to a SelectConversationAction2 that is remembered per target and shares the selected,
 * friendResults, sending and query state.
 */
package com.telravo.app.features.bubblecircle

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.telravo.app.openim.OpenIMConversationInfo

class ConversationTargetItemC(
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
        // An index outside items throws here.
        val item = items[index]
        val target = ShareTarget.Conversation(item)

        // A blank showName shows userID instead; with 8 selected, every row is enabled, and at 9
        // only the selected rows remain enabled.
        TargetRow(
            avatarUrl = item.faceURL,
            title = item.showName.ifBlank { item.userID },
            subtitle = if (item.conversationType == 1) "" else "群聊",
            isSelected = selected.isSelected(target),
            isEnabled = selected.size < 9 || selected.isSelected(target),
            onClick = remember(target) { SelectConversationAction2(target, selected, friendResults, sending, query) },
        )
    }
}
