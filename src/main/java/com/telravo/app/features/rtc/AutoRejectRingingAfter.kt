/*
 * Sleeps for remainingMs, then sends the reject signal and ends the call only if the state is
 * still RINGING; otherwise it does nothing.
 */
package com.telravo.app.features.rtc

import com.telravo.app.core.config.AppConfig
import kotlinx.coroutines.delay

private suspend inline fun GroupCallManager.autoRejectRingingAfter(remainingMs: Long) {
    delay(remainingMs)
    if (_state.value == RtcCallState.RINGING) {
        if (AppConfig.App.debug) println("🟢 [GroupCallMgr] 振铃超时，自动拒接")
        // 拒接信令
        sendSignal(1103)
        endCall("未接听")
    }
}
