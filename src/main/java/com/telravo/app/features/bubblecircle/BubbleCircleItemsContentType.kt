/*
 * Turns a per-item content-type lambda into an index lookup: index 2 returns
 * contentType(items[2]).
 */
package com.telravo.app.features.bubblecircle

private class BubbleCircleItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
