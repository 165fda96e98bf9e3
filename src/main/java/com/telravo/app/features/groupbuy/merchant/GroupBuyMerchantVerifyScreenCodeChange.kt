/*
 * Wraps the model's code handler as a (String) -> Unit callback, passing each value on unchanged.
 */
package com.telravo.app.features.groupbuy.merchant

private class GroupBuyMerchantVerifyScreenCodeChange(
    private val model: GroupBuyMerchantVerifyScreenModel,
) : (String) -> Unit {
    override fun invoke(value: String) {
        model.onCodeChange(value)
    }
}
