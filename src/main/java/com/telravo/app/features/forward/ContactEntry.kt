/*
 * Models the rows of a list that mixes a title, letter headers, contacts and group conversations.
 */
package com.telravo.app.features.forward

import com.telravo.app.features.contacts.ContactItemUI
import com.telravo.app.features.home.conversation.ConversationItemUI

/**
 * Because it is sealed, a when over these four cases needs no else branch.
 */
sealed interface ContactEntry {
    data class Top(val title: String) : ContactEntry
    data class Letter(val letter: String, val owner: String) : ContactEntry
    data class Friend(val item: ContactItemUI) : ContactEntry
    data class Group(val item: ConversationItemUI) : ContactEntry
}
