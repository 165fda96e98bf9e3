/*
 * Passes only AppEvent.RtcCallRejected values to the downstream collector, and drops every other
 * value, including null, without raising an error.
 */
package com.telravo.app.features.rtc

import com.telravo.app.core.event.AppEvent
import kotlinx.coroutines.flow.FlowCollector

internal class RtcCallRejectedFilterCollector(private val downstream: FlowCollector<Any?>) :
    FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        if (value is AppEvent.RtcCallRejected) downstream.emit(value)
    }
}
