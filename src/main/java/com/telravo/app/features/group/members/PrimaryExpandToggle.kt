/*
 * Expands or collapses this member's row through one shared id, so opening this row closes any
 * other and at most one stays open.
 */
package com.telravo.app.features.group.members

import androidx.compose.runtime.MutableState

private class PrimaryExpandToggle(
    private val item: AllMemberItemUI,
    private val expandedUserIdState: MutableState<String?>,
) : (Boolean) -> Unit {
    override fun invoke(expand: Boolean) {
        expandedUserIdState.value = if (expand) item.userId else null
    }
}
