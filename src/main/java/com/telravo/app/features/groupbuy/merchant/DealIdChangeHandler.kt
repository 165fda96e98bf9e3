/*
 * Wraps the orders screen model so a text field's change callback passes each deal ID through
 * unchanged.
 */
package com.telravo.app.features.groupbuy.merchant

/** 将团购 ID 输入转发给 [GroupBuyMerchantOrdersScreenModel.onDealIdChange]。 */
internal class DealIdChangeHandler(private val model: GroupBuyMerchantOrdersScreenModel) : (String) -> Unit {
    override fun invoke(dealId: String) {
        model.onDealIdChange(dealId)
    }
}
