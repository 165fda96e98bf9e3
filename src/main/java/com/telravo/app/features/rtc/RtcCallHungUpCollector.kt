/*
 * Receives each RtcCallHungUp event and passes only its sender ID to GroupCallManager.onHungUp;
 * other event fields go unused.
 */
package com.telravo.app.features.rtc

import com.telravo.app.core.event.AppEvent
import kotlinx.coroutines.flow.FlowCollector

/** 群聊信令收集器：挂断 */
internal object RtcCallHungUpCollector : FlowCollector<AppEvent.RtcCallHungUp> {
    override suspend fun emit(value: AppEvent.RtcCallHungUp) {
        GroupCallManager.onHungUp(value.senderID)
    }
}
