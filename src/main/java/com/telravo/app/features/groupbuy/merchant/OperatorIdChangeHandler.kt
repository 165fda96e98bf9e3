/*
 * Forwards each new operator-id text to the model's onOperatorIdChange handler.
 */
package com.telravo.app.features.groupbuy.merchant

private class OperatorIdChangeHandler(
    private val model: GroupBuyMerchantVerifyRecordsScreenModel,
) : (String) -> Unit {
    override fun invoke(value: String) = model.onOperatorIdChange(value)
}
