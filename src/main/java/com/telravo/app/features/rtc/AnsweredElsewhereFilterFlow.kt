/*
 * Presents an untyped flow as a typed flow of RtcCallAnsweredElsewhere events by routing it
 * through AnsweredElsewhereFilterCollector.
 */
package com.telravo.app.features.rtc

import com.telravo.app.core.event.AppEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AnsweredElsewhereFilterFlow(
    private val flow: Flow<Any?>,
) : Flow<AppEvent.RtcCallAnsweredElsewhere> {
    /**
     * Every collect call collects the source again through a new filter wrapper.
     */
    override suspend fun collect(collector: FlowCollector<AppEvent.RtcCallAnsweredElsewhere>) = flow.collect(AnsweredElsewhereFilterCollector(collector))
}
