/*
 * Turns an index into a content type by applying contentType to items[index].
 */
package com.telravo.app.features.search

private class AllTabItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
