/*
 * Hands each String it receives straight to the model's onContactNameChange.
 */
package com.telravo.app.features.groupbuy.provider

private class ContactNameChangeHandler(private val model: GroupBuyProviderDraftCreateScreenModel) : (String) -> Unit {
    override fun invoke(value: String) {
        model.onContactNameChange(value)
    }
}
