/*
 * Turns a key function that takes position and item into an index-only one; an out-of-range index
 * throws.
 */
package com.telravo.app.features.groupbuy

private class HomeItemKey(
    private val key: (Int, GroupBuyHomeItem) -> Any,
    private val items: List<GroupBuyHomeItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
