package com.telravo.app.features.bubblecircle

/**
 * Turns a position into the content type of the item there; index must be within items.
 */
private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
