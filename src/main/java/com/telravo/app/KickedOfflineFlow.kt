/*
 * Filters any flow down to forced-offline events and passes each one to the callback.
 */
package com.telravo.app

import com.telravo.app.core.event.AppEvent

import kotlinx.coroutines.flow.Flow

/** 只对强制下线事件调用 action */
suspend fun Flow<Any?>.kickedOfflineEvents(action: (AppEvent.KickedOffline) -> Unit) {
    // Suspends while collecting; events that do not match are dropped.
    collect { event ->
        if (event is AppEvent.KickedOffline) action(event)
    }
}
