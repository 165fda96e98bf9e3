/*
 * Draws one cell of the group call grid from the item at the given index. The placeholder entry
 * becomes the add-member cell and every other entry becomes a member cell. Taps go to the
 * callbacks that were passed in.
 */
package com.telravo.app.features.rtc

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** Renders one grid item: the add-member cell or a member cell. */
class IndexedItemContent(
    private val items: List<GroupCallMemberUI>,
    private val onAddMember: () -> Unit,
    private val isVideo: Boolean,
    private val onMemberTap: (GroupCallMemberUI) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val member = items[index]
        // 占位成员，显示"添加成员"格子
        if (member.userID == "__add_member__") {
            AddMemberCell(onAddMember = onAddMember)
        } else {
            // Keyed on the callback and the member, so an equal member reuses its existing tap
            // action.
            val onTap = remember(onMemberTap, member) { MemberTapAction(onMemberTap, member) }
            GroupMemberCell(
                member = member,
                isVideo = isVideo,
                onTap = onTap,
            )
        }
    }
}
