/*
 * Copies the test verification code into the editable code state when one is present.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal suspend fun copyTestVerifyCode(testVerifyCode: State<String>, code: MutableState<String>) {
    // Blank or whitespace-only values leave the current code unchanged.
    if (testVerifyCode.value.isNotBlank()) {
        code.value = testVerifyCode.value
    }
}
