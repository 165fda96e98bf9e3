/*
 * Each collect call subscribes to the source through a new RtcCallAnsweredFilterCollector, so the
 * collector sees only RtcCallAnswered events.
 */
package com.telravo.app.features.rtc

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class RtcCallAnsweredFilterFlow(private val source: Flow<Any?>) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        source.collect(RtcCallAnsweredFilterCollector(collector))
    }
}
