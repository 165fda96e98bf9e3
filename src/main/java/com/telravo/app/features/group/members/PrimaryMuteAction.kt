/*
 * Collapses the open row, then calls the screen model's muteMember for this member with zero
 * seconds right away, with no pending state in between.
 */
package com.telravo.app.features.group.members

import androidx.compose.runtime.MutableState

private class PrimaryMuteAction(
    private val screenModel: AllMembersScreenModel,
    private val item: AllMemberItemUI,
    private val expandedUserIdState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        expandedUserIdState.value = null
        screenModel.muteMember(userId = item.userId, seconds = 0L)
    }
}
