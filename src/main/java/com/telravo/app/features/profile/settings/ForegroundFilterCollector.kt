/*
 * Forwards foreground events to the wrapped collector and drops every other event, with the type
 * check narrowing the value.
 */
package com.telravo.app.features.profile.settings

import com.telravo.app.core.event.AppEvent
import kotlinx.coroutines.flow.FlowCollector

internal class ForegroundFilterCollector(
    private val collector: FlowCollector<AppEvent.AppForeground>
) : FlowCollector<AppEvent> {
    override suspend fun emit(value: AppEvent) {
        if (value is AppEvent.AppForeground) collector.emit(value)
    }
}
