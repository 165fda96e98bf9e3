/*
 * Chains bus events through ProfileUpdatedFlow into ProfileUpdatedActionCollector, suspending
 * until the flow completes or the caller is cancelled.
 */
package com.telravo.app.features.profile.settings

import com.telravo.app.core.event.AppEvent
import com.telravo.app.core.event.AppEventBus

/** 个人资料更新 → 执行 [action] */
internal suspend fun profileUpdatedListener(action: (AppEvent) -> Unit) {
    ProfileUpdatedFlow(AppEventBus.events).collect(ProfileUpdatedActionCollector(action))
}
