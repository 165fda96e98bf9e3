/*
 * Wraps a source flow so that each collect call receives only server-ended-call events, filtered
 * through a fresh collector.
 */
package com.telravo.app.features.rtc

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RtcCallEndedByServerFlow(
    private val source: Flow<Any>
) : Flow<Any> {
    override suspend fun collect(collector: FlowCollector<Any>) {
        source.collect(RtcCallEndedByServerCollector(collector))
    }
}
