/*
 * Collector wrapper that forwards only RealnameFacePassed events to the wrapped collector and
 * silently drops every other event type.
 */
package com.telravo.app.features.profile.settings

import com.telravo.app.core.event.AppEvent
import kotlinx.coroutines.flow.FlowCollector

internal class RealnameFacePassedFilter(
    private val collector: FlowCollector<AppEvent>,
) : FlowCollector<AppEvent> {
    override suspend fun emit(value: AppEvent) {
        if (value is AppEvent.RealnameFacePassed) collector.emit(value)
    }
}
