/*
 * Narrows an AppEvent flow to RtcCallEndedByServer events by routing it through
 * RtcCallEndedFilterCollector.
 */
package com.telravo.app.features.rtc

import com.telravo.app.core.event.AppEvent

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class RtcCallEndedFilterFlow(
    private val upstream: Flow<AppEvent>,
) : Flow<AppEvent.RtcCallEndedByServer> {
    override suspend fun collect(collector: FlowCollector<AppEvent.RtcCallEndedByServer>) {
        // Each collect starts a fresh upstream collection, and nothing is buffered here.
        upstream.collect(RtcCallEndedFilterCollector(collector))
    }
}
