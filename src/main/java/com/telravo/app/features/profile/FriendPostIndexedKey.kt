/*
 * Maps a list index to key applied to that index and its item.
 */
package com.telravo.app.features.profile

class FriendPostIndexedKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(index, items[index])
}
