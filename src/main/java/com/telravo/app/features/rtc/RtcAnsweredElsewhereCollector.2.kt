package com.telravo.app.features.rtc

import com.telravo.app.core.event.AppEvent
import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards answered-elsewhere events to the manager with room, platform and device, in that order.
 */
internal object RtcAnsweredElsewhereCollector : FlowCollector<AppEvent.RtcCallAnsweredElsewhere> {
    override suspend fun emit(elsewhere: AppEvent.RtcCallAnsweredElsewhere) =
        RtcCallManager.onAnsweredElsewhere(
            elsewhere.roomID,
            elsewhere.answeredPlatform,
            elsewhere.answeredDeviceID,
        )
}
