/*
 * Runs one voice or video call at a time as a state machine (IDLE, CALLING, RINGING, CONNECTING,
 * CONNECTED, ENDED) held in MutableStateFlows that the UI reads through read-only StateFlows.
 * Outgoing calls go startCall, then the friend check, permissions, RtcApi.invite and the invite
 * signal; incoming calls enter through onInviteReceived and continue with accept, reject or
 * hangup. Peer answers, rejections and hang-ups, server end and release pushes, answered-elsewhere
 * notices and LiveKit tokens arrive as AppEventBus events; the collectors started in init route
 * them to the matching handler. Signals to the peer are IM custom messages whose data is a
 * JSON-encoded RtcSignalContent. Every ending goes through endCall or finishCall, which ask the
 * server once per room to release it, set ENDED and post RtcCallEnded; reset must run afterwards
 * to return to IDLE before another call can start.
 */
package com.telravo.app.features.rtc

import com.telravo.app.api.FriendApi
import com.telravo.app.api.RtcApi
import com.telravo.app.api.model.CallType
import com.telravo.app.api.model.RtcSignalContent
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.event.AppEvent
import com.telravo.app.core.event.AppEventBus
import com.telravo.app.core.network.currentTimeMillis as networkCurrentTimeMillis
import com.telravo.app.core.permission.PermissionManager
import com.telravo.app.core.permission.PermissionType
import com.telravo.app.core.service.LiveKitBridge
import com.telravo.app.core.service.OpenIMService
import com.telravo.app.core.storage.AccountManager
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.util.AppLogger
import com.telravo.app.core.util.currentTimeMillis
import com.telravo.app.getPlatform
import com.telravo.app.openim.OpenIMMessageManager
import com.telravo.app.openim.OpenIMMessageSendCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.serialization.json.Json

/**
 * 音视频通话管理器
 *
 * 负责 LiveKit 连接、RTC 信令（IM 自定义消息）、通话状态机。
 */
object RtcCallManager {

    /**
     * Single LiveKit bridge shared by every call: connectToLiveKit connects it, endCall
     * disconnects it and reset hands it to VideoRendererRegistry.release.
     */
    val bridge = LiveKitBridge()

    // ===================== 状态 Flow =====================

    internal val _state = MutableStateFlow(RtcCallState.IDLE)
    /**
     * startCall and onInviteReceived begin only from IDLE, so after a call ends the state stays
     * ENDED and blocks new calls until reset is called.
     */
    val state: StateFlow<RtcCallState> = _state.asStateFlow()

    internal val _roomID = MutableStateFlow("")
    /**
     * Empty until the invite response (caller) or the incoming invite (callee) supplies it; while
     * it is empty, sendSignal, sendInviteSignal and notifyServerCallReleased do nothing.
     */
    val roomID: StateFlow<String> = _roomID.asStateFlow()

    internal val _callType = MutableStateFlow(CallType.VOICE)
    val callType: StateFlow<CallType> = _callType.asStateFlow()

    internal val _peerInfo = MutableStateFlow<RtcPeerInfo?>(null)
    val peerInfo: StateFlow<RtcPeerInfo?> = _peerInfo.asStateFlow()

    internal val _inviterID = MutableStateFlow("")
    /**
     * Set only on the callee side; sendSignal falls back to the current user when it is empty, so
     * on the caller side the inviter is the caller.
     */
    val inviterID: StateFlow<String> = _inviterID.asStateFlow()

    private val _peerConversationID = MutableStateFlow("")
    /**
     * sendSignalMessage derives the peer's userID from this conversation ID when addressing every
     * signal.
     */
    val peerConversationID: StateFlow<String> = _peerConversationID.asStateFlow()

    /** 通话开始时间戳（毫秒），用于计算时长 */
    private val _startTimeMs = MutableStateFlow(0L)
    /**
     * A value of 0 means the call never reached CONNECTED; it is stamped from the network clock
     * and read for the hangup duration.
     */
    val startTimeMs: StateFlow<Long> = _startTimeMs.asStateFlow()

