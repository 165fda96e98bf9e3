/*
 * Adapts a per-store content-type function to the index-based form, reading items[index] on each
 * call.
 */
package com.telravo.app.features.groupbuy

import com.telravo.app.api.model.GroupBuyStore

class CategoryStoreItemContentType(
    private val contentType: (GroupBuyStore) -> Any?,
    private val items: List<GroupBuyStore>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
