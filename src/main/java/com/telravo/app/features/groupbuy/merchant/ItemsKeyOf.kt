/*
 * Maps a list index to the key computed from the item at that index.
 */
package com.telravo.app.features.groupbuy.merchant

private class ItemsKeyOf<T : Any>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
