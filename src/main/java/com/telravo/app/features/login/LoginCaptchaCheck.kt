/*
 * Opens the captcha dialog once the launch tick has been bumped above zero; it never closes it.
 */
package com.telravo.app.features.login

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

private fun checkCaptchaTick(
    captchaLaunchTick: State<Int>,
    showCaptchaDialog: MutableState<Boolean>,
) {
    if (captchaLaunchTick.value > 0) showCaptchaDialog.value = true
}
