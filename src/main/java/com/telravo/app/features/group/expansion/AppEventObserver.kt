/*
 * Suspends collecting the app event bus, narrowing it to foreground events before each reaches
 * action.
 */
package com.telravo.app.features.group.expansion

import com.telravo.app.core.event.AppEvent
import com.telravo.app.core.event.AppEventBus

/**
 * 只处理 AppEvent.AppForeground 事件
 */
internal suspend fun collectAppEvents(action: (AppEvent.AppForeground) -> Unit) {
    // Returns only when the source flow completes or the calling coroutine is cancelled.
    ForegroundEventFlow(AppEventBus.events)
        .collect(ActionCollector(action))
}
