/*
 * Presents an untyped flow as a typed flow of RtcCallHungUp events by routing it through
 * HungUpFilterCollector.
 */
package com.telravo.app.features.rtc

import com.telravo.app.core.event.AppEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class HungUpFilterFlow(
    private val flow: Flow<Any?>,
) : Flow<AppEvent.RtcCallHungUp> {
    /**
     * Every collect call collects the source again through a new filter wrapper.
     */
    override suspend fun collect(collector: FlowCollector<AppEvent.RtcCallHungUp>) = flow.collect(HungUpFilterCollector(collector))
}
