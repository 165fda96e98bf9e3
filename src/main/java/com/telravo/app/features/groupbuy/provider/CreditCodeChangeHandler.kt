/*
 * Adapts the screen model into a String callback that calls onCreditCodeChange with each value.
 */
package com.telravo.app.features.groupbuy.provider

private class CreditCodeChangeHandler(private val model: GroupBuyProviderDraftCreateScreenModel) : (String) -> Unit {
    override fun invoke(value: String) {
        model.onCreditCodeChange(value)
    }
}
