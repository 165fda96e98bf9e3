/*
 * Acts as a String callback that passes every value to onLegalIdNoChange on the model.
 */
package com.telravo.app.features.groupbuy.provider

private class LegalIdNoChangeHandler(private val model: GroupBuyProviderDraftCreateScreenModel) : (String) -> Unit {
    override fun invoke(value: String) {
        model.onLegalIdNoChange(value)
    }
}
