/*
 * Turns a per-item key function into an index-based one by looking up items[index].
 */
package com.telravo.app.features.search

/** Maps a lazy list index to the key of the item at that index. */
private class AllTabItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
