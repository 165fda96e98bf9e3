/*
 * Turns a list index into the content type of the item there, using the supplied function.
 */
package com.telravo.app.features.search

class SearchResultFriendTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
