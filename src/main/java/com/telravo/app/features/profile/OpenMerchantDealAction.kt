/*
 * Pushes the deal detail screen for the captured deal card with "merchant_card" as the second
 * argument, and passes dealId as it is.
 */
package com.telravo.app.features.profile

import cafe.adriel.voyager.navigator.Navigator

import com.telravo.app.api.model.GroupBuyDealCard
import com.telravo.app.features.groupbuy.GroupBuyDealDetailScreen

internal class OpenMerchantDealAction(
    private val navigator: Navigator,
    private val deal: GroupBuyDealCard,
) : () -> Unit {
    override fun invoke() {
        navigator.push(GroupBuyDealDetailScreen(deal.dealId, "merchant_card"))
    }
}
