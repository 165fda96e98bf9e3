/*
 * Gives the lazy list a per-index content type for the image URL list, and that type is null for
 * every item.
 */
package com.telravo.app.features.groupbuy.merchant

// 列表项不区分 contentType，始终为 null；仍按下标取项以做越界检查。
internal class IndexedContentType(
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
