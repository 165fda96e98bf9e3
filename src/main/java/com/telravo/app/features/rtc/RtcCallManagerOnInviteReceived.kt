/*
 * Waits for the remaining ring time. If the call is still RINGING, it sends signal 1103 and ends
 * the call as unanswered.
 */
package com.telravo.app.features.rtc

import com.telravo.app.core.config.AppConfig

import kotlinx.coroutines.delay

internal suspend fun RtcCallManager.onInviteReceivedTimeout(remainingMs: Long) {
    delay(remainingMs)
    if (_state.value == RtcCallState.RINGING) {
        if (AppConfig.App.debug) println("🟡 [RtcCallManager] 来电振铃 ${remainingMs}ms 未接听，自动拒接")
        sendSignal(1103)
        endCall("未接听")
    }
}
