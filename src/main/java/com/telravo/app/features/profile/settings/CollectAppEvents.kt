/*
 * Collects the app event bus and passes only foreground events to the action, suspending until
 * that collection ends.
 */
package com.telravo.app.features.profile.settings

import com.telravo.app.core.event.AppEvent
import com.telravo.app.core.event.AppEventBus

internal suspend fun collectAppEvents(action: (AppEvent.AppForeground) -> Unit) =
    ForegroundEventFlow(AppEventBus.events).collect(ActionCollector(action))
