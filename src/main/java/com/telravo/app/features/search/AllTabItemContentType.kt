/*
 * Turns a per-item content-type function into an index-based one; unlike keys, results may be
 * null.
 */
package com.telravo.app.features.search

/** Maps a lazy list index to the content type of the item at that index. */
private class AllTabItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
