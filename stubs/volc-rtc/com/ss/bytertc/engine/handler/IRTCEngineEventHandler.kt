// Stand-in for the Volcengine RTC engine's event handlers (com.ss.bytertc, not served), written
// from the overrides in VolcRtcBridge: every event is a no-op unless overridden.
package com.ss.bytertc.engine.handler

import com.ss.bytertc.engine.UserInfo
import com.ss.bytertc.engine.data.LocalAudioPropertiesInfo
import com.ss.bytertc.engine.type.RTCRoomStats
import com.ss.bytertc.engine.type.RoomState
import com.ss.bytertc.engine.type.RoomStateChangeReason
import java.nio.ByteBuffer

abstract class IRTCEngineEventHandler {
    open fun onLocalAudioPropertiesReport(audioPropertiesInfos: Array<out LocalAudioPropertiesInfo>?) {}
    open fun onError(err: Int) {}
}

abstract class IRTCRoomEventHandler {
    open fun onRoomStateChanged(roomId: String?, uid: String?, state: Int, extraInfo: String?) {}
    open fun onRoomStateChangedWithReason(roomId: String?, uid: String?, state: RoomState?, reason: RoomStateChangeReason?) {}
    open fun onUserJoined(userInfo: UserInfo?) {}
    open fun onUserLeave(uid: String, reason: Int) {}
    open fun onLeaveRoom(stats: RTCRoomStats?) {}
    open fun onRoomBinaryMessageReceived(uid: String?, message: ByteBuffer?) {}
}
