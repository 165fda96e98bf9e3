package com.telravo.app

import com.telravo.app.core.event.AppEvent
import com.telravo.app.core.event.AppEventBus

// Collects RtcCallInviteReceived events from the bus and passes each one to action.
suspend fun AppEventBus.onRtcCallInviteReceived(
    action: (AppEvent.RtcCallInviteReceived) -> Unit,
) {
    // Suspends until events completes or the calling coroutine is cancelled.
    RtcCallInviteReceivedFlow<AppEvent.RtcCallInviteReceived>(events).collect(RtcCallInviteReceivedCollector(action))
}
