/*
 * Maps every list index to a null content type, after first reading the item at that index.
 */
package com.telravo.app.features.profile

class FriendPostIndexedContentType(
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
