/*
 * Runs action for each foreground event from the app event bus, suspending for as long as
 * collection lasts.
 */
package com.telravo.app.features.profile.vip

import com.telravo.app.core.event.AppEvent
import com.telravo.app.core.event.AppEventBus
import kotlinx.coroutines.flow.filter

internal suspend inline fun collectAppEvents(crossinline action: (AppEvent) -> Unit) {
    AppEventBus.events
        .filter { it is AppEvent.AppForeground }
        .collect { e -> action(e) }
}
