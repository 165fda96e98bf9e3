/*
 * A function object that passes each password value it receives to the screen model's
 * onPasswordChange.
 */
package com.telravo.app.features.groupbuy.provider

private class PasswordChangeHandler(private val model: GroupBuyProviderRegisterScreenModel) : (String) -> Unit {
    override fun invoke(value: String) {
        model.onPasswordChange(value)
    }
}
