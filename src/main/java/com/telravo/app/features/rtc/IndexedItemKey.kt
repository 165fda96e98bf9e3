/*
 * Builds a grid item key by passing the index and its member to key.
 */
package com.telravo.app.features.rtc

class IndexedItemKey(
    private val key: (Int, GroupCallMemberUI) -> Any,
    private val items: List<GroupCallMemberUI>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
