/*
 * Opens the edit screen for one deal by pushing GroupBuyMerchantDealEditScreen with that deal's id
 * onto AppNavigator.
 */
package com.telravo.app.features.groupbuy.merchant

import com.telravo.app.api.model.GroupBuyMerchantDeal
import com.telravo.app.core.navigation.AppNavigator

internal class GroupBuyMerchantDealEditAction(private val item: GroupBuyMerchantDeal) : () -> Unit {
    override fun invoke() {
        AppNavigator.push(GroupBuyMerchantDealEditScreen(dealId = item.id))
    }
}
