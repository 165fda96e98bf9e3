/*
 * Turns an item-based content-type function into an index-based one by looking up items[index].
 */
package com.telravo.app.features.drama

private class SearchPageContentType(
    private val contentType: (DramaItem) -> Any?,
    private val items: List<DramaItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
