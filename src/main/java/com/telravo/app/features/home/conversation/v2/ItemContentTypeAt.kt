/*
 * Turns an item-to-content-type function into an index lookup over items.
 */
package com.telravo.app.features.home.conversation.v2

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int) = contentType(items[index])
}
