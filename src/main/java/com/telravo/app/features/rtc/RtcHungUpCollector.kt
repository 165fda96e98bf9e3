/*
 * Terminal collector for hung-up events that ignores the event's contents and is one shared object
 * for every collection.
 */
package com.telravo.app.features.rtc

import com.telravo.app.core.event.AppEvent
import kotlinx.coroutines.flow.FlowCollector

/** Forwards hung-up events to [RtcCallManager.onHungUp]. */
internal object RtcHungUpCollector : FlowCollector<AppEvent.RtcCallHungUp> {
    override suspend fun emit(up: AppEvent.RtcCallHungUp) = RtcCallManager.onHungUp()
}
