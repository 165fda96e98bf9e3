/*
 * Final stage for onRtcGroupCallInviteReceived, calling action for every event the filter lets
 * through.
 */
package com.telravo.app

import com.telravo.app.core.event.AppEvent
import kotlinx.coroutines.flow.FlowCollector

internal class RtcGroupCallInviteReceivedCollector<T : AppEvent>(
    private val action: (T) -> Unit,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        action(value)
    }
}
