/*
 * Forwards each new revoke-reason text to the model's onRevokeReasonChange handler.
 */
package com.telravo.app.features.groupbuy.merchant

private class RevokeReasonChangeHandler(
    private val model: GroupBuyMerchantVerifyRecordsScreenModel,
) : (String) -> Unit {
    override fun invoke(value: String) = model.onRevokeReasonChange(value)
}
