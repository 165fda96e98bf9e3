/*
 * Passes the event's room ID, answering platform and answering device ID to
 * GroupCallManager.onAnsweredElsewhere, and unlike the other signal collectors it does not pass a
 * sender ID.
 */
package com.telravo.app.features.rtc

import com.telravo.app.core.event.AppEvent
import kotlinx.coroutines.flow.FlowCollector

/**
 * 群聊信令收集器：群通话已被其他设备接听
 */
internal object RtcCallAnsweredElsewhereCollector :
    FlowCollector<AppEvent.RtcCallAnsweredElsewhere> {
    override suspend fun emit(value: AppEvent.RtcCallAnsweredElsewhere) {
        GroupCallManager.onAnsweredElsewhere(value.roomID, value.answeredPlatform, value.answeredDeviceID)
    }
}
