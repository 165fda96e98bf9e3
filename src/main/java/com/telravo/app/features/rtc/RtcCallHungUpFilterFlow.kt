/*
 * Each collect call subscribes to the source through a new RtcCallHungUpFilterCollector, so the
 * collector sees only RtcCallHungUp events.
 */
package com.telravo.app.features.rtc

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class RtcCallHungUpFilterFlow(private val source: Flow<Any?>) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        source.collect(RtcCallHungUpFilterCollector(collector))
    }
}
