/*
 * Binds one group-buy deal to a click callback and passes only its dealId when invoked.
 */
package com.telravo.app.features.search

import com.telravo.app.api.model.GroupBuyDealCard

private class AllTabDealClickAction(
    private val onDealClick: (String) -> Unit,
    private val deal: GroupBuyDealCard,
) : () -> Unit {
    override fun invoke() {
        onDealClick(deal.dealId)
    }
}
