/*
 * Presents an untyped flow as a typed flow of RtcCallAnswered events by routing it through
 * AnsweredFilterCollector.
 */
package com.telravo.app.features.rtc

import com.telravo.app.core.event.AppEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AnsweredFilterFlow(
    private val flow: Flow<Any?>,
) : Flow<AppEvent.RtcCallAnswered> {
    /**
     * Every collect call collects the source again through a new filter wrapper.
     */
    override suspend fun collect(collector: FlowCollector<AppEvent.RtcCallAnswered>) = flow.collect(AnsweredFilterCollector(collector))
}
