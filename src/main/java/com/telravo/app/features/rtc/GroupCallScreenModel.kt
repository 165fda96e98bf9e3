/*
 * Provides the group call screen's state. It exposes GroupCallManager's flows directly, maps
 * inviter info and the invitee list into display values, and routes mic, speaker and camera
 * changes through a CallDeviceToggles bound to GroupCallManager.bridge. Accept, reject and hangup
 * go straight to GroupCallManager.
 */
package com.telravo.app.features.rtc

import com.telravo.app.api.model.CallType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * 群通话页的状态：读 [GroupCallManager]，操作转给它。
 */
class GroupCallScreenModel {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * The camera starts on only when the group call is VIDEO at construction.
     */
    private val toggles = CallDeviceToggles(GroupCallManager.bridge, GroupCallManager.callType.value == CallType.VIDEO, GroupCallManager::switchCamera)

    val callState: StateFlow<RtcCallState> = GroupCallManager.state
    val callType: StateFlow<CallType> = GroupCallManager.callType
    val groupName: StateFlow<String> = GroupCallManager.groupName
    val groupFaceURL: StateFlow<String> = GroupCallManager.groupFaceURL
    val inviterName: StateFlow<String> = GroupCallManager.inviterInfo.map { it?.nickname.orEmpty() }
        .stateIn(scope, SharingStarted.WhileSubscribed(), GroupCallManager.inviterInfo.value?.nickname.orEmpty())
    val inviterFaceURL: StateFlow<String> = GroupCallManager.inviterInfo.map { it?.faceURL.orEmpty() }
        .stateIn(scope, SharingStarted.WhileSubscribed(), GroupCallManager.inviterInfo.value?.faceURL.orEmpty())
    val inviteeCount: StateFlow<Int> = GroupCallManager.invitees.map { it.size }
        .stateIn(scope, SharingStarted.WhileSubscribed(), GroupCallManager.invitees.value.size)
    val endReason: StateFlow<String> = GroupCallManager.endReason
    /**
     * The counter stays at 0 until GroupCallManager.startTimeMs becomes positive.
     */
    val durationSeconds: StateFlow<Long> = durationFlow(scope, GroupCallManager.startTimeMs)
    val isMuted: StateFlow<Boolean> = toggles.isMuted
    val isSpeakerOn: StateFlow<Boolean> = toggles.isSpeakerOn
    val isCameraOn: StateFlow<Boolean> = toggles.isCameraOn

    fun accept() = GroupCallManager.accept()
    fun reject() = GroupCallManager.reject()
    fun hangup() = GroupCallManager.hangup()
    fun toggleMute() = toggles.toggleMute()
    fun toggleSpeaker() = toggles.toggleSpeaker()
    fun toggleCamera() = toggles.toggleCamera()
    fun switchCamera() = toggles.switchCamera()
}
