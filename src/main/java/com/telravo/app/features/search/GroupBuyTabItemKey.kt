/*
 * Turns an item-only key lambda into a lookup by list index.
 */
package com.telravo.app.features.search

private class GroupBuyTabItemKey(
    private val key: (item: Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
