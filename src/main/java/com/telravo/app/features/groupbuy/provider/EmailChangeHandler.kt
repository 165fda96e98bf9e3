/*
 * Forwards each String it is invoked with, unchanged, to the model's onEmailChange.
 */
package com.telravo.app.features.groupbuy.provider

private class EmailChangeHandler(private val model: GroupBuyProviderDraftCreateScreenModel) : (String) -> Unit {
    override fun invoke(value: String) {
        model.onEmailChange(value)
    }
}
