/*
 * Turns a per-ShareFriend content-type function into a lookup by position; an index outside items
 * throws.
 */
package com.telravo.app.features.bubblecircle

internal class ShareContentTypeFirst(
    private val contentType: (ShareFriend) -> Any?,
    private val items: List<ShareFriend>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
