/*
 * A function object that passes each value it receives to the screen model's onConfirmChange.
 */
package com.telravo.app.features.groupbuy.provider

private class ConfirmChangeHandler(private val model: GroupBuyProviderRegisterScreenModel) : (String) -> Unit {
    override fun invoke(value: String) {
        model.onConfirmChange(value)
    }
}
