/*
 * Presents a source event flow as a flow of foreground events only; each collect call subscribes
 * to the source again, wrapping the collector in ForegroundFilterCollector.
 */
package com.telravo.app.features.profile.settings

import com.telravo.app.core.event.AppEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ForegroundEventFlow(
    private val flow: Flow<AppEvent>
) : Flow<AppEvent.AppForeground> {
    override suspend fun collect(collector: FlowCollector<AppEvent.AppForeground>) {
        flow.collect(ForegroundFilterCollector(collector))
    }
}
