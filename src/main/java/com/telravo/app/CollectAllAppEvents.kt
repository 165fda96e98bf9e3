/*
 * Forwards every AppEventBus event, unfiltered, to the caller's action.
 */
package com.telravo.app

import com.telravo.app.core.event.AppEvent
import com.telravo.app.core.event.AppEventBus

/**
 * 订阅 [AppEventBus] 上的全部事件，每个事件按到达顺序回调 [action]。
 */
suspend inline fun collectAllAppEvents(
    crossinline action: (AppEvent) -> Unit,
) {
    // Suspends the caller while collection runs.
    AppEventBus.events.collect { event -> action(event) }
}
