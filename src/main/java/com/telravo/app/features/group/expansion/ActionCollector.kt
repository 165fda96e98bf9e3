/*
 * Adapts a plain callback into a FlowCollector, so each collected foreground event is passed to
 * the callback in arrival order.
 */
package com.telravo.app.features.group.expansion

import com.telravo.app.core.event.AppEvent
import kotlinx.coroutines.flow.FlowCollector

class ActionCollector(
    private val action: (AppEvent.AppForeground) -> Unit
) : FlowCollector<AppEvent.AppForeground> {
    override suspend fun emit(value: AppEvent.AppForeground) {
        action(value)
    }
}
