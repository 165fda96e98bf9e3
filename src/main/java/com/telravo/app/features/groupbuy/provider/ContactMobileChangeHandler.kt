/*
 * Acts as a String callback, sending each value as is to onContactMobileChange.
 */
package com.telravo.app.features.groupbuy.provider

private class ContactMobileChangeHandler(private val model: GroupBuyProviderDraftCreateScreenModel) : (String) -> Unit {
    override fun invoke(value: String) {
        model.onContactMobileChange(value)
    }
}
