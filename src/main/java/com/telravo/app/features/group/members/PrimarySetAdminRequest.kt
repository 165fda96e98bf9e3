/*
 * Collapses the open member row, then stores this member in the pending set-admin state, so the
 * promotion waits for whatever reads that state.
 */
package com.telravo.app.features.group.members

import androidx.compose.runtime.MutableState

private class PrimarySetAdminRequest(
    private val item: AllMemberItemUI,
    private val expandedUserIdState: MutableState<String?>,
    private val pendingSetAdminState: MutableState<AllMemberItemUI?>,
) : () -> Unit {
    override fun invoke() {
        expandedUserIdState.value = null
        pendingSetAdminState.value = item
    }
}
