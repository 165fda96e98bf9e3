/*
 * Maps a lazy-list index to a key by applying the captured key function to the item at that index.
 */
package com.telravo.app.features.groupbuy

import com.telravo.app.api.model.GroupBuySeckillItem

private class SeckillSectionItemKey(
    private val key: (GroupBuySeckillItem) -> Any,
    private val items: List<GroupBuySeckillItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(items[index])
}
