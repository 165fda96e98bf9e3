/*
 * Forwards a hang-up downstream only when its roomID equals GroupCallManager's current _roomID,
 * and drops it when the IDs differ or no room is set, logging in debug builds.
 */
package com.telravo.app.features.rtc

import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.event.AppEvent
import kotlinx.coroutines.flow.FlowCollector

/** 群聊信令过滤：只收集匹配当前群通话 roomID 的信令 */
internal class RtcCallHungUpRoomFilterCollector(
    private val downstream: FlowCollector<AppEvent.RtcCallHungUp>
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // This cast throws on any value that is not an RtcCallHungUp, so the source must already
        // be narrowed, for example by RtcCallHungUpFilterFlow.
        val event = value as AppEvent.RtcCallHungUp
        val currentRoomID = GroupCallManager._roomID.value
        if (currentRoomID.isEmpty()) {
            if (AppConfig.App.debug) {
                println("🟡 [GroupCallMgr] " + "收到 RtcCallHungUp 但 _roomID 为空, eventRoomID=${event.roomID}")
            }
        } else {
            // For example, with current room "A", an event for "B" is dropped.
            val match = event.roomID == currentRoomID
            if (!match && AppConfig.App.debug) {
                println("🟡 [GroupCallMgr] " + "忽略跨通话 RtcCallHungUp: eventRoomID=${event.roomID} != current=${currentRoomID}")
            }
            if (match) downstream.emit(event)
        }
    }
}
