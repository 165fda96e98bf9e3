/*
 * Click callback for a conversation target: invoking it calls toggle with CirclePostForwardScreen
 * as receiver, passing the target and the shared selected, friendResults, sending and query state
 * it captured at construction.
 */
package com.telravo.app.features.bubblecircle

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

private class ToggleConversationClick(
    private val target: ShareTarget.Conversation,
    private val selected: SnapshotStateList<ShareTarget>,
    private val friendResults: SnapshotStateList<ShareFriend>,
    private val sending: MutableState<Boolean>,
    private val query: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        with(CirclePostForwardScreen) {
            toggle(selected, friendResults, sending, query, target)
        }
    }
}
