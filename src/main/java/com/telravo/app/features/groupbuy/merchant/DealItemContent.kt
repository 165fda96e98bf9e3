/*
 * Renders one lazy-list row as a DealCard for the deal at the given index, reading the shared
 * acting flag when the row composes. The on-shelf, off-shelf and delete actions also receive the
 * shared pending-action state.
 */
package com.telravo.app.features.groupbuy.merchant

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.telravo.app.api.model.GroupBuyMerchantDeal

/**
 * Item content for the merchant deals list: renders a [DealCard] for the deal at the given index,
 * with its actions remembered per deal.
 */

internal class DealItemContent(
    private val items: List<Any?>,
    private val actingDelegate: State<Boolean>,
    private val pendingDelegate: MutableState<DealAction?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, and the item there must be a GroupBuyMerchantDeal, or
        // the cast throws.
        val deal = items[index] as GroupBuyMerchantDeal
        // Keying each remember on the deal keeps the action objects across recompositions and
        // rebuilds them only when the row's deal changes.
        DealCard(
            deal,
            actingDelegate.value,
            remember(deal) { GroupBuyMerchantDealEditAction(deal) },
            remember(deal) { GroupBuyMerchantDealSkuAction(deal) },
            remember(deal) { GroupBuyMerchantDealOnShelfAction(deal, pendingDelegate) },
            remember(deal) { GroupBuyMerchantDealOffShelfAction(deal, pendingDelegate) },
            remember(deal) { GroupBuyMerchantDealDeleteAction(deal, pendingDelegate) }
        )
    }
}
