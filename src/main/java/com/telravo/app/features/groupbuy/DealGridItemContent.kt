/*
 * Draws one deal card in a lazy staggered grid by index, forwarding the deal's dealId to
 * onDealClick when the card is clicked.
 */
package com.telravo.app.features.groupbuy

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.runtime.Composable
import com.telravo.app.api.model.GroupBuyDealCard
import com.telravo.app.features.groupbuy.components.GroupBuyDealCard

class DealGridItemContent(
    private val items: List<GroupBuyDealCard>,
    private val onDealClick: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyStaggeredGridItemScope, index: Int) {
        // An index outside items throws here.
        val deal = items[index]
        GroupBuyDealCard(
            item = deal,
            onClick = { onDealClick(deal.dealId) },
        )
    }
}
