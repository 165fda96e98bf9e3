/*
 * Receives each RtcCallRejected event and passes only its sender ID to
 * GroupCallManager.onRejected; other event fields go unused.
 */
package com.telravo.app.features.rtc

import com.telravo.app.core.event.AppEvent
import kotlinx.coroutines.flow.FlowCollector

/** 群聊信令收集器：拒绝 */
internal object RtcCallRejectedCollector : FlowCollector<AppEvent.RtcCallRejected> {
    override suspend fun emit(value: AppEvent.RtcCallRejected) {
        GroupCallManager.onRejected(value.senderID)
    }
}
