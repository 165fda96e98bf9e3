/*
 * Renders one staggered-grid deal card by index and gives it a click callback that passes the
 * whole card. The callback is remembered per callback and item, so recompositions reuse the same
 * instance until either changes.
 */
package com.telravo.app.features.groupbuy

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.telravo.app.api.model.GroupBuyDealCard
import com.telravo.app.features.groupbuy.components.GroupBuyDealCard

private class HomeContentDealItem(
    private val items: List<GroupBuyDealCard>,
    private val onDealClick: (GroupBuyDealCard) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyStaggeredGridItemScope, index: Int) {
        // The index must be within items; the grid's item count is expected to match this list.
        val item = items[index]
        val itemClick = remember(onDealClick, item) { HomeContentDealClick(onDealClick, item) }
        GroupBuyDealCard(item, itemClick)
    }
}

/** 把整张卡片交给回调（与只传 dealId 的 HomeDealClick 不同）。 */
private class HomeContentDealClick(
    private val onDealClick: (GroupBuyDealCard) -> Unit,
    private val item: GroupBuyDealCard,
) : () -> Unit {
    override fun invoke() = onDealClick(item)
}
