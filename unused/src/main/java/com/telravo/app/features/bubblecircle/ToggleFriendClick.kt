/*
 * Zero-argument callback for a friend target: invoking it runs toggle with CirclePostForwardScreen
 * as receiver, handing over the target together with the shared selected, friendResults, sending
 * and query state.
 */
package com.telravo.app.features.bubblecircle

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

private class ToggleFriendClick(
    private val target: ShareTarget.Friend,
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
