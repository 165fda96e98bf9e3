/*
 * Draws the list entry at an index as a group-buy deal card in a lazy staggered grid.
 */
package com.telravo.app.features.search

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.telravo.app.api.model.GroupBuyDealCard
import com.telravo.app.features.groupbuy.components.GroupBuyDealCard

private class GroupBuyTabIndexedItem(
    private val items: List<Any>,
    private val onDealClick: (GroupBuyDealCard) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyStaggeredGridItemScope, index: Int) {
        // Every entry reached here must be a GroupBuyDealCard, or this cast throws
        // ClassCastException.
        val deal = items[index] as GroupBuyDealCard
        GroupBuyDealCard(
            item = deal,
            onClick = remember(onDealClick, deal) { { onDealClick(deal) } },
        )
    }
}
