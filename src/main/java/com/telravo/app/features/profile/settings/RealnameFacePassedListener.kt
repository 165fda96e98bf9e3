/*
 * Collects bus events through RealnameFacePassedFlow into an action collector, suspending until
 * the flow completes or the caller is cancelled.
 */
package com.telravo.app.features.profile.settings

import com.telravo.app.core.event.AppEvent
import com.telravo.app.core.event.AppEventBus

/** 实名刷脸通过 → 执行 [action] */
internal suspend fun realnameFacePassedListener(action: (AppEvent) -> Unit) {
    RealnameFacePassedFlow(AppEventBus.events).collect(RealnameFacePassedActionCollector(action))
}
