/*
 * Turns an item-to-key function into an index lookup over items.
 */
package com.telravo.app.features.home.conversation.v2

class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
