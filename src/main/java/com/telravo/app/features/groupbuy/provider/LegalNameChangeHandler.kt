/*
 * Passes each String it receives straight to the model's onLegalNameChange, unchanged.
 */
package com.telravo.app.features.groupbuy.provider

private class LegalNameChangeHandler(private val model: GroupBuyProviderDraftCreateScreenModel) : (String) -> Unit {
    override fun invoke(value: String) {
        model.onLegalNameChange(value)
    }
}
