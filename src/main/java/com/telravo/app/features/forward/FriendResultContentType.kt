/*
 * Adapts a per-contact content type function to an index lookup over a fixed contact list.
 */
package com.telravo.app.features.forward

import com.telravo.app.features.contacts.ContactItemUI

class FriendResultContentType(
    private val items: List<ContactItemUI>,
    private val contentType: (ContactItemUI) -> Any?
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
