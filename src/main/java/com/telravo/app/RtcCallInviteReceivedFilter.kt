/*
 * Forwards only RtcCallInviteReceived events from the bus stream to the typed collector and drops
 * all others.
 */
package com.telravo.app

import com.telravo.app.core.event.AppEvent
import kotlinx.coroutines.flow.FlowCollector

internal class RtcCallInviteReceivedFilter<in T : AppEvent>(
    private val collector: FlowCollector<T>,
) : FlowCollector<AppEvent> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: AppEvent) {
        if (value is AppEvent.RtcCallInviteReceived) {
            // The cast is unchecked, so T must be a type this event satisfies.
            collector.emit(value as T)
        }
    }
}
