/*
 * Draws one friend row of the forward picker by index, reading selection from the screen model and
 * the shared selected-target set to enforce a maximum count.
 */
package com.telravo.app.features.forward

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.telravo.app.features.contacts.ContactItemUI

class ContactItemContent(
    private val screenModel: ForwardScreenModel,
    private val items: List<ContactItemUI>,
    private val maxCount: Int,
    private val selectedTargetsDelegate: State<Set<ForwardTarget>>
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val contact = items[index]
        val target = ForwardTarget.Friend(contact)
        val selected = screenModel.isTargetSelected(target)
        // Unselected contacts are disabled once the selection limit is reached.
        val enabled = selectedTargetsDelegate.value.size < maxCount || selected
        // With maxCount 9 and 9 targets chosen, unselected rows are disabled while selected ones
        // stay enabled so they can be deselected.
        ForwardFriendItem(
            contact = contact,
            selected = selected,
            enabled = enabled,
            onClick = remember(screenModel, target) { ToggleForwardTarget(screenModel, target) }
        )
    }
}
