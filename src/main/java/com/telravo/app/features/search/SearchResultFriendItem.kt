/*
 * Renders one contact search hit by index and works out from the flag and the three ID sets
 * whether it shows an add button, a pending state or no button at all.
 */
package com.telravo.app.features.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.telravo.app.features.contacts.ContactItemUI

class SearchResultFriendItem(
    private val items: List<ContactItemUI>,
    private val query: String,
    private val showAddButton: Boolean,
    private val friendIds: Set<String>,
    private val appliedIds: Set<String>,
    private val applyingIds: Set<String>,
    private val onFriendApply: (String) -> Unit,
    private val onFriendClick: (ContactItemUI) -> Unit,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        itemIndex: Int,
    ) {
        val contact = items[itemIndex]
        SearchFriendItem(
            contact = contact,
            query = query,
            // Existing friends get no button; applied or in-flight requests show as pending.
            addState =
                if (showAddButton && contact.userID !in friendIds) {
                    // Checked only when the button is on and the user is not a friend: for
                    // example, an ID in applyingIds gives PENDING, and an ID in neither set gives
                    // CAN_APPLY.
                    when (contact.userID) {
                        in appliedIds,
                        in applyingIds,
                        -> SearchFriendAddState.PENDING

                        else -> SearchFriendAddState.CAN_APPLY
                    }
                } else {
                    // Also reached whenever showAddButton is false, whatever the ID sets hold.
                    SearchFriendAddState.HIDDEN
                },
            onApply = { onFriendApply(contact.userID) },
            onClick = { onFriendClick(contact) },
        )
    }
}
