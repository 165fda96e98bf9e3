/*
 * Holds one conversation target with the screen's shared state, so it can be passed as a
 * no-argument callback that calls AiRoleForwardScreen.toggle for that target.
 */
package com.telravo.app.features.airole.share

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class ToggleShareConversation(
    private val target: ShareTarget.Conversation,
    private val selected: SnapshotStateList<ShareTarget>,
    private val friendResults: SnapshotStateList<ShareFriend>,
    private val sending: MutableState<Boolean>,
    private val query: MutableState<String>
) : () -> Unit {
    override fun invoke() = AiRoleForwardScreen.toggle(selected, friendResults, sending, query, target)
}
