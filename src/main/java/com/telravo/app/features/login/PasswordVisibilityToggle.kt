package com.telravo.app.features.login

/**
 * Zero-argument callback that flips password visibility on the screen model.
 */
private class PasswordVisibilityToggle(private val receiver: PasswordLoginScreenModel) : () -> Unit {
    override fun invoke() {
        receiver.togglePasswordVisible()
    }
}
