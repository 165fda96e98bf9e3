/*
 * Adapts a content-type lambda on targets to an index lookup over a fixed target list.
 */
package com.telravo.app.features.chat.productshare

internal class ItemContentTypeFunction(
    private val contentType: (ShareTarget) -> Any?,
    private val items: List<ShareTarget>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
