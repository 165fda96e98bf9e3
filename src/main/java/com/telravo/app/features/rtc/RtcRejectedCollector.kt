/*
 * Terminal collector for rejected events that ignores the event's contents and is one shared
 * object for every collection.
 */
package com.telravo.app.features.rtc

import com.telravo.app.core.event.AppEvent
import kotlinx.coroutines.flow.FlowCollector

/** Forwards rejected events to [RtcCallManager.onRejected]. */
internal object RtcRejectedCollector : FlowCollector<AppEvent.RtcCallRejected> {
    override suspend fun emit(rejected: AppEvent.RtcCallRejected) = RtcCallManager.onRejected()
}
