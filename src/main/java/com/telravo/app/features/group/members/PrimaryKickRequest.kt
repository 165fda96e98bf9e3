/*
 * Collapses the open row and marks this member in the pending kick state; nothing is sent until
 * that state is read and acted on.
 */
package com.telravo.app.features.group.members

import androidx.compose.runtime.MutableState

private class PrimaryKickRequest(
    private val item: AllMemberItemUI,
    private val expandedUserIdState: MutableState<String?>,
    private val pendingKickState: MutableState<AllMemberItemUI?>,
) : () -> Unit {
    override fun invoke() {
        expandedUserIdState.value = null
        pendingKickState.value = item
    }
}
