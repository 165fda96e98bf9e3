/*
 * Presents an untyped flow as a typed flow of RtcCallRejected events by routing it through
 * RejectedFilterCollector.
 */
package com.telravo.app.features.rtc

import com.telravo.app.core.event.AppEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class RejectedFilterFlow(
    private val flow: Flow<Any?>,
) : Flow<AppEvent.RtcCallRejected> {
    /**
     * Every collect call collects the source again through a new filter wrapper.
     */
    override suspend fun collect(collector: FlowCollector<AppEvent.RtcCallRejected>) = flow.collect(RejectedFilterCollector(collector))
}
