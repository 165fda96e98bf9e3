/*
 * Turns an element-based contentType function into an index-based one over a fixed list.
 */
package com.telravo.app.features.profile.settings

/** 充值记录 LazyColumn contentType：按下标取元素后转发给 contentType 函数 */
internal class RechargeItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
