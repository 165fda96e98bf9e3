/*
 * Sends forced-offline events from the global event bus to a callback.
 */
package com.telravo.app

import com.telravo.app.core.event.AppEvent
import com.telravo.app.core.event.AppEventBus

/** 收集全局事件总线上的强制下线事件并交给 action 处理 */
private suspend fun onKickedOffline(action: (AppEvent.KickedOffline) -> Unit) {
    // Suspends for as long as the bus flow is being collected.
    AppEventBus.events
        .kickedOfflineEvents(action)
}
