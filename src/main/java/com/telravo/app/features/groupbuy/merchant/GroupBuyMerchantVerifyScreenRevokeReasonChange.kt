/*
 * Passes each value from a (String) -> Unit callback to the model's revoke-reason handler
 * unchanged.
 */
package com.telravo.app.features.groupbuy.merchant

private class GroupBuyMerchantVerifyScreenRevokeReasonChange(
    private val model: GroupBuyMerchantVerifyScreenModel,
) : (String) -> Unit {
    override fun invoke(value: String) {
        model.onRevokeReasonChange(value)
    }
}
