/*
 * Filters the shared AppEventBus event stream down to one event subtype and hands each match to a
 * callback. Each function suspends for as long as the collection runs, so a caller usually
 * launches it in its own coroutine.
 */
package com.telravo.app

import com.telravo.app.core.event.AppEvent
import com.telravo.app.core.event.AppEventBus
import kotlinx.coroutines.flow.transform

// Collects app events of type T and hands each one to the action.
suspend inline fun <reified T : AppEvent> OnAppEvent(crossinline action: (AppEvent) -> Unit) {
    // The reified T makes the runtime `is T` check possible, and crossinline lets the action run
    // inside the collect lambda.
    AppEventBus.events.transform { if (it is T) emit(it) }.collect { action(it) }
}

/**
 * Works like OnAppEvent with a fixed type, but the action still receives the event typed as
 * AppEvent.
 */
suspend fun onTokenExpiredEvent(action: (AppEvent) -> Unit) {
    AppEventBus.events.transform { if (it is AppEvent.TokenExpired) emit(it) }.collect { action(it) }
}

suspend fun onConnectFailedEvent(action: (AppEvent) -> Unit) {
    AppEventBus.events.transform { if (it is AppEvent.ConnectFailed) emit(it) }.collect { action(it) }
}

suspend fun onConnectedEvent(action: (AppEvent) -> Unit) {
    AppEventBus.events.transform { if (it is AppEvent.Connected) emit(it) }.collect { action(it) }
}
