/*
 * Turns a key function of index and item into one taking only the index.
 */
package com.telravo.app.features.chat.editor

internal class ThumbnailItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Index must lie within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
