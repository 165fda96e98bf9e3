/*
 * Collapses the open row and records this member in the pending mute state, rather than calling
 * the screen model directly as the mute action does.
 */
package com.telravo.app.features.group.members

import androidx.compose.runtime.MutableState

private class SecondaryMuteRequest(
    private val item: AllMemberItemUI,
    private val expandedUserIdState: MutableState<String?>,
    private val pendingMuteState: MutableState<AllMemberItemUI?>,
) : () -> Unit {
    override fun invoke() {
        expandedUserIdState.value = null
        pendingMuteState.value = item
    }
}
