/*
 * Looks up the item at an index and returns its key.
 */
package com.telravo.app.features.search

internal class AllTabDramaRowKey(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(it: Int): Any = key(items[it])
}
