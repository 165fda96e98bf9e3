/*
 * A click handler that passes its stored status value, null included, to model.onStatusChange.
 */
package com.telravo.app.features.groupbuy.merchant

private class GroupBuyMerchantDealsStatusChangeAction(
    private val model: GroupBuyMerchantDealsScreenModel,
    private val value: Int?,
) : () -> Unit {
    override fun invoke() {
        model.onStatusChange(value)
    }
}
