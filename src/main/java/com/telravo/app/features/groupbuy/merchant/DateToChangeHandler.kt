/*
 * Forwards each new date-to text to the model's onDateToChange handler.
 */
package com.telravo.app.features.groupbuy.merchant

private class DateToChangeHandler(
    private val model: GroupBuyMerchantVerifyRecordsScreenModel,
) : (String) -> Unit {
    override fun invoke(value: String) = model.onDateToChange(value)
}
