/*
 * Hides the open menu by setting the shared expanded-id state to null, then calls the screen
 * model's muteMember with this member's id and 0L.
 */
package com.telravo.app.features.group.members

import androidx.compose.runtime.MutableState

/** 收起展开菜单，并以时长 0 直接调用禁言接口 */
internal class ClearExpandAndMuteMember(
    private val screenModel: AllMembersScreenModel,
    private val m: AllMemberItemUI,
    private val expandedUserIdState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        expandedUserIdState.value = null
        screenModel.muteMember(m.userId, 0L)
    }
}
