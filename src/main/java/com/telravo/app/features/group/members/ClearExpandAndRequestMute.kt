/*
 * Hides the open menu by setting the shared expanded-id state to null, then saves this member in
 * the pending mute state.
 */
package com.telravo.app.features.group.members

import androidx.compose.runtime.MutableState

/** 收起展开菜单，并记录待禁言的成员（触发禁言弹窗） */
internal class ClearExpandAndRequestMute(
    private val m: AllMemberItemUI,
    private val expandedUserIdState: MutableState<String?>,
    private val pendingMuteState: MutableState<AllMemberItemUI?>
) : () -> Unit {
    override fun invoke() {
        expandedUserIdState.value = null
        // A member already pending here is replaced, so only the latest request is kept.
        pendingMuteState.value = m
    }
}
