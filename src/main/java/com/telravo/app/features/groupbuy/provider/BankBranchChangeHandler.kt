/*
 * Passes each String it receives straight to the model's onBankBranchChange, adding no logic of
 * its own.
 */
package com.telravo.app.features.groupbuy.provider

private class BankBranchChangeHandler(private val model: GroupBuyProviderDraftCreateScreenModel) : (String) -> Unit {
    override fun invoke(value: String) {
        model.onBankBranchChange(value)
    }
}
