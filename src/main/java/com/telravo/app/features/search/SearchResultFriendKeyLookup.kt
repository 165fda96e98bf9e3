/*
 * Turns a list index into a key by applying the key function to that item.
 */
package com.telravo.app.features.search

class SearchResultFriendKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
