/*
 * A function object that passes each provider name value it receives to the screen model's
 * onProviderNameChange.
 */
package com.telravo.app.features.groupbuy.provider

private class ProviderNameChangeHandler(private val model: GroupBuyProviderRegisterScreenModel) : (String) -> Unit {
    override fun invoke(value: String) {
        model.onProviderNameChange(value)
    }
}
