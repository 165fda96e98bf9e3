/*
 * Waits 200 ms, then calls onVideoCall. Cancellation during the wait skips the call.
 */
package com.telravo.app.features.chat

import kotlinx.coroutines.delay

internal suspend fun runVideoCallAfterDelay(onVideoCall: () -> Unit) {
    delay(200L)
    onVideoCall()
}
