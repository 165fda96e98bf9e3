/*
 * Maps a list index to its item's content type; the index must lie inside items.
 */
package com.telravo.app.features.groupbuy.merchant

private class ItemsContentTypeOf<T : Any>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
