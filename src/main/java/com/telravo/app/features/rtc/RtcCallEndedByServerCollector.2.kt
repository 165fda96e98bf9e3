package com.telravo.app.features.rtc

import com.telravo.app.core.event.AppEvent
import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards server-ended events to the manager, passing only roomID and endedBy.
 */
internal object RtcCallEndedByServerCollector : FlowCollector<AppEvent.RtcCallEndedByServer> {
    override suspend fun emit(server: AppEvent.RtcCallEndedByServer) = RtcCallManager.onCallEndedByServer(server.roomID, server.endedBy)
}
