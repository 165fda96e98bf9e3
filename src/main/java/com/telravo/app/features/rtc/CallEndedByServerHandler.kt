/*
 * Receives each server-ended-call event and passes its room ID and ending user on to
 * GroupCallManager, keeping no state of its own.
 */
package com.telravo.app.features.rtc

import com.telravo.app.core.event.AppEvent

import kotlinx.coroutines.flow.FlowCollector

internal object CallEndedByServerHandler : FlowCollector<AppEvent.RtcCallEndedByServer> {
    override suspend fun emit(server: AppEvent.RtcCallEndedByServer) {
        GroupCallManager.onCallEndedByServer(server.roomID, server.endedBy)
    }
}
