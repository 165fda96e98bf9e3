package com.telravo.app.features.groupbuy.merchant

/**
 * Maps a LazyColumn item index to the content type of the item at that index.
 */

internal class ContentTypeByIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    /**
     * An index outside the items list throws rather than returning null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
