package com.telravo.app.features.groupbuy

import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan

private class HomeItemSpan(
    private val span: ((Int, GroupBuyHomeItem) -> StaggeredGridItemSpan),
    private val items: List<GroupBuyHomeItem>
) : (Int) -> StaggeredGridItemSpan {
    /**
     * Span is chosen per position and item; p1 must be in range.
     */
    override fun invoke(p1: Int): StaggeredGridItemSpan = span(p1, items[p1])
}
