/*
 * Turns an untyped source into typed hang-ups by collecting it through
 * RtcCallHungUpRoomFilterCollector, so only events for the current room arrive, and a non-hang-up
 * value makes collection throw.
 */
package com.telravo.app.features.rtc

import com.telravo.app.core.event.AppEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class RtcCallHungUpRoomFilterFlow(private val source: Flow<Any?>) :
    Flow<AppEvent.RtcCallHungUp> {
    override suspend fun collect(collector: FlowCollector<AppEvent.RtcCallHungUp>) {
        source.collect(RtcCallHungUpRoomFilterCollector(collector))
    }
}
