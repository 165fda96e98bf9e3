/*
 * Receives each RtcCallAnswered event and passes only its sender ID to
 * GroupCallManager.onAnswered; other event fields go unused.
 */
package com.telravo.app.features.rtc

import com.telravo.app.core.event.AppEvent
import kotlinx.coroutines.flow.FlowCollector

/** 群聊信令收集器：接听 */
internal object RtcCallAnsweredCollector : FlowCollector<AppEvent.RtcCallAnswered> {
    override suspend fun emit(value: AppEvent.RtcCallAnswered) {
        GroupCallManager.onAnswered(value.senderID)
    }
}