    /** 挂断原因描述（展示给用户） */
    private val _endReason = MutableStateFlow("")
    val endReason: StateFlow<String> = _endReason.asStateFlow()

    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
    }

    // 协程作用域
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // 呼叫超时 Job（60 秒未处理则自动取消）
    private var ringTimeoutJob: kotlinx.coroutines.Job? = null
    // 避免重复释放同一会话
    private var releasedRoomID: String? = null
    /**
     * Shared by isInviteExpired, the expiry check in onInviteReceived and the ring timer, so all
     * three use the same 60-second window.
     */
    private const val RING_TIMEOUT_MS = 60_000L

    /**
     * The collectors start when the object is first accessed, each in its own coroutine; because
     * the scope uses a SupervisorJob, one failing collector does not cancel the others.
     */
    init {
        scope.launch {
            // Release pushes and server end pushes both go to onCallEndedByServer, which ignores
            // other rooms and calls that are already over.
            AppEventBus.events.filterIsInstance<AppEvent.RtcCallReleased>().collect { event ->
                if (AppConfig.App.debug) println("🟢 [RtcCallManager] 收到 2906 释放 roomID=${event.roomID}")
                onCallEndedByServer(
                    roomID = event.roomID,
                    endedBy = event.endedBy
                )
            }
        }
        scope.launch {
            // The token is used as soon as it arrives; connectToLiveKit does not check the call
            // state before connecting.
            AppEventBus.events.filterIsInstance<AppEvent.RtcTokenReceived>().collect { event ->
                connectToLiveKit(
                    wsURL = event.livekitWsURL,
                    token = event.livekitToken
                )
            }
        }
        // 对端的接听 / 拒绝 / 挂断信令（IM 自定义消息）
        scope.launch { AnsweredFilterFlow(AppEventBus.events).collect(RtcAnsweredCollector) }
        scope.launch { RejectedFilterFlow(AppEventBus.events).collect(RtcRejectedCollector) }
        scope.launch { HungUpFilterFlow(AppEventBus.events).collect(RtcHungUpCollector) }
        scope.launch {
            // Lets another device of the same account that answered first dismiss this device's
            // ringing screen.
            AppEventBus.events.filterIsInstance<AppEvent.RtcCallAnsweredElsewhere>().collect { event ->
                onAnsweredElsewhere(
                    roomID = event.roomID,
                    answeredPlatform = event.answeredPlatform,
                    answeredDeviceID = event.answeredDeviceID
                )
            }
        }
        scope.launch {
            AppEventBus.events.filterIsInstance<AppEvent.RtcCallEndedByServer>().collect { event ->
                if (AppConfig.App.debug) println("🟢 [RtcCallManager] 收到 2902 结束 roomID=${event.roomID}")
                onCallEndedByServer(
                    roomID = event.roomID,
                    endedBy = event.endedBy
                )
            }
        }
    }
    // ===================== 内部方法 =====================

    internal val currentUserID: String
        get() = AccountManager.currentServerUserId

    /** 判断呼叫邀请是否已超过 60 秒（已过期）。 */
    fun isInviteExpired(inviteTimeMs: Long): Boolean {
        // Example: an invite stamped 60_001 ms ago is expired, while one stamped exactly 60_000 ms
        // ago is not, because the comparison is strictly greater.
        if (inviteTimeMs <= 0L) return false // 无时间戳，放行
        return currentTimeMillis() - inviteTimeMs > RING_TIMEOUT_MS
    }

    // ===================== 主叫方操作 =====================

    /**
     * 主叫方发起通话
     *
     * 校验好友关系 → 请求权限 → 发 invite 信令 → 等待对方响应
     */
    fun startCall(
        peerUserID: String,
        peerNickname: String,
        peerFaceURL: String,
        callType: CallType,
        conversationID: String
    ) {
        // Only one call at a time is allowed; a repeated tap while CALLING is dropped here.
        if (_state.value != RtcCallState.IDLE) {
            if (AppConfig.App.debug) println("🟡 [RtcCallManager] 已有通话进行中，忽略重复呼叫")
            return
        }

        // Peer info and CALLING are published before any network work so the calling screen can
        // show at once; roomID stays empty until the invite returns, so a hangup in that window
        // sends no signal and releases nothing.
        _callType.value = callType
        _peerInfo.value = RtcPeerInfo(peerUserID, peerNickname, peerFaceURL)
        _peerConversationID.value = conversationID
        _state.value = RtcCallState.CALLING

        if (AppConfig.App.debug) println("🟢 [RtcCallManager] 开始呼叫 peerUserID=${peerUserID} callType=${callType.value}")

        scope.launch {
            if (!checkFriendBeforeCall(peerUserID)) {
                AppToast.show("需添加好友才能通话")
                endCall("需添加好友才能通话")
                return@launch
            }
            if (!requestCallPermissions(callType)) {
                endCall("未获得通话权限")
                return@launch
            }
            try {
                val response = RtcApi.invite(peerUserID, callType.value)
                // If the user cancelled while the invite was in flight, the state is no longer
                // CALLING; the new room is released by its explicit ID because _roomID was never
                // set, and no invite signal goes out.
                if (_state.value != RtcCallState.CALLING) {
                    notifyServerCallReleased(response.roomID)
                    return@launch
                }
                // This must happen before sendInviteSignal, which reads the room from _roomID.
                _roomID.value = response.roomID
                sendInviteSignal()
            } catch (e: Exception) {
                AppLogger.e("RtcCallManager", "发起呼叫失败: ${e.message}")
                // Any exception from the invite or from building the signal ends the call; the
                // roomID may still be empty at this point.
                endCall("呼叫失败")
            }
        }
    }

    /** 好友关系校验 */
    internal suspend fun checkFriendBeforeCall(peerUserID: String): Boolean {
        // Blank IDs and IDs starting with "official" skip the friend check.
        if (peerUserID.isBlank() || peerUserID.startsWith("official")) return true
        if (peerUserID == AppConfig.CustomerService.userId && AppConfig.CustomerService.userId.isNotBlank()) {
            return true
        }
        // 当前账号为客服账号时：客服可主动呼叫（无需好友）
        if (isCustomerServiceAccountSelf()) return true
        // A failed check returns true so the call proceeds, and the server makes the final
        // decision.
        return try {
            val result = FriendApi.checkFriend(peerUserID)
            result.isFriend
        } catch (e: Exception) {
            if (AppConfig.App.debug) {
                println("🟡 [RtcCallManager] 好友关系校验失败，放行交由服务端兜底: ${e.message}")
            }
            true
        }
    }

    /** 当前账号是否为客服账号（用于客服主动呼叫用户豁免好友检查） */
    private fun isCustomerServiceAccountSelf(): Boolean {
        // The own ID comes from OpenIMService here, while currentUserID reads AccountManager.
        val selfId = OpenIMService.currentUserID()
        if (selfId.isBlank()) return false
        if (selfId.startsWith("cs_")) return true
        val csId = AppConfig.CustomerService.userId
        if (csId.isNotBlank() && selfId == csId) return true
        // 兼容无固定 cs_ 前缀的测试客服账号（可按需扩展）
        return selfId == "1784456165" || selfId == "2073995050480349185"
    }

    // ===================== 被叫方操作 =====================

    /**
     * 收到 invite 信令（被叫方入口）
     * @param inviteTimestamp 邀请信令的创建时间（毫秒），用于校验是否已过 60 秒；0 表示未知时放行。
     * @return 是否应该继续展示来电 UI（false 表示邀请已过期或已有通话进行中）
     */
    fun onInviteReceived(
        roomID: String,
        inviterID: String,
        callType: CallType,
        inviterName: String,
        inviterFaceURL: String,
        conversationID: String,
        inviteTimestamp: Long = 0L
    ): Boolean {
        // 超时校验：呼叫邀请 60 秒后自动取消
        if (inviteTimestamp > 0L) {
            // Expiry is checked before the busy check, so a stale invite is ignored even when this
            // device is idle.
            val elapsed = currentTimeMillis() - inviteTimestamp
            if (elapsed > RING_TIMEOUT_MS) {
                if (AppConfig.App.debug) println("🟡 [RtcCallManager] 呼叫邀请已超时 ${elapsed}ms > ${RING_TIMEOUT_MS}ms，忽略 roomID=$roomID inviter=$inviterID")
                return false
            }
        }
        // A busy device only returns false; nothing is sent back to the inviter here.
        if (_state.value != RtcCallState.IDLE) {
            if (AppConfig.App.debug) println("🟡 [RtcCallManager] 已有通话进行中，忽略新呼叫")
            return false
        }

        _roomID.value = roomID
        _inviterID.value = inviterID
        _callType.value = callType
        _peerInfo.value = RtcPeerInfo(inviterID, inviterName, inviterFaceURL)
        _peerConversationID.value = conversationID
        _state.value = RtcCallState.RINGING

        // 启动 60 秒超时倒计时
        ringTimeoutJob?.cancel()
        // 若邀请已携带发起时间戳，仅等待剩余额度，避免重复漂移
        val delayRemaining = if (inviteTimestamp > 0L) {
            // Example: an invite stamped 15_000 ms ago waits 45_000 ms; elapsed time of exactly
            // 60_000 gives 0, which is raised to 1; a timestamp in the future gives more than
            // 60_000, which is capped at 60_000.
            val elapsed = currentTimeMillis() - inviteTimestamp
            (RING_TIMEOUT_MS - elapsed).coerceIn(1L, RING_TIMEOUT_MS)
        } else RING_TIMEOUT_MS
        // The timer is replaced on each new invite and cancelled by accept and reject; it ends the
        // call only if it is still RINGING, and that ending sends no reject signal.
        ringTimeoutJob = scope.launch {
            kotlinx.coroutines.delay(delayRemaining)
            if (_state.value == RtcCallState.RINGING) {
                if (AppConfig.App.debug) println("🟡 [RtcCallManager] 呼叫超时，自动取消 roomID=${_roomID.value}")
                endCall("呼叫超时")
            }
        }

        if (AppConfig.App.debug) println("🟢 [RtcCallManager] 收到呼叫 roomID=$roomID inviter=$inviterID callType=${callType.value}")
        return true
    }

    /**
     * 被叫方接听通话
     */
    fun accept() {
        // The ring timer is cancelled before the state change so it cannot fire while the
        // permission dialog is open.
        if (_state.value != RtcCallState.RINGING) return
        ringTimeoutJob?.cancel()
        _state.value = RtcCallState.CONNECTING

        if (AppConfig.App.debug) println("🟢 [RtcCallManager] 接听通话 roomID=${_roomID.value}")

        scope.launch {
            // A callee who denies permission is reported to the caller as a rejection (1103).
            if (!requestCallPermissions(_callType.value)) {
                sendSignal(1103)
                endCall("未获得通话权限")
                return@launch
            }
            try {
                // A failed accept request is reported to the peer as a rejection and ends the call.
                // Server errors come back as a result without a response rather than as a throw.
                RtcApi.accept(_roomID.value).let { if (it.response == null) error(it.errorMsg) }
            } catch (e: Exception) {
                AppLogger.e("RtcCallManager", "接听失败: ${e.message}")
                sendSignal(1103)
                endCall("接听失败")
                return@launch
            }
            // The accept signal (1102) goes out only after the server has accepted; this side
            // stays CONNECTING until LiveKit reports that it is connected.
            sendSignal(1102)
        }
    }

    /**
     * 被叫方在响铃中主动拒绝通话
     */
    fun reject() {
        if (_state.value != RtcCallState.RINGING) return
        ringTimeoutJob?.cancel()
        if (AppConfig.App.debug) println("🟢 [RtcCallManager] 拒绝通话 roomID=${_roomID.value}")

        scope.launch {
            // Fire-and-forget: failures are swallowed, and the signal and endCall below run
            // without waiting; endCall also issues a release for the same room.
            runCatching { RtcApi.reject(_roomID.value) }
        }
        sendSignal(1103)
        endCall("已拒绝")
    }

    /**
     * 主叫方取消呼叫（CALLING 状态）、被叫方响铃中拒绝（RINGING 状态）或通话中挂断（CONNECTING / CONNECTED 状态）。
     *   - CALLING：发 hangup(1104)，endCall("已取消")
     *   - RINGING：发 reject(1103)，endCall("已拒绝")
     *   - CONNECTING / CONNECTED：发 hangup(1104)，endCall("通话结束")
     */
    fun hangup() {
        // The state is read once so the branch below reflects the state from before endCall moves
        // it to ENDED.
        val s = _state.value
        if (s == RtcCallState.IDLE || s == RtcCallState.ENDED) return

        if (AppConfig.App.debug) println("🟢 [RtcCallManager] 挂断通话 roomID=${_roomID.value}")
        // 无论任何通话状态，hangup 都是用户主动操作，通知服务端释放房间。
        notifyServerCallReleased()
        // The signal is sent before endCall because sendSignal reads the room and inviter values,
        // which stay set until reset.
        when (s) {
            RtcCallState.CALLING -> {
                sendSignal(1104)
                endCall("已取消")
            }
            RtcCallState.RINGING -> {
                // 被叫方在响铃时主动拒绝
                sendSignal(1103)
                endCall("已拒绝")
            }
            RtcCallState.CONNECTING, RtcCallState.CONNECTED -> {
                sendSignal(1104)
                endCall("通话结束")
            }
            else -> Unit
        }
    }

    // ===================== 内部信令响应 =====================

    /**
     * 主叫方收到对方接听（rtcAccept）
     */
    fun onAnswered() {
        // The caller goes straight from CALLING to CONNECTED and stamps the start time here;
        // LiveKit's onConnected stamps only from CONNECTING, so it does not overwrite this value.
        if (_state.value != RtcCallState.CALLING) return
        if (AppConfig.App.debug) println("🟢 [RtcCallManager] 对方已接听")
        _startTimeMs.value = networkCurrentTimeMillis()
        _state.value = RtcCallState.CONNECTED
    }

    /**
     * 主叫方收到对方拒绝（rtcReject）
     */
    fun onRejected() {
        // Rejections are honoured only while calling; a late rejection after connecting is
        // ignored.
        if (_state.value != RtcCallState.CALLING) return
        if (AppConfig.App.debug) println("🟢 [RtcCallManager] 对方已拒绝")
        endCall("对方已拒绝")
    }

    /**
     * 通话中收到对方挂断（rtcHungup）
     */
    fun onHungUp() {
        // Applies in any active state, including RINGING, so a caller who cancels also stops the
        // callee's ringing.
        if (_state.value == RtcCallState.IDLE || _state.value == RtcCallState.ENDED) return
        if (AppConfig.App.debug) println("🟢 [RtcCallManager] 对方已挂断")
        endCall("对方已挂断")
    }

    /**
     * 同一用户其他设备已接听通话
     * answeredDeviceID 为接听方的设备号，与本地 deviceID 相同说明是本人设备操作，忽略。
     * 其他情况：若本端仍在响铃中且 roomID 匹配，则关闭响铃 UI。
     */
    private fun onAnsweredElsewhere(roomID: String, answeredPlatform: String, answeredDeviceID: String) {
        // An empty answeredDeviceID never counts as this device, so such a notice can still close
        // the ringing screen.
        val selfDeviceID = RtcApi.deviceID
        // 本人设备操作，忽略
        if (answeredDeviceID.isNotEmpty() && answeredDeviceID == selfDeviceID) {
            if (AppConfig.App.debug) println("🟢 [RtcCallManager] 1701 通知为本人设备接听，忽略")
            return
        }
        // 仅在本端仍处于响铃阶段且 roomID 匹配（或未携带 roomID）时处理
        if (_state.value == RtcCallState.RINGING && (roomID.isEmpty() || roomID == _roomID.value)) {
            if (AppConfig.App.debug) println("🟢 [RtcCallManager] 1701 其他设备已接听 roomID=$roomID platform=$answeredPlatform")
            // Matching ignores case, so "IOS" becomes "iOS"; unknown platforms are shown as
            // received.
            val platformName = when (answeredPlatform.lowercase()) {
                "ios"     -> "iOS"
                "android" -> "Android"
                "pc"      -> "PC"
                else      -> answeredPlatform
            }
            AppToast.show("通话已在${platformName}端接听")
            // Ends locally without sending any signal to the peer.
            endCall("已在其他设备接听")
        }
    }

    /**
     * 服务端推送通话结束
     */
    private fun onCallEndedByServer(roomID: String, endedBy: String) {
        // An empty roomID matches whatever call is current.
        if (roomID.isNotEmpty() && roomID != _roomID.value) return
        val s = _state.value
        if (s == RtcCallState.IDLE || s == RtcCallState.ENDED) return
        if (AppConfig.App.debug) println("🟢 [RtcCallManager] 1702 服务端结束通话 roomID=$roomID endedBy=$endedBy")
        endCall("通话已结束")
    }

    /**
     * LiveKit Token 到达后连接 LiveKit Room
     */
    internal fun connectToLiveKit(wsURL: String, token: String) {
        if (AppConfig.App.debug) println("🟢 [RtcCallManager] 连接 LiveKit: $wsURL")
        // onError ends the call in any state (finishCall itself ignores IDLE and ENDED) and trims
        // the message to 80 characters for the end reason.
        bridge.connect(
            url = wsURL,
            token = token,
            callType = _callType.value.value,
            onConnected = {
                if (AppConfig.App.debug) println("🟢 [RtcCallManager] LiveKit 连接成功")
                bridge.setMicrophoneMuted(false)
                bridge.setSpeakerEnabled(true)
                if (_callType.value == CallType.VIDEO) {
                    // The camera is enabled only for video calls; the microphone is unmuted and
                    // the speaker turned on for both types.
                    bridge.setCameraEnabled(true)
                }
                if (_state.value == RtcCallState.CONNECTING) {
                    // Only the callee is in CONNECTING here, so only the callee's start time is
                    // stamped at LiveKit connection.
                    _startTimeMs.value = networkCurrentTimeMillis()
                    _state.value = RtcCallState.CONNECTED
                }
            },
            onDisconnected = { reason ->
                if (AppConfig.App.debug) println("🟢 [RtcCallManager] LiveKit 断开: $reason")
                if (_state.value == RtcCallState.CONNECTED || _state.value == RtcCallState.CONNECTING) {
                    // A disconnect ends only a call that is connecting or connected; finishCall
                    // skips bridge.disconnect because the room is already gone.
                    finishCall(reason)
                }
            },
            onError = { message ->
                AppLogger.e("RtcCallManager", "LiveKit 错误: $message")
                // Token 过期或连接失败，直接结束通话
                finishCall("连接失败：${message.take(80)}")
            }
        )
    }

    // ===================== 权限申请 =====================

    /**
     * 申请通话所需权限（麦克风 + 相机）
     * @return 是否获得权限
     */
    internal suspend fun requestCallPermissions(callType: CallType): Boolean {
        // The microphone is always requested; the camera is requested only for video and only
        // after the microphone is granted, so the first denial stops the chain.
        val micGranted = PermissionManager.request(
            PermissionType.MICROPHONE,
            "需要使用麦克风进行${if (callType == CallType.VIDEO) "视频" else "语音"}通话"
        )
        if (!micGranted) {
            if (AppConfig.App.debug) println("🟡 [RtcCallManager] 用户拒绝麦克风权限")
            return false
        }

        if (callType == CallType.VIDEO) {
            val cameraGranted = PermissionManager.request(
                PermissionType.CAMERA,
                "需要使用相机进行视频通话"
            )
            if (!cameraGranted) {
                if (AppConfig.App.debug) println("🟡 [RtcCallManager] 用户拒绝相机权限")
                return false
            }
        }

        return true
    }

    // ===================== 信令发送 =====================

    /**
     * 发送通话信令（通过 IM 自定义消息）
     * contentType：1102 接听，1103 拒绝，1104 挂断
     */
    internal fun sendSignal(contentType: Int) {
        // The values are read at send time, so this must run before reset clears them.
        val currentRoomID = _roomID.value
        val currentCallType = _callType.value.value
        val currentInviterID = _inviterID.value.ifEmpty { currentUserID }
        val peerConvID = _peerConversationID.value

        // Example: a caller who hangs up before the invite returns has no room yet, so nothing is
        // sent.
        if (currentRoomID.isEmpty()) {
            if (AppConfig.App.debug) println("🟡 [RtcCallManager] 发送信令失败: roomID 为空")
            return
        }

        // 计算通话时长（以秒为单位）—— 仅挂断信令携带时长，
        // 且只有进入 CONNECTED 状态才会有 _startTimeMs，否则 duration 保持 0。
        val durationSec = if (contentType == 1104) {
            val startTs = _startTimeMs.value
            // Example: start at 1_000_000 and now at 1_125_400 gives 125 seconds, because integer
            // division truncates.
            if (startTs > 0L) {
                (networkCurrentTimeMillis() - startTs) / 1000L
            } else 0L
        } else 0L

        // An unknown code still sends a message, with an empty action and an empty description.
        val action = when (contentType) {
            1102 -> "accept"
            1103 -> "reject"
            1104 -> "hangup"
            else -> ""
        }
        val content = RtcSignalContent(
            roomID = currentRoomID,
            callType = currentCallType,
            inviterID = currentInviterID,
            action = action,
            durationSec = durationSec
        )

        sendSignalMessage(content, when (contentType) {
            1102 -> "已接听"
            1103 -> "已拒绝"
            1104 -> "已挂断"
            else -> ""
        })
    }

    /**
     * 发送呼叫邀请信令（含 caller 平台信息）
     */
    internal fun sendInviteSignal() {
        val currentRoomID = _roomID.value
        val currentCallType = _callType.value.value
        // The invite always names this user as the inviter, unlike sendSignal, which prefers
        // _inviterID.
        val currentInviterID = currentUserID

        if (currentRoomID.isEmpty()) {
            if (AppConfig.App.debug) println("🟡 [RtcCallManager] 发送邀请信令失败: roomID 为空")
            return
        }

        val content = RtcSignalContent(
            roomID = currentRoomID,
            callType = currentCallType,
            inviterID = currentInviterID,
            action = "invite",
            platform = getPlatform().getDeviceHeader()
        )

        // A callType value of "voice" gets the voice text; any other value gets the video text.
        sendSignalMessage(content, "邀请你进行${if (currentCallType == "voice") "语音" else "视频"}通话")
    }

    private fun sendSignalMessage(content: RtcSignalContent, description: String) {
        val contentJson = json.encodeToString(RtcSignalContent.serializer(), content)
        val peerConvID = _peerConversationID.value

        if (AppConfig.App.debug) println("🟢 [RtcCallManager] 发送信令 action=${content.action} roomID=${content.roomID}")

        val customMsg = OpenIMMessageManager.createCustomMessage(
            data = contentJson,
            extension = "",
            description = description
        )
        // If createCustomMessage returns an empty string, nothing is sent and nothing is logged.
        if (customMsg.isNotEmpty()) {
            // 单聊会话 ID 形如 si_{userA}_{userB}，取出对方的 userID
            val userID = if (peerConvID.startsWith("si_")) {
                // Example: "si_100_200" with current user 100 gives "200"; a conversation ID
                // without the "si_" prefix gives an empty userID.
                peerConvID.removePrefix("si_").split("_").firstOrNull { it != currentUserID } ?: ""
            } else ""
            OpenIMMessageManager.sendMessage(
                customMsg,
                userID,
                "",
                "",
                "",
                object : OpenIMMessageSendCallback {
                    // Both callbacks only log; a failed signal is not retried and does not change
                    // the call state.
                    override fun onSuccess(message: String?) {
                        if (AppConfig.App.debug) println("🟢 [RtcCallManager] 信令发送成功 action=${content.action}")
                    }

                    override fun onError(code: Int, error: String) {
                        AppLogger.e("RtcCallManager", "信令发送失败 action=${content.action} code=$code $error")
                    }
                }
            )
        }
    }

    // ===================== 状态管理 =====================

    /**
     * 通知服务端释放通话房间。
     */
    private fun notifyServerCallReleased(roomID: String = _roomID.value) {
        // The default argument reads _roomID at call time; startCall passes the room explicitly
        // before _roomID is set.
        if (roomID.isEmpty()) return
        // 避免对同一 roomID 重复释放
        if (roomID == releasedRoomID) return
        // The room is marked before the request, so a failed release is not retried for the same
        // room; only the most recently released room is remembered.
        releasedRoomID = roomID
        if (AppConfig.App.debug) println("🟢 [RtcCallManager] 通知服务端释放通话 roomID=$roomID")
        scope.launch {
            runCatching { RtcApi.release(roomID) }.onFailure {
                AppLogger.e("RtcCallManager", "释放通话失败 roomID=$roomID: ${it.message}")
            }
        }
    }

    /**
     * 结束通话并释放资源（含断开 LiveKit）
     */
    internal fun endCall(reason: String) {
        // 任意原因进入 endCall 都尝试通知服务端释放，防止异常路径（本端超时、对方挂断）漏发。
        notifyServerCallReleased()
        // Compare-and-set loop: endings can race from the collector coroutines on
        // Dispatchers.Default and from UI calls, so only the caller that wins the move to ENDED
        // disconnects and posts the event.
        while (true) {
            val current = _state.value
            if (current == RtcCallState.ENDED || current == RtcCallState.IDLE) {
                if (AppConfig.App.debug) println("🟡 [RtcCallManager] endCall 忽略 (已结束/空闲): $reason, state=${_state.value}")
                return
            }
            if (_state.compareAndSet(current, RtcCallState.ENDED)) break
        }
        // The reason is set after the state becomes ENDED, so an observer of state may briefly see
        // the previous reason.
        _endReason.value = reason
        bridge.disconnect()
        if (AppConfig.App.debug) println("🟢 [RtcCallManager] 通话结束: $reason")
        // roomID is still set here because only reset clears it.
        AppEventBus.post(AppEvent.RtcCallEnded(roomID = _roomID.value, reason = reason))
    }

    /**
     * 结束通话 — LiveKit 已断开或出错时的内部结束入口
     * 只需更新状态并通知 UI，不重复调用 bridge.disconnect()
     */
    private fun finishCall(reason: String) {
        // Unlike endCall, this is a plain check-then-set rather than a compare-and-set, and it
        // leaves the bridge alone.
        notifyServerCallReleased()
        if (_state.value == RtcCallState.ENDED || _state.value == RtcCallState.IDLE) {
            if (AppConfig.App.debug) println("🟡 [RtcCallManager] finishCall 忽略 (已结束/空闲): $reason")
            return
        }
        _endReason.value = reason
        _state.value = RtcCallState.ENDED
        if (AppConfig.App.debug) println("🟢 [RtcCallManager] 通话结束（Swift 侧已断开）: $reason")
        AppEventBus.post(AppEvent.RtcCallEnded(roomID = _roomID.value, reason = reason))
    }

    /**
     * 通话结束后重置状态（从结束页面返回后调用）
     */
    /** 通话中切换前后摄像头。 */
    fun switchCamera() {
        // Delegates directly to the bridge and does not check the call state.
        bridge.switchCamera()
    }

    /**
     * This is the only path back to IDLE; it does not disconnect the bridge or clear
     * releasedRoomID.
     */
    fun reset() {
        ringTimeoutJob?.cancel()
        ringTimeoutJob = null
        VideoRendererRegistry.release(bridge)
        // The ring timer is cancelled first so it cannot end the next call.
        _state.value = RtcCallState.IDLE
        _roomID.value = ""
        _callType.value = CallType.VOICE
        _peerInfo.value = null
        _inviterID.value = ""
        _peerConversationID.value = ""
        _startTimeMs.value = 0L
        _endReason.value = ""
    }

    /**
     * 账号切换 / 登出时彻底清理通话状态与 LiveKit 连接：
     * 先结束当前通话（通知服务端释放、断开 LiveKit），再重置全部状态。
     */
    fun resetForAccountSwitch() {
        // 先 endCall 通知后端释放旧 roomID 并断开 LiveKit；异常只记录，不影响后续重置。
        runCatching { endCall("切换账号") }.onFailure {
            if (AppConfig.App.debug) println("🟡 [RtcCallManager] 账号切换清理通话异常: ${it.message}")
        }
        // reset runs even if endCall threw, so the state returns to IDLE in every case; when no
        // call is active, endCall still tries a release before returning.
        reset()
    }
}
