/*
 * Turns a per-contact content-type function into an index lookup over the given list.
 */
package com.telravo.app.features.contacts

private class ContactsPageContentTypeAt(
    private val contentType: (ContactItemUI) -> Any,
    private val items: List<ContactItemUI>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
