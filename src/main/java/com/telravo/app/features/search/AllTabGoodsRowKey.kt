/*
 * Maps a list index to the key function's result for that item.
 */
package com.telravo.app.features.search

internal class AllTabGoodsRowKey(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(it: Int): Any = key(items[it])
}
