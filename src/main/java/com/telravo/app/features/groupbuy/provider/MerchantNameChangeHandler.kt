/*
 * Forwards every String it is invoked with to the model's onMerchantNameChange, unchanged.
 */
package com.telravo.app.features.groupbuy.provider

private class MerchantNameChangeHandler(private val model: GroupBuyProviderDraftCreateScreenModel) : (String) -> Unit {
    override fun invoke(value: String) {
        model.onMerchantNameChange(value)
    }
}
