/*
 * Forwards every String it is invoked with to the model's onCompanyNameChange, unchanged.
 */
package com.telravo.app.features.groupbuy.provider

private class CompanyNameChangeHandler(private val model: GroupBuyProviderDraftCreateScreenModel) : (String) -> Unit {
    override fun invoke(value: String) {
        model.onCompanyNameChange(value)
    }
}
