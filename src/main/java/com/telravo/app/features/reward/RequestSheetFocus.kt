/*
 * Moves focus to the given requester from a coroutine; any thrown Exception is swallowed rather
 * than reaching the caller.
 */
package com.telravo.app.features.reward

import androidx.compose.ui.focus.FocusRequester

/**
 * 请求Sheet焦点
 * 
 * 失败时静默处理
 * 
 * @param focusRequester 焦点请求器
 */
internal suspend fun requestSheetFocus(focusRequester: FocusRequester) {
    try {
        focusRequester.requestFocus()
    } catch (_: Exception) {
        // 忽略焦点请求失败
    }
}
