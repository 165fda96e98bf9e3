/*
 * Click handler bound to one deal card; invoking it passes that deal's dealId to onDealClick.
 */
package com.telravo.app.features.groupbuy

import com.telravo.app.api.model.GroupBuyDealCard

private class HomeDealClick(
    private val onDealClick: (String) -> Unit,
    private val deal: GroupBuyDealCard
) : () -> Unit {
    override operator fun invoke() {
        onDealClick(deal.dealId)
    }
}
