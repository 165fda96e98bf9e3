/*
 * Returns the contentType result for the item at the given list index.
 */
package com.telravo.app.features.search

internal class AllTabDramaRowContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(it: Int): Any? = contentType(items[it])
}
