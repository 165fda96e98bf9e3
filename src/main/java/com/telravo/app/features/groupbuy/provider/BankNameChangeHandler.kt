/*
 * Adapts the screen model into a String callback that calls onBankNameChange with each value.
 */
package com.telravo.app.features.groupbuy.provider

private class BankNameChangeHandler(private val model: GroupBuyProviderDraftCreateScreenModel) : (String) -> Unit {
    override fun invoke(value: String) {
        model.onBankNameChange(value)
    }
}
