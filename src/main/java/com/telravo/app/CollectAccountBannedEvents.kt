/*
 * Passes each AccountBanned event from AppEventBus to the caller's action.
 */
package com.telravo.app

import com.telravo.app.core.event.AppEvent
import com.telravo.app.core.event.AppEventBus
import kotlinx.coroutines.flow.filter

/**
 * 只订阅 [AppEvent.AccountBanned], 其它类型的事件被忽略.
 */
suspend inline fun collectAccountBannedEvents(
    crossinline action: (AppEvent.AccountBanned) -> Unit,
) {
    // The cast below cannot fail because filter lets only AccountBanned through.
    AppEventBus.events
        .filter { it is AppEvent.AccountBanned }
        .collect { event -> action(event as AppEvent.AccountBanned) }
}
