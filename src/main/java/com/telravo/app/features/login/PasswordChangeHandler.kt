/*
 * Forwards each password text change to the screen model's onPasswordChange.
 */
package com.telravo.app.features.login

private class PasswordChangeHandler(private val screenModel: PasswordLoginScreenModel) : (String) -> Unit {
    override fun invoke(password: String) {
        screenModel.onPasswordChange(password)
    }
}
