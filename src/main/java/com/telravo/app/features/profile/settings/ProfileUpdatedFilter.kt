/*
 * Collector wrapper that forwards only ProfileUpdated events to the wrapped collector and silently
 * drops every other event type.
 */
package com.telravo.app.features.profile.settings

import com.telravo.app.core.event.AppEvent
import kotlinx.coroutines.flow.FlowCollector

internal class ProfileUpdatedFilter(
    private val collector: FlowCollector<AppEvent>,
) : FlowCollector<AppEvent> {
    override suspend fun emit(value: AppEvent) {
        if (value is AppEvent.ProfileUpdated) collector.emit(value)
    }
}
