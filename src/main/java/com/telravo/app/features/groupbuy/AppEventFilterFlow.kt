/*
 * Wraps an event flow so that its collectors receive only AppForeground events.
 */
package com.telravo.app.features.groupbuy

import com.telravo.app.core.event.AppEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AppEventFilterFlow(private val upstream: Flow<AppEvent>) : Flow<AppEvent> {
    override suspend fun collect(collector: FlowCollector<AppEvent>) {
        // Each collect call collects the upstream anew, and nothing is cached between collectors.
        upstream.collect(AppForegroundCollector(collector))
    }
}
