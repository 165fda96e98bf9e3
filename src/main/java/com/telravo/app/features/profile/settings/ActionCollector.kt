/*
 * Adapts a plain callback into a FlowCollector of foreground events, so each emitted event is
 * handed straight to the callback.
 */
package com.telravo.app.features.profile.settings

import com.telravo.app.core.event.AppEvent
import kotlinx.coroutines.flow.FlowCollector

internal class ActionCollector(
    private val action: (AppEvent.AppForeground) -> Unit
) : FlowCollector<AppEvent.AppForeground> {
    override suspend fun emit(value: AppEvent.AppForeground) = action(value)
}
