/*
 * Stand-in for the LiveKit room behind calls: there is no media server and no camera or
 * microphone here. connect() joins a local, empty room and reports it connected; mute, speaker
 * and camera switches are only recorded; no remote participant ever joins, so there is never a
 * video track to attach to a renderer.
 */
package com.telravo.app.core.service

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.telravo.app.core.config.AppConfig

/**
 * 通话媒体桥（LiveKit 房间的替身）：单聊 / 群聊通话各持有一个实例。
 * 所有回调派发到主线程。
 */
class LiveKitBridge {

    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile private var connected = false

    private var microphoneMuted = true
    private var speakerEnabled = false
    private var cameraEnabled = false

    private var onParticipantJoined: ((String) -> Unit)? = null
    private var onParticipantLeft: ((String) -> Unit)? = null
    private var onDisconnectedCallback: ((String) -> Unit)? = null

    /** 远端参与者（替身房间中始终为空） */
    private val remoteParticipants = linkedSetOf<String>()

    fun applicationContext(): Context = checkNotNull(appContext) { "LiveKitBridge 未初始化" }

    fun setParticipantListener(onJoined: (String) -> Unit, onLeft: (String) -> Unit) {
        onParticipantJoined = onJoined
        onParticipantLeft = onLeft
    }

    /**
     * 加入房间；[url] 或 [token] 为空时回调 [onError]。
     */
    fun connect(
        url: String,
        token: String,
        onConnected: () -> Unit,
        onDisconnected: (String) -> Unit,
        onError: (String) -> Unit,
        callType: String = "audio",
    ) {
        if (url.isBlank() || token.isBlank()) {
            mainHandler.post { onError("缺少房间地址或 token") }
            return
        }
        onDisconnectedCallback = onDisconnected
        connected = true
        if (AppConfig.App.debug) println("🟢 [LiveKitBridge] connect url=$url callType=$callType")
        mainHandler.post { if (connected) onConnected() }
    }

    fun disconnect() {
        if (!connected) return
        connected = false
        remoteParticipants.clear()
        cameraEnabled = false
        val callback = onDisconnectedCallback
        onDisconnectedCallback = null
        if (AppConfig.App.debug) println("🟢 [LiveKitBridge] disconnect")
        mainHandler.post { callback?.invoke("client_initiated") }
    }

    fun getRemoteParticipantIds(): List<String> = remoteParticipants.toList()

    fun setMicrophoneMuted(muted: Boolean) {
        microphoneMuted = muted
    }

    fun setSpeakerEnabled(enabled: Boolean) {
        speakerEnabled = enabled
    }

    fun setCameraEnabled(enabled: Boolean) {
        cameraEnabled = enabled
    }

    /** 切换前后摄像头；替身没有摄像头，什么也不做。 */
    fun switchCamera() = Unit

    /** 绑定远端视频轨道；替身房间没有远端轨道，始终返回 false（调用方会重试后放弃）。 */
    fun attachRemoteVideoTo(renderer: Any, userID: String = ""): Boolean = false

    /** 绑定本地摄像头轨道；替身没有摄像头，始终返回 false。 */
    fun attachLocalVideoTo(renderer: Any): Boolean = false

    fun detachVideoRenderer(renderer: Any) = Unit

    companion object {
        private var appContext: Context? = null

        /** 由 MainActivity 早期调用，注入应用级 Context。 */
        fun init(context: Context) {
            appContext = context.applicationContext
        }
    }
}
