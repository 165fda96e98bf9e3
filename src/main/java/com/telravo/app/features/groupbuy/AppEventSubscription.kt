/*
 * Suspending block that collects the app event bus, filters it down to foreground events and runs
 * the action for each one.
 */
package com.telravo.app.features.groupbuy

import com.telravo.app.core.event.AppEvent
import com.telravo.app.core.event.AppEventBus
import kotlinx.coroutines.CoroutineScope

private class AppEventSubscription(private val action: (AppEvent) -> Unit) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        AppEventFilterFlow(AppEventBus.events).collect(AppEventActionCollector(action))
    }
}
