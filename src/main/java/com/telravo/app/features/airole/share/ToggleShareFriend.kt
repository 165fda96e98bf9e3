/*
 * A callback for a friend target: invoking it passes the captured target and the shared selection,
 * friend results, sending and query state to AiRoleForwardScreen.toggle.
 */
package com.telravo.app.features.airole.share

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class ToggleShareFriend(
    private val target: ShareTarget.Friend,
    private val selected: SnapshotStateList<ShareTarget>,
    private val friendResults: SnapshotStateList<ShareFriend>,
    private val sending: MutableState<Boolean>,
    private val query: MutableState<String>
) : () -> Unit {
    override fun invoke() = AiRoleForwardScreen.toggle(selected, friendResults, sending, query, target)
}
