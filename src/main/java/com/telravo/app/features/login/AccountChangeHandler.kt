/*
 * Forwards each account text change to the screen model's onAccountChange.
 */
package com.telravo.app.features.login

private class AccountChangeHandler(private val screenModel: PasswordLoginScreenModel) : (String) -> Unit {
    override fun invoke(account: String) {
        screenModel.onAccountChange(account)
    }
}
