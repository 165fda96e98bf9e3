/*
 * Turns a per-contact key function into an index lookup; an out-of-range index throws.
 */
package com.telravo.app.features.forward

import com.telravo.app.features.contacts.ContactItemUI

class FriendResultKeyLookup(
    private val items: List<ContactItemUI>,
    private val key: (ContactItemUI) -> Any
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
