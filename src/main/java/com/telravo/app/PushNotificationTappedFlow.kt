/*
 * Exposes source as a typed Flow; each collect subscribes anew through a fresh filter, passing
 * only PushNotificationTapped events on.
 */
package com.telravo.app

import com.telravo.app.core.event.AppEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PushNotificationTappedFlow<T : AppEvent>(
    private val source: Flow<AppEvent>,
) : Flow<T> {
    override suspend fun collect(collector: FlowCollector<T>) {
        source.collect(PushNotificationTappedFilter(collector))
    }
}
