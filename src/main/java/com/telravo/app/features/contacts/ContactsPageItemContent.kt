/*
 * Renders the contact row at the given index, and a tap on it pushes that contact's profile
 * screen.
 */
package com.telravo.app.features.contacts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import cafe.adriel.voyager.navigator.Navigator

import com.telravo.app.features.contacts.widgets.ContactItemRow
import com.telravo.app.features.profile.FriendProfileScreen

@Composable
internal fun ContactsPageItemContent(
    itemScope: LazyItemScope,
    index: Int,
    items: List<ContactItemUI>,
    sectionContacts: List<ContactItemUI>,
    navigator: Navigator,
) {
    val item = items[index]
    // The divider flag is false only for the item whose userID matches the section's last contact,
    // and sectionContacts must be non-empty or last() throws.
    ContactItemRow(
        item,
        sectionContacts.last().userID != item.userID,
        { navigator.push(FriendProfileScreen(item.userID, item.showName, item.faceURL)) },
    )
}
