/*
 * Turns an index into a section item's content type through contentType(items[index]).
 */
package com.telravo.app.features.search

private class AllTabSectionItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
