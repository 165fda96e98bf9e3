/*
 * Maps a list index to a key by applying key to the item at that index.
 */
package com.telravo.app.features.chat.search

class ResultsItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
