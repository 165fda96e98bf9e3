/*
 * Terminal collector for answered events that ignores the event's contents and is one shared
 * object for every collection.
 */
package com.telravo.app.features.rtc

import com.telravo.app.core.event.AppEvent
import kotlinx.coroutines.flow.FlowCollector

/** Forwards answered events to [RtcCallManager.onAnswered]. */
internal object RtcAnsweredCollector : FlowCollector<AppEvent.RtcCallAnswered> {
    override suspend fun emit(answered: AppEvent.RtcCallAnswered) = RtcCallManager.onAnswered()
}
