/*
 * Turns an item key function into an index-based one by reading items[index] first.
 */
package com.telravo.app.features.chat.widgets

/**
 * 给 items 的 key 用：按下标取出 item 后交给 [key]。
 */
private class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
