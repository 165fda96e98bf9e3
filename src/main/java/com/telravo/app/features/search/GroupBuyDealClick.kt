/*
 * Binds one deal to a shared callback, so invoking it sends only that deal's dealId onward.
 */
package com.telravo.app.features.search

import com.telravo.app.api.model.GroupBuyDealCard

/** Click handler that passes the deal id on. */
private class GroupBuyDealClick(
    private val onDealClick: (String) -> Unit,
    private val deal: GroupBuyDealCard
) : () -> Unit {
    override fun invoke() { onDealClick(deal.dealId) }
}
