/*
 * Passes each AppForeground event from AppEventBus to the caller's action.
 */
package com.telravo.app

import com.telravo.app.core.event.AppEvent
import com.telravo.app.core.event.AppEventBus
import kotlinx.coroutines.flow.filter

/**
 * 只订阅 [AppEvent.AppForeground], 其它类型的事件被忽略.
 */
suspend inline fun collectAppForegroundEvents(
    crossinline action: (AppEvent.AppForeground) -> Unit,
) {
    // action runs inside the collect lambda, hence crossinline; after filter the cast cannot fail.
    AppEventBus.events
        .filter { it is AppEvent.AppForeground }
        .collect { event -> action(event as AppEvent.AppForeground) }
}
