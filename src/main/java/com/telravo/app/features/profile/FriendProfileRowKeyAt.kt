/*
 * Wraps an (index, item) key function as a per-index key lookup.
 */
package com.telravo.app.features.profile

class FriendProfileRowKeyAt(
    private val key: (index: Int, item: Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
