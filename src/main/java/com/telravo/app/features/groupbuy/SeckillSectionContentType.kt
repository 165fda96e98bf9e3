/*
 * Adapts a per-item content type function to the index-based form lazy lists ask for, by looking
 * the item up in the captured list.
 */
package com.telravo.app.features.groupbuy

import com.telravo.app.api.model.GroupBuySeckillItem

private class SeckillSectionContentType(
    private val contentType: (GroupBuySeckillItem) -> Any?,
    private val items: List<GroupBuySeckillItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
