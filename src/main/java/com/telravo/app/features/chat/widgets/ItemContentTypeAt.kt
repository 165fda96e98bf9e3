/*
 * Adapts a per-item contentType function to an index-based one; any result, null included, passes
 * through.
 */
package com.telravo.app.features.chat.widgets

/**
 * 给 items 的 contentType 用。
 */
private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
