/*
 * Turns a (index, URL) key function into a lookup by index over the list.
 */
package com.telravo.app.features.groupbuy.merchant

// 按下标为列表项生成 key。
internal class IndexedItemKey(
    private val key: (Int, String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
