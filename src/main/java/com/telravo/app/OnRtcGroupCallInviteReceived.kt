package com.telravo.app

import com.telravo.app.core.event.AppEvent
import com.telravo.app.core.event.AppEventBus

// Collects RtcGroupCallInviteReceived events from the bus and passes each one to action.
suspend fun AppEventBus.onRtcGroupCallInviteReceived(
    action: (AppEvent.RtcGroupCallInviteReceived) -> Unit,
) {
    // Suspends until events completes or the calling coroutine is cancelled; action runs once per
    // event.
    RtcGroupCallInviteReceivedFlow<AppEvent.RtcGroupCallInviteReceived>(events).collect(RtcGroupCallInviteReceivedCollector(action))
}
