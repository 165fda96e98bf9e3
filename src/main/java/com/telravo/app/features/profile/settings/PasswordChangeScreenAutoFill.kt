/*
 * Copies a non-blank code into the given Compose state and leaves the state untouched otherwise.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.runtime.MutableState

/**
 * 当 [PasswordChangeScreenModel.testVerifyCode] 非空时，把它填入验证码输入框。
 */
fun autoFillVerifyCode(testVerifyCode: String, state: MutableState<String>) {
    if (testVerifyCode.isNotBlank()) {
        state.value = testVerifyCode
    }
}
