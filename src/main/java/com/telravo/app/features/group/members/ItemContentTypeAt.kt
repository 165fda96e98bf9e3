/*
 * Wraps a per-item content-type function as a lookup by list index; an index outside items throws.
 */
package com.telravo.app.features.group.members

class ItemContentTypeAt(
    private val contentType: (AllMemberItemUI) -> Any?,
    private val items: List<AllMemberItemUI>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
