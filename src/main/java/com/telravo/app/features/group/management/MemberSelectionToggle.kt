/*
 * Toggles one member's userId in the shared selection, assigning a fresh HashSet rather than
 * mutating the current set.
 */
package com.telravo.app.features.group.management

import androidx.compose.runtime.MutableState
import com.telravo.app.api.model.GroupMember

private class MemberSelectionToggle(
    private val isSelected: Boolean,
    private val selectedIds: MutableState<Set<String>>,
    private val member: GroupMember,
) : () -> Unit {
    override fun invoke() {
        // isSelected is captured at construction, not reread from selectedIds.
        if (isSelected) {
            selectedIds.value = HashSet(selectedIds.value).apply { remove(member.userId) }
        } else {
            selectedIds.value = HashSet(selectedIds.value).apply { add(member.userId) }
        }
    }
}
