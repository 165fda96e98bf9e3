/*
 * Index-based content type lookup over directory entries, delegating to a per-entry function.
 */
package com.telravo.app.features.forward

class ItemContentType(
    private val items: List<ContactEntry>,
    private val contentType: (ContactEntry) -> Any?
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
