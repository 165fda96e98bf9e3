/*
 * Maps a list index to key applied to the item at that index.
 */
package com.telravo.app.features.profile

class FriendPostKeyOf(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
