/*
 * Turns an item-based key function into an index lookup: it reads items[index], then applies key.
 */
package com.telravo.app.features.groupbuy.merchant

/** 按下标取出 item 并计算其 key。 */
class LazyItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
