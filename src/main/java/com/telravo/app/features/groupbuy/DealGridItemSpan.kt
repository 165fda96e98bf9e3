/*
 * Computes each staggered grid item's span from its index and deal, in the index-only form that
 * the grid's span lambda takes.
 */
package com.telravo.app.features.groupbuy

import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import com.telravo.app.api.model.GroupBuyDealCard

class DealGridItemSpan(
    private val span: (Int, GroupBuyDealCard) -> StaggeredGridItemSpan,
    private val items: List<GroupBuyDealCard>,
) : (Int) -> StaggeredGridItemSpan {
    override fun invoke(index: Int): StaggeredGridItemSpan = span(index, items[index])
}
