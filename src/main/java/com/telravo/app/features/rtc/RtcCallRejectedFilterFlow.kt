/*
 * Each collect call subscribes to the source through a new RtcCallRejectedFilterCollector, so the
 * collector sees only RtcCallRejected events.
 */
package com.telravo.app.features.rtc

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class RtcCallRejectedFilterFlow(private val source: Flow<Any?>) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        source.collect(RtcCallRejectedFilterCollector(collector))
    }
}
