/*
 * Copies the test verify code into the code field only when it holds visible text.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * 测试验证码非空才写入输入框，绝不清空已输入内容。
 */
internal suspend fun autofillVerifyCode(
    testVerifyCodeDelegate: State<String>,
    codeDelegate: MutableState<String>,
) {
    // A test code of only whitespace counts as blank and is skipped too.
    if (testVerifyCodeDelegate.value.isNotBlank()) codeDelegate.value = testVerifyCodeDelegate.value
}
