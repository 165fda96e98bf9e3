/*
 * Filters a general app event stream for a typed downstream collector.
 */
package com.telravo.app.features.group.expansion

import com.telravo.app.core.event.AppEvent
import kotlinx.coroutines.flow.FlowCollector

/**
 * 只转发应用返回前台事件
 */
class ForegroundEventCollector(
    private val collector: FlowCollector<AppEvent.AppForeground>
) : FlowCollector<AppEvent> {
    override suspend fun emit(value: AppEvent) {
        // Other event types are dropped, and the smart cast hands on the narrowed type.
        if (value is AppEvent.AppForeground) collector.emit(value)
    }
}
