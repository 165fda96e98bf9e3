/*
 * Turns an item-based content-type lambda into a lookup by list index.
 */
package com.telravo.app.features.search

private class GroupBuyTabItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
