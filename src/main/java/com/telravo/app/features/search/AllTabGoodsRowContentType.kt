/*
 * Maps an index to the content type of the item stored there.
 */
package com.telravo.app.features.search

internal class AllTabGoodsRowContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(it: Int): Any? = contentType(items[it])
}
