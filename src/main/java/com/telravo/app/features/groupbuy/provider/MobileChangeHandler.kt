/*
 * A function object that passes each mobile value it receives to the screen model's
 * onMobileChange.
 */
package com.telravo.app.features.groupbuy.provider

private class MobileChangeHandler(private val model: GroupBuyProviderRegisterScreenModel) : (String) -> Unit {
    override fun invoke(value: String) {
        model.onMobileChange(value)
    }
}
