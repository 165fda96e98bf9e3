/*
 * Turns an (index, item) key lambda into a lookup by list index.
 */
package com.telravo.app.features.search

private class GroupBuyTabIndexedKey(
    private val key: (index: Int, item: Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
