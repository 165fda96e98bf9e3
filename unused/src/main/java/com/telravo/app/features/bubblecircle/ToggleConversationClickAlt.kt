/*
 * Has the same fields and body as ToggleConversationClick: each invocation hands the captured
 * conversation target and the shared selection, friendResults, sending and query state to toggle
 * inside with(CirclePostForwardScreen).
 */
package com.telravo.app.features.bubblecircle

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

private class ToggleConversationClickAlt(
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
