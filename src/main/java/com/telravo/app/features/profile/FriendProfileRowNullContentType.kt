/*
 * Gives a null content type for each valid index of items.
 */
package com.telravo.app.features.profile

class FriendProfileRowNullContentType(
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
