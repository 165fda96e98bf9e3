/*
 * Waits 300 ms, then calls onDismiss. If the coroutine is cancelled during the wait, onDismiss
 * never runs.
 */
package com.telravo.app.features.chat

import kotlinx.coroutines.delay

internal suspend fun runDismissAfterDelay(onDismiss: () -> Unit) {
    delay(300L)
    onDismiss()
}
