/*
 * Type filter for flows: passes RtcCallEndedByServer events to the wrapped collector and drops
 * everything else.
 */
package com.telravo.app.features.rtc

import com.telravo.app.core.event.AppEvent

import kotlinx.coroutines.flow.FlowCollector

internal class RtcCallEndedFilterCollector<T>(
    private val collector: FlowCollector<AppEvent.RtcCallEndedByServer>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The smart cast lets the value reach the typed downstream collector.
        if (value is AppEvent.RtcCallEndedByServer) {
            collector.emit(value)
        }
    }
}
