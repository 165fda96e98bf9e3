/*
 * Maps a history list index to a content type by applying contentType to items[index].
 */
package com.telravo.app.features.drama

private class HistoryItemsContentType(
    private val contentType: (DramaItem) -> Any?,
    private val items: List<DramaItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
