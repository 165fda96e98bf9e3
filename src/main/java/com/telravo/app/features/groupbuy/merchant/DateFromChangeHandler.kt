/*
 * Forwards each new date-from text to the model's onDateFromChange handler.
 */
package com.telravo.app.features.groupbuy.merchant

private class DateFromChangeHandler(
    private val model: GroupBuyMerchantVerifyRecordsScreenModel,
) : (String) -> Unit {
    override fun invoke(value: String) = model.onDateFromChange(value)
}
