/*
 * Turns a click into a delete request for one deal by writing a DELETE DealAction into the shared
 * pending state. Nothing is deleted here.
 */
package com.telravo.app.features.groupbuy.merchant

import androidx.compose.runtime.MutableState

import com.telravo.app.api.model.GroupBuyMerchantDeal

internal class GroupBuyMerchantDealDeleteAction(
    private val item: GroupBuyMerchantDeal,
    private val pending: MutableState<DealAction?>,
) : () -> Unit {
    override fun invoke() {
        pending.value = DealAction(item, DealActionType.DELETE)
    }
}
