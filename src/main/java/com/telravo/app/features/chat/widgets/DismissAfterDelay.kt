package com.telravo.app.features.chat.widgets

import kotlinx.coroutines.delay

/**
 * 礼物面板关闭：延迟 300ms 后调用 onDismiss。
 */
internal suspend fun dismissAfterDelay(onDismiss: () -> Unit) {
    // If cancelled during this wait, onDismiss is never called.
    delay(300)
    onDismiss()
}
