/*
 * Looks up the item at a given index and returns contentType applied to it; the index must lie
 * within items.
 */
package com.telravo.app.features.bubblecircle

class ContentTypeAtIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
