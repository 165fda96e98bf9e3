/*
 * Forwards only values that are RtcCallAnsweredElsewhere events to the downstream collector and
 * silently drops all other values.
 */
package com.telravo.app.features.rtc

import com.telravo.app.core.event.AppEvent

import kotlinx.coroutines.flow.FlowCollector

class RtcAnsweredElsewhereCollector<T>(
    private val downstream: FlowCollector<Any>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        (value as? AppEvent.RtcCallAnsweredElsewhere)?.let { ev -> downstream.emit(ev) }
    }
}
