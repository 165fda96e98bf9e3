/*
 * Waits 300 ms, then calls onDismiss; cancelling the coroutine skips the call.
 */
package com.telravo.app.features.chat.widgets

import kotlinx.coroutines.delay

/**
 * 收起动画。延迟等待面板动画完成后再真正收起。
 */
private suspend fun dismissWithAnimation(onDismiss: () -> Unit) {
    delay(300L)
    onDismiss()
}
