/*
 * Builds each grid item's key from both its index and the deal at that index.
 */
package com.telravo.app.features.groupbuy

import com.telravo.app.api.model.GroupBuyDealCard

class DealGridItemKey(
    private val key: (Int, GroupBuyDealCard) -> Any,
    private val items: List<GroupBuyDealCard>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
