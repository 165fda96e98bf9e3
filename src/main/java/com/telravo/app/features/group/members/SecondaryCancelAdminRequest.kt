/*
 * Collapses whichever member row is open, then stores this member in the pending cancel-admin
 * state, so the admin change waits for whatever reads that state.
 */
package com.telravo.app.features.group.members

import androidx.compose.runtime.MutableState

private class SecondaryCancelAdminRequest(
    private val item: AllMemberItemUI,
    private val expandedUserIdState: MutableState<String?>,
    private val pendingCancelAdminState: MutableState<AllMemberItemUI?>,
) : () -> Unit {
    override fun invoke() {
        expandedUserIdState.value = null
        pendingCancelAdminState.value = item
    }
}
