/*
 * Takes the general ShareTarget type rather than a subtype, unlike the other toggle callbacks;
 * invoking it passes the target and the shared snapshot state to toggle within
 * CirclePostForwardScreen's scope.
 */
package com.telravo.app.features.bubblecircle

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

private class ToggleTargetClick(
    private val target: ShareTarget,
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
