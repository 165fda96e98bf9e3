/*
 * Holds call-screen state. durationFlow turns a start timestamp into an elapsed-seconds counter,
 * and CallDeviceToggles keeps the local mic, speaker and camera flags, pushing each change to a
 * LiveKitBridge. CallScreenModel exposes RtcCallManager's flows together with these for the
 * one-to-one screen and passes actions straight on. Its derived flows are shared in its own
 * Main-dispatcher scope.
 */
package com.telravo.app.features.rtc

import com.telravo.app.api.model.CallType
import com.telravo.app.core.network.currentTimeMillis
import com.telravo.app.core.service.LiveKitBridge
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/** 页面可见期间每秒从 [startTimeMs] 算一次已通话秒数；未开始为 0。 */
internal fun durationFlow(scope: CoroutineScope, startTimeMs: StateFlow<Long>): StateFlow<Long> = flow {
    // startTimeMs is read on every tick, so a start set after subscription is picked up.
    // WhileSubscribed stops the loop when no collector remains.
    while (true) {
        val start = startTimeMs.value
        // Integer division truncates, so a start 10,500 ms ago gives 10. A clock behind the start
        // gives 0 through coerceAtLeast, and a start of 0 means not started.
        emit(if (start > 0L) ((currentTimeMillis() - start) / 1000).coerceAtLeast(0L) else 0L)
        delay(1000)
    }
}.stateIn(scope, SharingStarted.WhileSubscribed(), 0L)

/** 通话中本端的麦克风 / 扬声器 / 摄像头开关，切换时同步到 [bridge]。 */
internal class CallDeviceToggles(private val bridge: LiveKitBridge, cameraOn: Boolean, private val flipCamera: () -> Unit) {
    // Muted false and speaker on are fixed initial values, not read from the bridge. Only the
    // camera's starting state comes from the constructor.
    private val _isMuted = MutableStateFlow(false)
    val isMuted: StateFlow<Boolean> = _isMuted.asStateFlow()

    private val _isSpeakerOn = MutableStateFlow(true)
    val isSpeakerOn: StateFlow<Boolean> = _isSpeakerOn.asStateFlow()

    private val _isCameraOn = MutableStateFlow(cameraOn)
    val isCameraOn: StateFlow<Boolean> = _isCameraOn.asStateFlow()

    fun toggleMute() {
        _isMuted.value = !_isMuted.value
        // The local flag flips first, and then its new value is sent, so the bridge always
        // receives the state the UI shows.
        bridge.setMicrophoneMuted(_isMuted.value)
    }

    fun toggleSpeaker() {
        _isSpeakerOn.value = !_isSpeakerOn.value
        bridge.setSpeakerEnabled(_isSpeakerOn.value)
    }

    fun toggleCamera() {
        _isCameraOn.value = !_isCameraOn.value
        bridge.setCameraEnabled(_isCameraOn.value)
    }

    // Camera switching goes through the supplied function, not the bridge, and no facing state is
    // tracked here.
    fun switchCamera() = flipCamera()
}

/**
 * 单聊通话页的状态：读 [RtcCallManager]，操作转给它。
 */
class CallScreenModel {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * The camera starts on only if the call type is VIDEO when the model is built.
     */
    private val toggles = CallDeviceToggles(RtcCallManager.bridge, RtcCallManager.callType.value == CallType.VIDEO, RtcCallManager::switchCamera)

    val callState: StateFlow<RtcCallState> = RtcCallManager.state
    val callType: StateFlow<CallType> = RtcCallManager.callType
    val peerName: StateFlow<String> = RtcCallManager.peerInfo.map { it?.nickname.orEmpty() }
        .stateIn(scope, SharingStarted.WhileSubscribed(), RtcCallManager.peerInfo.value?.nickname.orEmpty())
    val peerFaceURL: StateFlow<String> = RtcCallManager.peerInfo.map { it?.faceURL.orEmpty() }
        .stateIn(scope, SharingStarted.WhileSubscribed(), RtcCallManager.peerInfo.value?.faceURL.orEmpty())
    val endReason: StateFlow<String> = RtcCallManager.endReason
    /**
     * Elapsed time counts from RtcCallManager.startTimeMs.
     */
    val durationSeconds: StateFlow<Long> = durationFlow(scope, RtcCallManager.startTimeMs)
    val isMuted: StateFlow<Boolean> = toggles.isMuted
    val isSpeakerOn: StateFlow<Boolean> = toggles.isSpeakerOn
    val isCameraOn: StateFlow<Boolean> = toggles.isCameraOn

    fun accept() = RtcCallManager.accept()
    fun reject() = RtcCallManager.reject()
    fun hangup() = RtcCallManager.hangup()
    fun toggleMute() = toggles.toggleMute()
    fun toggleSpeaker() = toggles.toggleSpeaker()
    fun toggleCamera() = toggles.toggleCamera()
    fun switchCamera() = toggles.switchCamera()
}
