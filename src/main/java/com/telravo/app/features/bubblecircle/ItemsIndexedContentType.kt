/*
 * Reads items[index], then yields null whether or not that item is null.
 */
package com.telravo.app.features.bubblecircle

private class ItemsIndexedContentType(
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = items[index]?.let { null }
}
