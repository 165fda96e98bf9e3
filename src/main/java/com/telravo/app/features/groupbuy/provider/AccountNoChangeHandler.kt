/*
 * Acts as a String callback that hands every value to onAccountNoChange on the model.
 */
package com.telravo.app.features.groupbuy.provider

private class AccountNoChangeHandler(private val model: GroupBuyProviderDraftCreateScreenModel) : (String) -> Unit {
    override fun invoke(value: String) {
        model.onAccountNoChange(value)
    }
}
