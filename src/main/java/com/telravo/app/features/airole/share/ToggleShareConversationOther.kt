/*
 * A private callback object that binds one conversation target, the selection, friend results,
 * sending flag and query to a call of AiRoleForwardScreen.toggle.
 */
package com.telravo.app.features.airole.share

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

private class ToggleShareConversationOther(
    private val target: ShareTarget.Conversation,
    private val selected: SnapshotStateList<ShareTarget>,
    private val friendResults: SnapshotStateList<ShareFriend>,
    private val sending: MutableState<Boolean>,
    private val query: MutableState<String>
) : () -> Unit {
    override fun invoke() = AiRoleForwardScreen.toggle(selected, friendResults, sending, query, target)
}
