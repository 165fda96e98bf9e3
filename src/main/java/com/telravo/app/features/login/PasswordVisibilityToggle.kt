/*
 * Flips password visibility on the screen model on each call.
 */
package com.telravo.app.features.login

private class PasswordVisibilityToggle(private val screenModel: PasswordLoginScreenModel) : () -> Unit {
    override fun invoke() {
        screenModel.togglePasswordVisible()
    }
}
