package com.telravo.app.features.groupbuy

import com.telravo.app.api.model.GroupBuyDealCard

/**
 * Always null, like the store version, but still checks index against items.
 */
class DealGridNullContentType(
    private val items: List<GroupBuyDealCard>,
) : (Int) -> Nothing? {
    override fun invoke(index: Int): Nothing? {
        // The item is still read, so an out-of-range index fails here.
        items[index]
        return null
    }
}
