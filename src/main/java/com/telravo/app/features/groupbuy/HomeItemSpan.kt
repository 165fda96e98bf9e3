package com.telravo.app.features.groupbuy

import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan

private class HomeItemSpan(
    private val span: ((Int, GroupBuyHomeItem) -> StaggeredGridItemSpan),
    private val items: List<GroupBuyHomeItem>
) : (Int) -> StaggeredGridItemSpan {
    /**
     * Span is chosen per position and item; index must be in range.
     */
    override fun invoke(index: Int): StaggeredGridItemSpan = span(index, items[index])
}
