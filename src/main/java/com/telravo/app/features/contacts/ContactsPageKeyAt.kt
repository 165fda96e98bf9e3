/*
 * Turns a per-contact key function into an index lookup over the given list.
 */
package com.telravo.app.features.contacts

private class ContactsPageKeyAt(
    private val key: (ContactItemUI) -> Any,
    private val items: List<ContactItemUI>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
