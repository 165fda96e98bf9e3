// Stand-in for the Volcengine RTC engine (com.ss.bytertc, not served), written from
// VolcRtcBridge's calls: a plain engine with no device and no media server. A room joins at once
// with only the local user in it, so no remote user or message ever arrives, nothing is captured
// and no audio level is reported.
package com.ss.bytertc.engine

import com.ss.bytertc.engine.data.AudioPropertiesConfig
import com.ss.bytertc.engine.data.AudioRoute
import com.ss.bytertc.engine.data.EngineConfig
import com.ss.bytertc.engine.handler.IRTCEngineEventHandler
import com.ss.bytertc.engine.handler.IRTCRoomEventHandler
import com.ss.bytertc.engine.type.ChannelProfile
import com.ss.bytertc.engine.type.RTCRoomStats
import com.ss.bytertc.engine.type.RoomState

class RTCEngine private constructor() {
    fun createRTCRoom(roomId: String): RTCRoom? = RTCRoom(roomId)

    fun startAudioCapture() {}

    fun stopAudioCapture() {}

    fun setAudioRoute(route: AudioRoute): Int = 0

    fun enableAudioPropertiesReport(config: AudioPropertiesConfig): Int = 0

    companion object {
        /** Null when the config lacks a context or an app id. */
        @JvmStatic
        fun createRTCEngine(config: EngineConfig, handler: IRTCEngineEventHandler): RTCEngine? =
            if (config.context == null || config.appID.isNullOrBlank()) null else RTCEngine()
    }
}

class UserInfo(val uid: String, val extraInfo: String)

class RTCRoomConfig(
    val channelProfile: ChannelProfile,
    val streamOptionConfig: Any?,
    val isAutoPublish: Boolean,
    val isAutoSubscribeVideo: Boolean,
    val isAutoSubscribeAudio: Boolean,
    val isPublishVideo: Boolean,
)

class RTCRoom internal constructor(val roomId: String) {
    private var handler: IRTCRoomEventHandler? = null
    private var user: UserInfo? = null

    fun setRTCRoomEventHandler(handler: IRTCRoomEventHandler?) {
        this.handler = handler
    }

    /** 0 when the request is taken; -1 for a blank token or user id, -2 when already joined. */
    fun joinRoom(token: String, userInfo: UserInfo, userVisibility: Boolean, config: RTCRoomConfig): Int {
        if (token.isBlank() || userInfo.uid.isBlank()) return -1
        if (user != null) return -2
        user = userInfo
        handler?.onRoomStateChanged(roomId, userInfo.uid, RoomState.JOIN_SUCCESS.value(), "{}")
        return 0
    }

    fun publishStreamAudio(publish: Boolean): Int = if (user == null) -1 else 0

    fun leaveRoom(): Int {
        val left = user ?: return 0
        user = null
        handler?.onRoomStateChanged(roomId, left.uid, RoomState.LEFT.value(), "{}")
        handler?.onLeaveRoom(RTCRoomStats())
        return 0
    }

    fun destroy() {
        handler = null
        user = null
    }
}
