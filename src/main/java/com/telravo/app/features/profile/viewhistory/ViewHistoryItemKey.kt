package com.telravo.app.features.profile.viewhistory

/* 列表项键值类。
 * 按索引取出列表项，并交给 key 计算该项的键。
 *
 * @property key 由列表项计算键的函数
 * @property items 列表项
 */
class ViewHistoryItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException when index is outside items; the key comes entirely from
     * the key function.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
