/*
 * Draws the contact at each index as a FriendSelectItem. The item is checked when its userID is in
 * the set captured at construction, and a tap passes that userID to onToggle.
 */
package com.telravo.app.features.group

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.telravo.app.features.contacts.ContactItemUI

internal class SelectPeopleTabItemContent(
  private val items: List<ContactItemUI>,
  private val selectedIDs: Set<String>,
  private val onToggle: (String) -> Unit,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    val ui = items[index]
    FriendSelectItem(
      ui,
      selectedIDs.contains(ui.userID),
      { onToggle(ui.userID) },
    )
  }
}
