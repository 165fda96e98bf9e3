package com.telravo.app.features.profile.viewhistory

/* 内容类型类。
 * 按索引取出列表项，并交给 contentType 计算该项的内容类型。
 *
 * @property contentType 由列表项计算内容类型的函数
 * @property items 列表项
 */
class ViewHistoryItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    /**
     * Out-of-range index throws; a null result from contentType passes through unchanged.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
