/*
 * Adapts a plain callback into a FlowCollector that calls the action on each emitted event.
 */
package com.telravo.app.features.groupbuy

import com.telravo.app.core.event.AppEvent
import kotlinx.coroutines.flow.FlowCollector

internal class AppEventActionCollector(private val action: (AppEvent) -> Unit) : FlowCollector<AppEvent> {
    override suspend fun emit(value: AppEvent) {
        action(value)
    }
}
