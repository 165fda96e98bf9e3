package com.telravo.app.features.profile.settings

/** 充值记录 LazyColumn items key：按下标取元素后转发给 key 函数 */
internal class RechargeItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * i must index into items; out of range throws IndexOutOfBoundsException.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
