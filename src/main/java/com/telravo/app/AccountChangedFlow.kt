/*
 * Filters any flow down to account-switch events and passes each one to the callback.
 */
package com.telravo.app

import com.telravo.app.core.event.AppEvent

import kotlinx.coroutines.flow.Flow

/** 只对账号切换事件调用 action */
suspend fun Flow<Any?>.accountChangedEvents(action: (AppEvent.AccountChanged) -> Unit) {
    // Suspends while collecting; events of any other type are skipped.
    collect { event ->
        if (event is AppEvent.AccountChanged) action(event)
    }
}
