/*
 * Composes one friend row by index. It wraps the ShareFriend as a ShareTarget.Friend and shows its
 * portrait, with the nickname as the title or the userID when the nickname is blank, and an empty
 * subtitle. The highlight comes from the shared selected list. Clicks run a SelectFriendAction
 * that is remembered per target over selected, friendResults, sending and query.
 */
package com.telravo.app.features.bubblecircle

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList

class FriendTargetItem(
    private val items: List<ShareFriend>,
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
        // items[index] throws for any index outside items.
        val item = items[index]
        // The remember key below changes only when this wrapper stops being equal to the last one,
        // which rebuilds the click action.
        val target = ShareTarget.Friend(item)

        TargetRow(
            avatarUrl = item.portrait,
            title = item.nickname.ifBlank { item.userID },
            subtitle = "",
            isSelected = selected.isSelected(target),
            // Up to 9 targets; already selected ones stay toggleable
            isEnabled = selected.size < 9 || selected.isSelected(target),
            onClick = remember(target) { SelectFriendAction(target, selected, friendResults, sending, query) },
        )
    }
}
