/*
 * Turns a per-item content-type function into an index lookup by applying it to items[index].
 */
package com.telravo.app.features.chat.widgets

/**
 * 按下标取列表项并计算其 contentType。
 */
internal class ChatMessageListItems(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
