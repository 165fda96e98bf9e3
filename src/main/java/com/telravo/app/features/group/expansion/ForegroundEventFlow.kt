/*
 * A flow view over source that yields only foreground events; it keeps no state of its own.
 */
package com.telravo.app.features.group.expansion

import com.telravo.app.core.event.AppEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ForegroundEventFlow(
    private val source: Flow<AppEvent>
) : Flow<AppEvent.AppForeground> {
    override suspend fun collect(collector: FlowCollector<AppEvent.AppForeground>) {
        // Each collect starts a new collection of source, with filtering done inside its emission
        // loop.
        source.collect(ForegroundEventCollector(collector))
    }
}
