/*
 * Forwards each String it is invoked with, unchanged, to the model's onAccountNameChange.
 */
package com.telravo.app.features.groupbuy.provider

private class AccountNameChangeHandler(private val model: GroupBuyProviderDraftCreateScreenModel) : (String) -> Unit {
    override fun invoke(value: String) {
        model.onAccountNameChange(value)
    }
}
