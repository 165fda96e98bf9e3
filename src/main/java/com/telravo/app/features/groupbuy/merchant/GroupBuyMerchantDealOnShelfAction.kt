/*
 * Marks one deal as awaiting an on-shelf step by writing an ON_SHELF DealAction into the shared
 * pending state.
 */
package com.telravo.app.features.groupbuy.merchant

import androidx.compose.runtime.MutableState

import com.telravo.app.api.model.GroupBuyMerchantDeal

internal class GroupBuyMerchantDealOnShelfAction(
    private val item: GroupBuyMerchantDeal,
    private val pending: MutableState<DealAction?>,
) : () -> Unit {
    override fun invoke() {
        pending.value = DealAction(item, DealActionType.ON_SHELF)
    }
}
