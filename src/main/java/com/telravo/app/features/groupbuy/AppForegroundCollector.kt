/*
 * Filtering collector used by AppEventFilterFlow, which drops every other event type without
 * suspending.
 */
package com.telravo.app.features.groupbuy

import com.telravo.app.core.event.AppEvent
import kotlinx.coroutines.flow.FlowCollector

/** Passes on only [AppEvent.AppForeground] events to [collector]. */
internal class AppForegroundCollector(private val collector: FlowCollector<AppEvent>) : FlowCollector<AppEvent> {
    override suspend fun emit(value: AppEvent) {
        // A non-matching event returns at once, so upstream emission continues and downstream
        // never sees it.
        if (value is AppEvent.AppForeground) collector.emit(value)
    }
}
