/*
 * Passes only RtcCallHungUp events from an untyped stream on to a typed downstream collector.
 */
package com.telravo.app.features.rtc

import com.telravo.app.core.event.AppEvent
import kotlinx.coroutines.flow.FlowCollector

internal class HungUpFilterCollector(
    private val collector: FlowCollector<AppEvent.RtcCallHungUp>,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // Null and values of any other type are dropped silently.
        if (value is AppEvent.RtcCallHungUp) {
            collector.emit(value)
        }
    }
}
