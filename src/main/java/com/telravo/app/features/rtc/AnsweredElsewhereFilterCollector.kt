/*
 * Passes only RtcCallAnsweredElsewhere events from an untyped stream on to a typed downstream
 * collector.
 */
package com.telravo.app.features.rtc

import com.telravo.app.core.event.AppEvent
import kotlinx.coroutines.flow.FlowCollector

internal class AnsweredElsewhereFilterCollector(
    private val collector: FlowCollector<AppEvent.RtcCallAnsweredElsewhere>,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // Null and values of any other type are dropped silently.
        if (value is AppEvent.RtcCallAnsweredElsewhere) {
            collector.emit(value)
        }
    }
}
