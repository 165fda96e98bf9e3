/*
 * Opens the SKU screen for one deal by pushing it onto AppNavigator with the deal's id and title.
 */
package com.telravo.app.features.groupbuy.merchant

import com.telravo.app.api.model.GroupBuyMerchantDeal
import com.telravo.app.core.navigation.AppNavigator

internal class GroupBuyMerchantDealSkuAction(private val item: GroupBuyMerchantDeal) : () -> Unit {
    override fun invoke() {
        AppNavigator.push(GroupBuyMerchantDealSkuScreen(dealId = item.id, dealTitle = item.title))
    }
}
