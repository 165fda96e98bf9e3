/*
 * Waits 200 ms, then calls onVoiceCall. Cancellation during the wait skips the call.
 */
package com.telravo.app.features.chat

import kotlinx.coroutines.delay

internal suspend fun runVoiceCallAfterDelay(onVoiceCall: () -> Unit) {
    delay(200L)
    onVoiceCall()
}
