/*
 * Maps a list index to contentType applied to the item at that index.
 */
package com.telravo.app.features.profile

class FriendPostContentTypeOf(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
