/*
 * Runs one group audio/video call at a time as a process-wide state machine, and publishes every
 * piece of call data as a read-only StateFlow over an internal MutableStateFlow. Outgoing calls
 * start in startGroupCall, which asks for permissions, gets a room from RtcApi, connects the
 * LiveKitBridge and sends one invite signal per member. Incoming calls start in
 * onGroupInviteReceived and continue through accept or reject. AppEventBus signal events and
 * LiveKit participant callbacks keep the connected and pending lists in step, and three kinds of
 * timers expire after INVITE_TIMEOUT_MS. endCall is the shared teardown into ENDED, and reset must
 * follow before startGroupCall, onGroupInviteReceived or joinCallAsFreeUser will accept a new
 * call, because each of them requires IDLE.
 */
package com.telravo.app.features.rtc

import com.telravo.app.api.MineApi
import com.telravo.app.api.RtcApi
import com.telravo.app.api.model.CallType
import com.telravo.app.api.model.RtcSignalContent
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.event.AppEvent
import com.telravo.app.core.event.AppEventBus
import com.telravo.app.core.network.currentTimeMillis
import com.telravo.app.core.permission.PermissionManager
import com.telravo.app.core.permission.PermissionType
import com.telravo.app.core.service.LiveKitBridge
import com.telravo.app.core.storage.AccountManager
import com.telravo.app.core.storage.ChatDatabaseManager
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.util.AppLogger
import com.telravo.app.getPlatform
import com.telravo.app.openim.OpenIMMessageManager
import com.telravo.app.openim.OpenIMMessageSendCallback

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * 群聊音视频通话管理器
 *
 * 职责：管理 LiveKit 多人连接，处理发起/接听/挂断/拒绝，参与者管理
 */
object GroupCallManager {

    /**
     * One limit shared by the caller's no-answer timer, each invitee's pending timer and the
     * callee's ring timer. It is also the age beyond which an incoming invite is discarded: 60_000
     * ms, or 60 seconds.
     */
    const val INVITE_TIMEOUT_MS = 60_000L

    /**
     * Used only in sendSignalMessage, to encode each RtcSignalContent payload before it goes into
     * an OpenIM custom message.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true }

    /** 协程作用域（SupervisorJob 防止子协程失败级联取消整个作用域） */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // ── LiveKit 桥接 ────────────────────────────────────────────────────────────
    val bridge = LiveKitBridge()

    // ── 通话状态 ────────────────────────────────────────────────────────────────

    internal val _state = MutableStateFlow(RtcCallState.IDLE)
    /**
     * The caller moves from CALLING straight to CONNECTED on the first answer. The callee moves
     * from RINGING to CONNECTING on accept, then to CONNECTED once LiveKit connects. A free join
     * starts at CONNECTING. Every end goes to ENDED, and only reset sets IDLE again.
     */
    val state: StateFlow<RtcCallState> = _state.asStateFlow()

    internal val _roomID = MutableStateFlow("")
    /**
     * Stays empty on the caller side until the server returns a room. sendSignal,
     * sendInviteSignalToAll and inviteToCall all do nothing while it is empty.
     */
    val roomID: StateFlow<String> = _roomID.asStateFlow()

    internal val _callType = MutableStateFlow(CallType.VOICE)
    /**
     * Decides whether the camera permission is requested and whether the camera is turned on after
     * LiveKit connects. reset sets it back to VOICE.
     */
    val callType: StateFlow<CallType> = _callType.asStateFlow()

    // ── 群聊信息 ────────────────────────────────────────────────────────────────

    private val _groupID = MutableStateFlow("")
    /**
     * Stored as given. Database lookups strip a leading "sg_" before querying, but isCallActive
     * compares against this raw value.
     */
    val groupID: StateFlow<String> = _groupID.asStateFlow()

    private val _groupName = MutableStateFlow("")
    /**
     * Can change after the invite is taken, because resolveGroupInfoFromLocalDB may fill it in
     * later. Collectors can therefore see an empty or ID-like name first and the real name
     * afterwards.
     */
    val groupName: StateFlow<String> = _groupName.asStateFlow()

    private val _groupFaceURL = MutableStateFlow("")
    /**
     * Filled in later by the same database fallback as groupName when the invite carried no face
     * URL.
     */
    val groupFaceURL: StateFlow<String> = _groupFaceURL.asStateFlow()

    // ── 邀请/参与者 ─────────────────────────────────────────────────────────────

    private val _inviterInfo = MutableStateFlow<GroupCallParticipant?>(null)
    /**
     * Set only when an invite is received. findParticipantInfo returns it for the inviter, so the
     * inviter's name and face come from the invite signal itself.
     */
    val inviterInfo: StateFlow<GroupCallParticipant?> = _inviterInfo.asStateFlow()

    internal val _invitees = MutableStateFlow<List<GroupCallParticipant>>(emptyList())
    /**
     * Members invited but not yet joined. A member leaves this list on answer, reject, hangup,
     * LiveKit join, LiveKit sync or invite timeout. inviteToCall appends to it.
     */
    val invitees: StateFlow<List<GroupCallParticipant>> = _invitees.asStateFlow()

    internal val _connectedParticipants = MutableStateFlow<List<GroupCallParticipant>>(emptyList())
    /**
     * Each adding path checks userID first, so a user appears at most once. The caller's list
     * starts with the caller; a callee adds itself when LiveKit connects.
     */
    val connectedParticipants: StateFlow<List<GroupCallParticipant>> = _connectedParticipants.asStateFlow()

    // ── 通话记录数据 ─────────────────────────────────────────────────────────────

    private val _inviterID = MutableStateFlow("")
    /**
     * Empty on the caller side, so sendSignal falls back to the current user as inviter. While
     * ringing or connecting, removeParticipant compares senders against this ID.
     */
    val inviterID: StateFlow<String> = _inviterID.asStateFlow()

    private val _startTimeMs = MutableStateFlow(0L)
    /**
     * Stays 0 until the call becomes CONNECTED, so a hangup sent before that reports a duration of
     * 0.
     */
    val startTimeMs: StateFlow<Long> = _startTimeMs.asStateFlow()

    private val _inviteTimestampMs = MutableStateFlow(0L)
    /**
     * Keeps 0 when the invite carried no timestamp.
     */
    val inviteTimestampMs: StateFlow<Long> = _inviteTimestampMs.asStateFlow()

    private val _endReason = MutableStateFlow("")
    /**
     * Written only by endCall and cleared by reset, so it holds the last end reason until the next
     * reset.
     */
    val endReason: StateFlow<String> = _endReason.asStateFlow()

    // ── 私有状态 ────────────────────────────────────────────────────────────────

    private var ringTimeoutJob: Job? = null
    /**
     * Caller-side no-answer timer. The first answer cancels it, and endCall and reset cancel it
     * too.
     */
    internal var callTimeoutJob: Job? = null
    /**
     * One job per pending member, keyed by userID. An entry is removed when its job fires, when
     * that member answers, rejects or leaves, or all at once when the call ends.
     */
    internal val inviteeTimeoutJobs = mutableMapOf<String, Job>()
    /**
     * Filled from invitees and from local group members. findParticipantInfo and
     * refreshParticipantNames read it, and only reset clears it.
     */
    internal val groupMemberCache = mutableMapOf<String, GroupCallParticipant>()
    /** 获取当前登录用户 ID */
    private fun getCurrentUserID(): String = AccountManager.getCurrentServerUserId()
    /**
     * Read fresh on every access, so it always reflects the currently logged-in account rather
     * than the one at first use.
     */
    internal val currentUserID: String get() = getCurrentUserID()
    
    /** 已连接的用户 ID 集合（用于邀请检测） */
    fun getConnectedUserIDs(): Set<String> = _connectedParticipants.value.map { it.userID }.toSet()

    /**
     * Runs once, when the object is first used. Each event type gets its own collector on the
     * supervisor scope, so a failing handler does not stop the others. Answer and reject events
     * have no room filter here; the handlers' state checks gate them instead.
     */
    init {
        scope.launch {
            AppEventBus.events.filterIsInstance<AppEvent.RtcCallAnswered>().collect { event ->
                onAnswered(event.senderID)
            }
        }
        scope.launch {
            AppEventBus.events.filterIsInstance<AppEvent.RtcCallRejected>().collect { event ->
                onRejected(event.senderID)
            }
        }
        // Only hangups for the current room reach onHungUp. While roomID is still empty, only
        // events that also carry an empty roomID get through.
        scope.launch {
            AppEventBus.events.filterIsInstance<AppEvent.RtcCallHungUp>()
                .filter { it.roomID == _roomID.value }
                .collect { event ->
                    onHungUp(event.senderID)
                }
        }
        // The room and device checks for multi-device answers happen inside onAnsweredElsewhere,
        // not in this filter.
        scope.launch {
            AppEventBus.events.filterIsInstance<AppEvent.RtcCallAnsweredElsewhere>().collect { event ->
                onAnsweredElsewhere(event.roomID, event.answeredPlatform, event.answeredDeviceID)
            }
        }
        scope.launch {
            AppEventBus.events.filterIsInstance<AppEvent.RtcCallEndedByServer>().collect { event ->
                onCallEndedByServer(event.roomID, event.endedBy)
            }
        }
    }

    // ── 公开 API ────────────────────────────────────────────────────────────────

    /**
     * 发起群聊通话
     *
     * 权限请求与房间创建在后台协程中执行，用户拒绝权限时结束通话。
     */
    fun startGroupCall(
        groupID: String,
        groupName: String,
        groupFaceURL: String,
        invitees: List<GroupCallParticipant>,
        callType: CallType
    ) {
        // Any state other than IDLE refuses a new call, including ENDED before reset has run.
        if (_state.value != RtcCallState.IDLE) {
            if (AppConfig.App.debug) {
                println("🟡 [GroupCallMgr] 已有通话进行中，忽略重复呼叫")
            }
            return
        }
        _callType.value = callType
        _groupID.value = groupID
        _groupName.value = groupName
        _groupFaceURL.value = groupFaceURL
        _invitees.value = invitees
        // CALLING is set synchronously, before permissions or the server request. During that
        // window, a second startGroupCall or an incoming invite sees a busy state and is refused.
        _state.value = RtcCallState.CALLING
        // Invitees are cached so their names and faces can still be found after they leave the
        // pending list.
        for (item in invitees) {
            groupMemberCache[item.userID] = item
        }
        // Runs in the background. Members it loads later replace placeholder entries through
        // refreshParticipantNames.
        loadGroupMemberCache(groupID)
        val selfParticipant = findParticipantInfo(getCurrentUserID())
        // The caller counts as connected from the start. removeParticipant ends the call only when
        // the connected and pending lists are both empty.
        _connectedParticipants.value = listOf(selfParticipant)
        if (AppConfig.App.debug) {
            println("🟢 [GroupCallMgr] 开始群聊呼叫 groupID=$groupID invitees=${invitees.size} callType=${callType.value}")
        }
        scope.launch {
            // May suspend on a system permission prompt. If the user denies it, the call ends
            // before any room exists, so sendSignal would have no roomID and no signal is sent.
            if (!requestCallPermissions(callType)) {
                endCall("权限被拒绝")
                return@launch
            }
            // A hangup or endCall during the permission prompt moves the state off CALLING, so the
            // server request is skipped.
            if (_state.value != RtcCallState.CALLING) return@launch
            val result = RtcApi.startGroupCall(groupID, invitees.map { it.userID }, callType.value)
            if (result == null) {
                endCall("发起通话失败")
                return@launch
            }
            // The call ended while the server was creating the room. Nothing stored the new roomID
            // locally, so the returned ID is hung up directly.
            if (_state.value != RtcCallState.CALLING) {
                RtcApi.hangupCall(result.roomID, currentUserID)
                return@launch
            }
            // Must be set before sendInviteSignalToAll and any later sendSignal, because both
            // return early on an empty roomID.
            _roomID.value = result.roomID
            connectToLiveKit(result.wsURL, result.token)
            sendInviteSignalToAll()
            startInviteeTimeouts()
            // Whole-call timer. If nobody answers within 60 seconds, the group receives a hangup
            // signal and the call ends with the no-answer reason. onAnswered cancels it on the
            // first answer.
            callTimeoutJob?.cancel()
            callTimeoutJob = scope.launch {
                delay(INVITE_TIMEOUT_MS)
                if (_state.value == RtcCallState.CALLING) {
                    sendSignal(1104)
                    endCall("无人接听")
                }
            }
        }
    }

    /**
     * 收到群聊邀请信令
     *
     * 仅在 IDLE 时接收，否则忽略（防重复激活）
     */
    fun onGroupInviteReceived(
        roomID: String,
        inviterID: String,
        callType: CallType,
        inviterName: String,
        inviterFaceURL: String,
        groupID: String,
        groupName: String,
        groupFaceURL: String = "",
        inviteTimestamp: Long = 0
    ): Boolean {
        if (AppConfig.App.debug) {
            println("🟢 [GroupCallMgr] 🔍 [RTC群聊调试] onGroupInviteReceived 入口: roomID=$roomID inviterID=$inviterID callType=$callType inviterName='${inviterName}' inviterFaceURL='${inviterFaceURL.take(80)}' groupID=$groupID groupName='${groupName}' groupFaceURL='${groupFaceURL.take(80)}' inviteTimestamp=$inviteTimestamp")
        }
        // Drops invites that are too old. For example, a timestamp of 1_000_000 with the local
        // clock at 1_070_000 gives an offset of 70_000, which exceeds 60_000, so it returns false.
        // A timestamp of zero or less skips the check.
        if (inviteTimestamp > 0) {
            val offsetMs = currentTimeMillis() - inviteTimestamp
            if (offsetMs > INVITE_TIMEOUT_MS) {
                if (AppConfig.App.debug) {
                    println("🟡 [GroupCallMgr] 群聊邀请已超时 ${offsetMs}ms > ${INVITE_TIMEOUT_MS}ms，忽略")
                }
                return false
            }
        }
        // The age check comes before the busy check. A false return in either case tells the
        // caller the invite was not taken.
        if (_state.value != RtcCallState.IDLE) {
            if (AppConfig.App.debug) {
                println("🟡 [GroupCallMgr] 已有通话进行中，忽略新群聊呼叫")
            }
            return false
        }
        _roomID.value = roomID
        _inviterID.value = inviterID
        _callType.value = callType
        _groupID.value = groupID
        _groupName.value = groupName
        _groupFaceURL.value = groupFaceURL
        _inviteTimestampMs.value = inviteTimestamp
        _inviterInfo.value = GroupCallParticipant(userID = inviterID, nickname = inviterName, faceURL = inviterFaceURL)
        // Every call field is written before RINGING is published, so observers that react to
        // RINGING read this invite's data.
        _state.value = RtcCallState.RINGING
        loadGroupMemberCache(groupID)
        // The DB lookup runs when the name is missing, when the name equals the group ID, or when
        // the face URL is missing. A name of "g1" with groupID "g1" and a non-empty face still
        // triggers it.
        val needsFallback = groupName.isEmpty() || groupName == groupID || groupFaceURL.isEmpty()
        if (needsFallback) {
            if (AppConfig.App.debug) {
                println("🟢 [GroupCallMgr] 🔍 [RTC群聊调试] 触发 DB 回退查询 groupID=$groupID groupName='${groupName}' groupFaceURL='${groupFaceURL.take(80)}' (nameEmpty=${groupName.isEmpty()} nameIsID=${groupName == groupID} faceEmpty=${groupFaceURL.isEmpty()})")
            }
            // Launched without waiting, so this function returns before the name and face may be
            // filled in.
            scope.launch {
                resolveGroupInfoFromLocalDB(groupID)
            }
        } else {
            if (AppConfig.App.debug) {
                println("🟢 [GroupCallMgr] 🔍 [RTC群聊调试] 信令已含群名/头像，跳过DB回退 groupName='${groupName}' groupFaceURL='${groupFaceURL.take(80)}'")
            }
        }
        // Cancels any ring timer left over from an earlier call before starting a new one.
        ringTimeoutJob?.cancel()
        // Counts the remaining ring time from the invite's own timestamp. An invite sent 20_000 ms
        // ago rings for 40_000 ms more. A timestamp 5_000 ms ahead of the local clock gives 65_000
        // ms.
        val remainMs = if (inviteTimestamp > 0) {
            (INVITE_TIMEOUT_MS - (currentTimeMillis() - inviteTimestamp)).coerceAtLeast(0)
        } else INVITE_TIMEOUT_MS
        ringTimeoutJob = scope.launch {
            delay(remainMs)
            // accept and reject cancel this job. The state check also covers a call that ended
            // some other way before the delay ran out.
            if (_state.value == RtcCallState.RINGING) {
                if (AppConfig.App.debug) {
                    println("🟡 [GroupCallMgr] 群聊响铃超时")
                }
                // A ring timeout sends the hangup signal (1104), not the reject signal, to the
                // group.
                sendSignal(1104)
                endCall("响铃超时")
            }
        }
        if (AppConfig.App.debug) {
            println("🟢 [GroupCallMgr] 收到群聊呼叫 roomID=$roomID inviter=$inviterID group=$groupName callType=${callType.value} ts=$inviteTimestamp")
        }
        return true
    }

    /** 接听群聊通话 */
    fun accept() {
        // Only a ringing call can be accepted; repeated taps after the first do nothing.
        if (_state.value != RtcCallState.RINGING) return
        ringTimeoutJob?.cancel()
        // CONNECTING is set at once, before permissions and the server request. The ring timer is
        // already canceled, and a second accept or reject finds the wrong state.
        _state.value = RtcCallState.CONNECTING
        if (AppConfig.App.debug) {
            println("🟢 [GroupCallMgr] 接听群聊通话 roomID=${_roomID.value}")
        }
        scope.launch {
            if (!requestCallPermissions(_callType.value)) {
                // The user accepted but then denied a permission, so the group receives a reject
                // signal (1103).
                sendSignal(1103)
                endCall("权限被拒绝")
                return@launch
            }
            val result = RtcApi.acceptCall(_roomID.value)
            if (result == null) {
                // A failed server accept ends the call locally without sending any signal.
                endCall("连接失败")
                return@launch
            }
            // The accept signal (1102) goes out before LiveKit connects. The caller's onAnswered
            // uses it to move this user from pending to connected.
            sendSignal(1102)
            connectToLiveKit(result.wsURL, result.token)
        }
    }

    /** 拒绝群聊通话 */
    fun reject() {
        // Reject works only while ringing; in other states, hangup handles leaving.
        if (_state.value != RtcCallState.RINGING) return
        ringTimeoutJob?.cancel()
        if (AppConfig.App.debug) {
            println("🟢 [GroupCallMgr] 拒绝群聊通话 roomID=${_roomID.value}")
        }
        // The server notice, the group signal and local teardown all start together. endCall
        // leaves roomID and groupID in place, so sendSignal still has both.
        scope.launch { RtcApi.rejectCall(_roomID.value, currentUserID) }
        sendSignal(1103)
        endCall("已拒绝")
    }

    /**
     * 挂断当前通话
     *
     * 1. 发送挂断/拒绝信令（在 endCall 断开 LiveKit 之前）
     * 2. LiveKit disconnect
     * 3. 状态切换
     */
    fun hangup() {
        val current = _state.value
        // Nothing to hang up while idle or already ended.
        if (current == RtcCallState.IDLE || current == RtcCallState.ENDED) return
        if (AppConfig.App.debug) {
            println("🟢 [GroupCallMgr] 挂断群聊通话 roomID=${_roomID.value}")
        }
        scope.launch {
            // The server hangup is sent for every active state, including RINGING, which also gets
            // a reject signal below.
            RtcApi.hangupCall(_roomID.value, currentUserID)
        }
        // The signal depends on the state: a caller cancelling and anyone in a connecting or
        // connected call send hangup (1104); a ringing callee sends reject (1103).
        when (current) {
            RtcCallState.CALLING -> {
                sendSignal(1104)
                endCall("已取消")
            }
            RtcCallState.RINGING -> {
                sendSignal(1103)
                endCall("已拒绝")
            }
            RtcCallState.CONNECTED, RtcCallState.CONNECTING -> {
                sendSignal(1104)
                endCall("通话结束")
            }
            else -> {}
        }
    }

    // ── 邀请新成员 ─────────────────────────────────────────────────────────────

    fun inviteToCall(newInvitees: List<GroupCallParticipant>) {
        if (newInvitees.isEmpty()) return
        val current = _state.value
        // Members can be added only by the caller while waiting, or by anyone once the call is
        // connected.
        if (current != RtcCallState.CALLING && current != RtcCallState.CONNECTED) {
            if (AppConfig.App.debug) {
                println("🟡 [GroupCallMgr] 当前状态 $current 不支持添加成员")
            }
            return
        }
        val roomID = _roomID.value
        if (roomID.isEmpty()) {
            if (AppConfig.App.debug) {
                println("🟡 [GroupCallMgr] roomID 为空，无法邀请成员")
            }
            return
        }
        val connectedIDs = getConnectedUserIDs()
        // Only members already connected are dropped. The rest are cached, appended to the pending
        // list, sent their own invite and given a timer.
        val membersToInvite = newInvitees.filter { !connectedIDs.contains(it.userID) }
        if (membersToInvite.isEmpty()) {
            if (AppConfig.App.debug) {
                println("🟢 [GroupCallMgr] 所有选中成员已在通话中")
            }
            return
        }
        if (AppConfig.App.debug) {
            println("🟢 [GroupCallMgr] 添加成员到通话: ${membersToInvite.map { it.userID }} (${membersToInvite.size}人)")
        }
        for (item in membersToInvite) {
            groupMemberCache[item.userID] = item
        }
        _invitees.value = _invitees.value + membersToInvite
        val currentUserID = getCurrentUserID()
        val callTypeValue = _callType.value.value
        val gid = _groupID.value
        // One timestamp for the whole batch, so every receiver applies the same age check in
        // onGroupInviteReceived.
        val timestamp = currentTimeMillis()
        for (item in membersToInvite) {
            val content = RtcSignalContent(
                roomID = roomID,
                callType = callTypeValue,
                inviterID = currentUserID,
                action = "invite",
                groupID = gid,
                inviteTimestamp = timestamp,
                platform = getPlatform().getDeviceHeader()
            )
            val desc = "邀请你进行群${if (callTypeValue == "voice") "语音" else "视频"}通话"
            // Sent directly to each member, with recvID set and groupID empty. These invites carry
            // no group name or face, so receivers usually take the database fallback path.
            sendSignalMessage(content, desc, item.userID, "")
        }
        for (item in membersToInvite) {
            // startSingleInviteeTimeout skips users who already have a timer running. A member who
            // is still pending and gets invited again keeps their original deadline.
            startSingleInviteeTimeout(item.userID)
        }
        if (current == RtcCallState.CONNECTED) {
            if (AppConfig.App.debug) {
                println("🟢 [GroupCallMgr] 已在通话中，通知群聊有新成员加入")
            }
        }
    }

    // ── 查询通话状态 ────────────────────────────────────────────────────────────

    /** 检查指定群是否有进行中的通话 */
    fun isCallActive(groupID: String): Boolean {
        // RINGING does not count as active here, so an incoming call that is only ringing on this
        // device is reported as inactive for its group.
        if (groupID.isEmpty() || _groupID.value != groupID) return false
        val s = _state.value
        return s == RtcCallState.CALLING || s == RtcCallState.CONNECTING || s == RtcCallState.CONNECTED
    }

    // ── 群通话信息 ─────────────────────────────────────────────────────────────

    /** 获取群通话信息（如果有） */
    fun getCallInfo(): CallInfo? {
        // participantCount is the size of the pending list only; connected participants are not
        // included.
        if (_state.value != RtcCallState.CALLING && _state.value != RtcCallState.CONNECTING && _state.value != RtcCallState.CONNECTED) return null
        return CallInfo(
            groupID = _groupID.value,
            roomID = _roomID.value,
            callType = _callType.value,
            participantCount = _invitees.value.size
        )
    }

    /** 群通话信息 */
    data class CallInfo(
        val groupID: String,
        val roomID: String,
        val callType: CallType,
        val participantCount: Int
    )

    // ── 参与者操作 ──────────────────────────────────────────────────────────────

    /** 加入已有群通话（通知服务端并连接 LiveKit） */
    fun joinCall(onReady: () -> Unit = {}) {
        val current = _state.value
        // Requires a state that is already CONNECTING or CONNECTED, unlike joinCallAsFreeUser,
        // which requires IDLE and sets the state itself.
        if (current != RtcCallState.CONNECTED && current != RtcCallState.CONNECTING) {
            if (AppConfig.App.debug) {
                println("🟡 [GroupCallMgr] 无法加入通话: 当前状态=$current")
            }
            return
        }
        if (AppConfig.App.debug) {
            println("🟢 [GroupCallMgr] 加入群聊通话 roomID=${_roomID.value}")
        }
        scope.launch {
            if (!requestCallPermissions(_callType.value)) {
                endCall("权限被拒绝")
                return@launch
            }
            val result = RtcApi.joinCall(_roomID.value)
            if (result == null) {
                endCall("连接失败")
                return@launch
            }
            connectToLiveKit(result.wsURL, result.token)
            // Runs on the scope's coroutine right after bridge.connect is called. It is skipped
            // when permissions or the server join fail.
            onReady()
        }
    }

    /**
     * 非成员加入群通话（通过 RoomID + CallType）
     */
    fun joinCallAsFreeUser(
        roomID: String,
        callType: CallType,
        groupID: String,
        groupName: String = "",
        onReady: () -> Unit = {}
    ) {
        if (_state.value != RtcCallState.IDLE) {
            if (AppConfig.App.debug) {
                println("🟡 [GroupCallMgr] 无法自由加入通话: 当前状态=${_state.value}")
            }
            return
        }
        if (roomID.isEmpty()) {
            if (AppConfig.App.debug) {
                println("🟡 [GroupCallMgr] joinCallAsFreeUser 参数不合法: roomID 为空")
            }
            return
        }

        if (AppConfig.App.debug) {
            println("🟢 [GroupCallMgr] 自由加入群通话 roomID=$roomID callType=${callType.value} groupID=$groupID")
        }
        _roomID.value = roomID
        _callType.value = callType
        _groupID.value = groupID
        // An empty groupName leaves the existing value unchanged, and after reset that value is
        // empty.
        if (groupName.isNotEmpty()) _groupName.value = groupName
        // CONNECTING is set before permissions, so the LiveKit connect callback can later move the
        // state to CONNECTED.
        _state.value = RtcCallState.CONNECTING

        scope.launch {
            if (!requestCallPermissions(callType)) {
                endCall("权限被拒绝")
                return@launch
            }
            val result = RtcApi.joinCallAsFreeUser(roomID, callType.value)
            if (result == null) {
                endCall("连接失败")
                return@launch
            }
            connectToLiveKit(result.wsURL, result.token)
            onReady()
        }
    }

    // ── 内部方法（信令事件处理） ──────────────────────────────────────────────────

    /** 成员接听（1102） */
    internal fun onAnswered(senderID: String = "") {
        // An answer without a sender cannot be matched to anyone, so it is ignored.
        if (senderID.isEmpty()) return
        val current = _state.value
        if (current != RtcCallState.CALLING && current != RtcCallState.CONNECTED) return
        // The LiveKit join listener or the room sync may already have added this user before the
        // answer signal arrives.
        val alreadyConnected = _connectedParticipants.value.any { it.userID == senderID }
        if (alreadyConnected) {
            if (AppConfig.App.debug) {
                println("🟢 [GroupCallMgr] 成员 $senderID 已在通话中，跳过重复接听")
            }
            return
        }
        val participant = findParticipantInfo(senderID)
        _connectedParticipants.value = _connectedParticipants.value + participant
        _invitees.value = _invitees.value.filter { it.userID != senderID }
        cancelInviteeTimeout(senderID)
        // Any answer cancels the whole-call timer. The other members' own timers keep running.
        callTimeoutJob?.cancel()
        // The first answer moves the caller to CONNECTED and starts the duration clock. Later
        // answers only update the two lists.
        if (_state.value == RtcCallState.CALLING) {
            _startTimeMs.value = currentTimeMillis()
            _state.value = RtcCallState.CONNECTED
        }
        if (AppConfig.App.debug) {
            println("🟢 [GroupCallMgr] 群成员 $senderID 已接听, 在线: ${_connectedParticipants.value.size}, 待接通: ${_invitees.value.size}")
        }
    }

    /** 成员拒绝（1103） */
    internal fun onRejected(senderID: String = "") {
        // Rejections only change anything while CALLING or CONNECTED, removing the member from the
        // pending list.
        if (_state.value != RtcCallState.CALLING && _state.value != RtcCallState.CONNECTED) return
        if (AppConfig.App.debug) {
            println("🟢 [GroupCallMgr] 群成员 $senderID 已拒绝")
        }
        // There is no empty-sender check here; an empty ID matches nothing, so the lists stay
        // unchanged.
        cancelInviteeTimeout(senderID)
        _invitees.value = _invitees.value.filter { it.userID != senderID }
    }

    /**
     * 移除参与者（1104 挂断 / LiveKit 断开）
     */
    private fun removeParticipant(senderID: String, source: String) {
        if (senderID.isEmpty()) return
        val current = _state.value
        // Late hangups after the call has ended or been reset are ignored.
        if (current == RtcCallState.IDLE || current == RtcCallState.ENDED) return
        // While ringing or still connecting, the callee's lists are empty: only the inviter's hangup
        // ends the local call.
        if ((current == RtcCallState.RINGING || current == RtcCallState.CONNECTING) && senderID != _inviterID.value) return
        if (AppConfig.App.debug) {
            println("🟢 [GroupCallMgr] [$source] 移除参与者: $senderID, 在线前=${_connectedParticipants.value.size}, 待接通前=${_invitees.value.size}")
        }
        // A member who hangs up while still pending loses their timer as well as their list entry.
        cancelInviteeTimeout(senderID)
        _invitees.value = _invitees.value.filter { it.userID != senderID }
        _connectedParticipants.value = _connectedParticipants.value.filter { it.userID != senderID }
        if (AppConfig.App.debug) {
            println("🟢 [GroupCallMgr] [$source] 移除后: 在线=${_connectedParticipants.value.size}, 待接通=${_invitees.value.size}")
        }
        // The call ends only when nobody is connected or pending. For example, with connected [A]
        // and pending [], a hangup from A empties both lists and endCall runs.
        if (_connectedParticipants.value.isEmpty() && _invitees.value.isEmpty()) {
            if (AppConfig.App.debug) {
                println("🟢 [GroupCallMgr] [$source] 所有成员已离开，结束通话")
            }
            endCall("通话已结束")
        }
    }

    /** 挂断（1104） → 统一走 removeParticipant */
    internal fun onHungUp(senderID: String = "") {
        // Signal hangups and LiveKit departures both go through removeParticipant, so they follow
        // the same state and inviter rules.
        removeParticipant(senderID, "信令")
    }

    /**
     * 根据用户 ID 查找参与者信息
     *
     * 查找优先级：
     * 1. _invitees
     * 2. _inviterInfo（邀请者，来自 invite 信令）
     * 3. 当前用户（从 MineApi.getCachedLocalUser()）
     * 4. groupMemberCache（群成员缓存）
     * 5. 本地 DB 好友缓存（ChatDatabaseManager）
     * 6. 兜底：nickname = userID
     */
    private fun findParticipantInfo(userID: String): GroupCallParticipant {
        // Entries from the pending list or the cache are returned as-is, so a pending member's own
        // entry becomes their connected entry.
        _invitees.value.find { it.userID == userID }?.let { return it }
        if (userID == _inviterID.value) _inviterInfo.value?.let { return it }
        // If no local user is cached, the current user gets an empty nickname.
        // refreshParticipantNames treats that as replaceable only when the face URL is also empty.
        if (userID == getCurrentUserID()) {
            val localUser = MineApi.getCachedLocalUser()
            return GroupCallParticipant(
                userID = userID,
                nickname = localUser?.nickname ?: "",
                faceURL = localUser?.portrait ?: ""
            )
        }
        groupMemberCache[userID]?.let { return it }
        return lookupFromFriendDb(userID)
    }

    /** 从本地 DB 好友缓存查询用户信息 */
    private fun lookupFromFriendDb(userID: String): GroupCallParticipant {
        try {
            val currentUserId = getCurrentUserID()
            // Loads the whole friend list and searches it in order, so each lookup costs one full
            // friends query.
            val friends = ChatDatabaseManager.getInstance().getAllFriends(currentUserId)
            val friend = friends.find { it.userId == userID }
            if (friend != null) {
                // Uses the remark first, then the nickname, then the userID. For example, remark
                // "" with nickname "Li" gives "Li"; if both are blank, the result is the userID.
                val displayName = friend.remark.ifBlank { friend.nickname }
                return GroupCallParticipant(
                    userID = userID,
                    nickname = displayName.ifBlank { userID },
                    faceURL = friend.portrait
                )
            }
        } catch (_: Exception) {}
        // A database error is swallowed and ends here too. This placeholder has nickname equal to
        // userID, which lets refreshParticipantNames replace it later.
        return GroupCallParticipant(userID = userID, nickname = userID, faceURL = "")
    }

    /** 异步加载群成员到 groupMemberCache，完成后刷新参与者信息 */
    private fun loadGroupMemberCache(groupID: String) {
        if (groupID.isEmpty()) return
        scope.launch {
            try {
                val members = ChatDatabaseManager.getInstance()
                    .getGroupMembers(groupID.removePrefix("sg_"), getCurrentUserID())
                for (member in members) {
                    groupMemberCache[member.userId] = GroupCallParticipant(
                        userID = member.userId,
                        nickname = member.nickname,
                        faceURL = member.portrait
                    )
                }
                // Only runs after a successful load. If the query throws, the cache keeps just the
                // invitees and no refresh happens.
                refreshParticipantNames()
            } catch (_: Exception) {}
        }
    }

    /**
     * 加载完成后刷新已连接参与者的头像和名称
     * （解决参与者加入时群成员缓存还未加载完成的时序问题）
     */
    internal fun refreshParticipantNames() {
        var hasUpdate = false
        val updated = _connectedParticipants.value.map { p ->
            val cached = groupMemberCache[p.userID]
            // An entry is replaced wholesale when its name is still the userID placeholder or its
            // face is empty. For example, {u1, "u1", ""} with cache {u1, "Wang", "x"} becomes the
            // cached entry. An entry with a real name and a face is kept even if the cache
            // differs.
            if (cached != null && (p.nickname == p.userID || p.faceURL.isEmpty())) {
                hasUpdate = true
                cached
            } else p
        }
        // Publishes a new list only when something changed, so collectors are not woken for a copy
        // that matches. Pending invitees are never refreshed here.
        if (hasUpdate) {
            _connectedParticipants.value = updated
            if (AppConfig.App.debug) {
                println("🟢 [GroupCallMgr] 参与者信息已刷新, 在线: ${updated.size}")
            }
        }
    }

    /**
     * 从本地 SQLite DB 回填群头像和名称
     *
     * 当信令中群名为空、群名等于 groupID 或未携带 groupFaceURL 时触发。
     * 首先通过 normalizedID（去掉 sg_ 前缀的纯 ID）查 openimGroupId 字段，
     * 若未命中再用 normalizedID 查 groupId 字段，按优先级回填。
     */
    internal suspend fun resolveGroupInfoFromLocalDB(groupID: String) {
        if (groupID.isEmpty()) return
        try {
            val normalizedID = groupID.removePrefix("sg_")
            val userId = AccountManager.getCurrentServerUserId()
            if (AppConfig.App.debug) {
                println("🟢 [GroupCallMgr] 🔍 [RTC群聊调试] resolveGroupInfoFromLocalDB: groupID=$groupID normalizedID=$normalizedID userId=$userId")
            }
            // Without a logged-in user there is no key to scope the group query, so the fallback
            // stops here.
            if (userId.isEmpty()) {
                if (AppConfig.App.debug) {
                    println("🟡 [GroupCallMgr] 🔍 [RTC群聊调试] DB回退失败: userId为空")
                }
                return
            }
            // Tries the OpenIM group ID column first and the plain group ID column second, both
            // with the prefix-stripped ID.
            val group = ChatDatabaseManager.getInstance().getGroupByOpenIMId(normalizedID, userId)
                ?: ChatDatabaseManager.getInstance().getGroupById(normalizedID, userId).also {
                    if (AppConfig.App.debug) {
                        println("🟢 [GroupCallMgr] 🔍 [RTC群聊调试] openIMId未查到，尝试 groupId 查询: found=${it != null}")
                    }
                }
            if (group != null) {
                if (AppConfig.App.debug) {
                    println("🟢 [GroupCallMgr] 🔍 [RTC群聊调试] DB查到群: groupName='${group.groupName}' portrait='${group.portrait.take(80)}' groupId=${group.groupId} openimGroupId=${group.openimGroupId}")
                }
                // Only a non-empty database value overwrites the current name, so an empty
                // database field never clears a name that came from the signal.
                if (group.groupName.isNotEmpty() && _groupName.value != group.groupName) {
                    _groupName.value = group.groupName
                    if (AppConfig.App.debug) {
                        println("🟢 [GroupCallMgr] 从本地 DB 回填群名称: ${group.groupName}")
                    }
                }
                // The face URL follows the same rule as the name: only a non-empty database value
                // overwrites it.
                if (group.portrait.isNotEmpty() && _groupFaceURL.value != group.portrait) {
                    _groupFaceURL.value = group.portrait
                    if (AppConfig.App.debug) {
                        println("🟢 [GroupCallMgr] 从本地 DB 回填群头像: ${group.portrait.take(80)}")
                    }
                }
            } else {
                if (AppConfig.App.debug) {
                    println("🟡 [GroupCallMgr] 🔍 [RTC群聊调试] 本地 DB 未找到群信息: groupID=$groupID normalizedID=$normalizedID (两种 key 均未命中)")
                }
            }
        } catch (e: Exception) {
            if (AppConfig.App.debug) {
                println("🟡 [GroupCallMgr] 🔍 [RTC群聊调试] 从本地 DB 查询群信息失败: ${e.message}")
            }
        }
    }

    /** 连接 LiveKit 并注册透传的参与者监听器回调 */
    internal fun connectToLiveKit(wsURL: String, token: String) {
        if (AppConfig.App.debug) {
            println("🟢 [GroupCallMgr] 连接 LiveKit: $wsURL")
        }
        // The join callback skips users already connected, appends the new user and removes them
        // from pending. Their invite timer is not canceled, but when it fires it finds them gone
        // from the pending list and does nothing.
        bridge.setParticipantListener(
            { userID ->
                val alreadyConnected = _connectedParticipants.value.any { it.userID == userID }
                if (alreadyConnected) {
                    return@setParticipantListener
                }
                val participant = findParticipantInfo(userID)
                _connectedParticipants.value = _connectedParticipants.value + participant
                _invitees.value = _invitees.value.filter { it.userID != userID }
                if (AppConfig.App.debug) {
                    println("🟢 [GroupCallMgr] LiveKit 参与者加入: $userID, 在线: ${_connectedParticipants.value.size}")
                }
            },
            { userID ->
                removeParticipant(userID, "LiveKit")
            }
        )
        // Read once here and passed to connect, so the connection uses the call type that was
        // current when connecting began.
        val callTypeValue = _callType.value.value
        bridge.connect(
            wsURL,
            token,
            {
                if (AppConfig.App.debug) {
                    println("🟢 [GroupCallMgr] LiveKit 连接成功")
                }
                // Every successful connect unmutes the microphone and turns on the speaker; only
                // video calls also turn on the camera.
                bridge.setMicrophoneMuted(false)
                bridge.setSpeakerEnabled(true)
                if (_callType.value == CallType.VIDEO) {
                    bridge.setCameraEnabled(true)
                }
                // Moves callees and joiners from CONNECTING to CONNECTED. A caller still in
                // CALLING stays there until the first answer signal.
                if (_state.value == RtcCallState.CONNECTING) {
                    _startTimeMs.value = currentTimeMillis()
                    _state.value = RtcCallState.CONNECTED
                }
                val selfUserID = getCurrentUserID()
                val count = _connectedParticipants.value
                // The caller already has itself in the list; a callee or joiner is added here.
                if (count.none { it.userID == selfUserID }) {
                    val selfParticipant = findParticipantInfo(selfUserID)
                    _connectedParticipants.value = _connectedParticipants.value + selfParticipant
                    if (AppConfig.App.debug) {
                        println("🟢 [GroupCallMgr] 自己加入已连接列表, 在线: ${_connectedParticipants.value.size}")
                    }
                }
                // Covers remote users who were already in the room, whose join the listener may
                // not have reported.
                syncRemoteParticipantsFromLiveKit()
                // The posted count is connected plus pending. For example, 3 connected and 2
                // pending give 5.
                AppEventBus.post(
                    AppEvent.RtcGroupCallActiveStateChanged(
                        _groupID.value,
                        _roomID.value,
                        _callType.value.value,
                        true,
                        _connectedParticipants.value.size + _invitees.value.size
                    )
                )
            },
            { reason ->
                if (AppConfig.App.debug) {
                    println("🟢 [GroupCallMgr] LiveKit 断开: $reason")
                }
                // Only a connected call ends on disconnect. A disconnect while CALLING or
                // CONNECTING leaves the state as it is.
                if (_state.value == RtcCallState.CONNECTED) {
                    endCall("通话结束")
                }
            },
            { message ->
                AppLogger.e("GroupCallMgr", "LiveKit 错误: $message")
                // Errors end the call in any active state. endCall ignores repeat calls once the
                // state is ENDED.
                endCall("连接失败")
            },
            callTypeValue
        )
    }

    /**
     * 从 LiveKit 房间同步已连接的远程参与者到 _connectedParticipants
     *
     * 作为 LiveKit 参与者加入事件遗漏时的兜底同步，
     * 确保所有在房间内的远程参与者都被添加到参与者列表。
     */
    private fun syncRemoteParticipantsFromLiveKit() {
        val remoteIds = bridge.getRemoteParticipantIds()
        for (remoteUserId in remoteIds) {
            val alreadyExists = _connectedParticipants.value.any { it.userID == remoteUserId }
            if (alreadyExists) continue
            val participant = findParticipantInfo(remoteUserId)
            _connectedParticipants.value = _connectedParticipants.value + participant
            // A user found in the room is no longer pending, the same as in the join listener.
            _invitees.value = _invitees.value.filter { it.userID != remoteUserId }
            if (AppConfig.App.debug) {
                println("🟢 [GroupCallMgr] 同步 LiveKit 远程参与者: $remoteUserId (${participant.nickname})")
            }
        }
        if (remoteIds.isNotEmpty()) {
            if (AppConfig.App.debug) {
                println("🟢 [GroupCallMgr] LiveKit 参与者同步完成, 在线: ${_connectedParticipants.value.size}")
            }
        }
    }

    /** 请求通话所需权限（麦克风，视频通话另需相机） */
    internal suspend fun requestCallPermissions(callType: CallType): Boolean {
        // The camera is requested only after the microphone is granted, and only for video, so a
        // denied microphone never triggers the camera prompt.
        val micGranted = PermissionManager.request(
            PermissionType.MICROPHONE,
            "需要使用麦克风进行${if (callType == CallType.VIDEO) "视频" else "语音"}通话"
        )
        if (!micGranted) {
            if (AppConfig.App.debug) {
                println("🟡 [GroupCallMgr] 用户拒绝麦克风权限")
            }
            return false
        }
        if (callType == CallType.VIDEO) {
            val camGranted = PermissionManager.request(
                PermissionType.CAMERA,
                "需要使用相机进行视频通话"
            )
            if (!camGranted) {
                if (AppConfig.App.debug) {
                    println("🟡 [GroupCallMgr] 用户拒绝相机权限")
                }
                return false
            }
        }
        return true
    }

    /** 发送接听/拒绝/挂断信令（1102/1103/1104，组装 RtcSignalContent 并通过 OpenIM 发送，挂断时含通话时长） */
    internal fun sendSignal(contentType: Int) {
        val roomID = _roomID.value
        val callType = _callType.value
        // On the caller side, inviterID is empty and the current user is reported as the inviter.
        val inviter = _inviterID.value.ifEmpty { getCurrentUserID() }
        val gid = _groupID.value
        // Both the room and the group are required. A caller who ends the call before the server
        // returns a room sends no signal at all.
        if (roomID.isEmpty() || gid.isEmpty()) {
            if (AppConfig.App.debug) {
                println("🟡 [GroupCallMgr] 发送信令失败: roomID=$roomID groupID=$gid")
            }
            return
        }
        var duration = 0L
        // Only hangups carry a duration, in whole seconds. For example, a start of 10_000 with now
        // at 75_500 gives 65_500 / 1000 = 65.
        if (contentType == 1104) {
            val startMs = _startTimeMs.value
            if (startMs > 0) {
                duration = (currentTimeMillis() - startMs) / 1000
            }
        }
        // Codes other than 1102, 1103 and 1104 produce an empty action and an empty description.
        val signalAction = when (contentType) {
            1102 -> "accept"
            1103 -> "reject"
            1104 -> "hangup"
            else -> ""
        }
        val content = RtcSignalContent(
            roomID = roomID,
            callType = callType.value,
            inviterID = inviter,
            action = signalAction,
            durationSec = duration,
            groupID = gid,
        )
        val desc = when (contentType) {
            1102 -> "已接听"
            1103 -> "已拒绝"
            1104 -> "已挂断"
            else -> ""
        }
        // Accept, reject and hangup signals go to the group conversation (recvID empty); invites
        // go to each member directly.
        sendSignalMessage(content, desc, "", gid)
    }

    /** 向所有被叫成员发送独立邀请信令 */
    internal fun sendInviteSignalToAll() {
        val roomID = _roomID.value
        val callType = _callType.value
        val inviter = getCurrentUserID()
        val gid = _groupID.value
        val gnm = _groupName.value
        val gfu = _groupFaceURL.value
        if (roomID.isEmpty()) {
            if (AppConfig.App.debug) {
                println("🟡 [GroupCallMgr] 发送邀请信令失败: roomID 为空")
            }
            return
        }
        // Only members still pending receive an invite; anyone who has already answered is
        // skipped.
        val currentInvitees = _invitees.value
        // An empty pending list sends nothing here.
        if (currentInvitees.isEmpty()) {
            if (AppConfig.App.debug) {
                println("🟢 [GroupCallMgr] 被叫方列表为空，跳过手动发送邀请信令（依赖 OpenIM 1101 通知）")
            }
            return
        }
        if (AppConfig.App.debug) {
            println("🟢 [GroupCallMgr] 发送邀请信令给 ${currentInvitees.size} 个群成员 groupName='${gnm}'")
        }
        val sendTimestamp = currentTimeMillis()
        for (item in currentInvitees) {
            val content = RtcSignalContent(
                roomID = roomID,
                callType = callType.value,
                inviterID = inviter,
                action = "invite",
                groupID = gid,
                groupName = gnm,
                groupFaceURL = gfu,
                inviteTimestamp = sendTimestamp,
                platform = getPlatform().getDeviceHeader(),
            )
            val desc = "邀请你进行群${if (callType.value == "voice") "语音" else "视频"}通话"
            sendSignalMessage(content, desc, item.userID, "")
        }
    }

    /**
     * 通用信令发送
     *
     * 将 RtcSignalContent JSON 编码后，通过 OpenIM 自定义消息发送。
     * 群聊信令: recvID="", groupID=gid
     */
    private fun sendSignalMessage(content: RtcSignalContent, description: String, recvID: String, groupID: String) {
        // The signal is carried as the custom message's data string, and description is the
        // readable text shown with it.
        val customData = json.encodeToString(RtcSignalContent.serializer(), content)
        if (AppConfig.App.debug) {
            println("🟢 [GroupCallMgr] 发送信令 action=${content.action} roomID=${content.roomID} recvID=$recvID")
        }
        val messageJson = OpenIMMessageManager.createCustomMessage(customData, "", description)
        // An empty result from createCustomMessage means nothing is sent, and no error is
        // reported.
        if (messageJson.isNotEmpty()) {
            // The send result is only logged. A failed signal is neither retried nor reflected in
            // call state.
            OpenIMMessageManager.sendMessage(
                messageJson,
                recvID,
                groupID,
                "",
                "",
                object : OpenIMMessageSendCallback {
                    override fun onSuccess(message: String?) {
                        if (AppConfig.App.debug) {
                            println("🟢 [GroupCallMgr] 信令发送成功 action=${content.action}")
                        }
                    }

                    override fun onError(code: Int, error: String) {
                        if (AppConfig.App.debug) {
                            println("🟡 [GroupCallMgr] 信令发送失败 action=${content.action} code=$code error=$error")
                        }
                    }
                },
            )
        }
    }

    /** 启动所有邀请成员的超时计时器 */
    internal fun startInviteeTimeouts() {
        // All existing timers are cleared first, so every pending member starts a fresh 60-second
        // deadline.
        cancelAllInviteeTimeouts()
        for (item in _invitees.value) {
            startSingleInviteeTimeout(item.userID)
        }
    }

    /** 启动单个被叫方的超时计时器 */
    private fun startSingleInviteeTimeout(userID: String) {
        // An existing timer is kept, so calling this again never extends a member's deadline.
        if (inviteeTimeoutJobs.containsKey(userID)) return
        inviteeTimeoutJobs[userID] = scope.launch {
            delay(INVITE_TIMEOUT_MS)
            // The entry is removed as soon as the delay ends, so a later invite for the same user
            // can start a new timer.
            inviteeTimeoutJobs.remove(userID)
            // An expired timer acts only while CALLING or CONNECTED and only if the member is still
            // pending. Otherwise it does nothing.
            val s = _state.value
            // Removing an expired member does not end the call, even if both lists become empty.
            if ((s == RtcCallState.CALLING || s == RtcCallState.CONNECTED) && _invitees.value.any { it.userID == userID }) {
                if (AppConfig.App.debug) {
                    println("🟡 [GroupCallMgr] 成员 $userID 邀请超时")
                }
                _invitees.value = _invitees.value.filter { it.userID != userID }
            }
        }
    }

    /** 取消单个被叫方的超时计时器 */
    private fun cancelInviteeTimeout(userID: String) {
        // Does nothing when the user has no timer.
        inviteeTimeoutJobs.remove(userID)?.cancel()
    }

    /** 取消所有邀请超时计时器 */
    private fun cancelAllInviteeTimeouts() {
        for (job in inviteeTimeoutJobs.values) { job.cancel() }
        inviteeTimeoutJobs.clear()
    }

    /** 结束通话（取消计时器、断开 LiveKit 并广播结束事件） */
    internal fun endCall(reason: String) {
        // Makes teardown idempotent. Re-entry from bridge callbacks, timers or signals after the
        // first end returns here.
        if (_state.value == RtcCallState.ENDED || _state.value == RtcCallState.IDLE) {
            if (AppConfig.App.debug) {
                println("🟡 [GroupCallMgr] endCall 忽略 (已结束/空闲): $reason, state=${_state.value}")
            }
            return
        }
        callTimeoutJob?.cancel()
        ringTimeoutJob?.cancel()
        // Stops all timers before the state changes, so none can fire into the ended call.
        cancelAllInviteeTimeouts()
        val gid = _groupID.value
        _endReason.value = reason
        // ENDED is set before bridge.disconnect, so any disconnect or error callback that follows
        // returns at the guard above.
        _state.value = RtcCallState.ENDED
        bridge.disconnect()
        if (AppConfig.App.debug) {
            println("🟢 [GroupCallMgr] 群聊通话结束: $reason")
        }
        val rid = _roomID.value
        // The end event is always posted with the room ID, which stays set until reset. The
        // inactive group state is posted only when a group ID is known.
        AppEventBus.post(AppEvent.RtcCallEnded(rid, reason))
        if (gid.isNotEmpty()) {
            AppEventBus.post(
                AppEvent.RtcGroupCallActiveStateChanged(
                    gid,
                    rid,
                    _callType.value.value,
                    false,
                    0
                )
            )
        }
    }

    /** 多设备同步（1701）— 其他设备接听后结束本端响铃 */
    internal fun onAnsweredElsewhere(roomID: String, answeredPlatform: String, answeredDeviceID: String) {
        // A notice about this device's own answer is ignored.
        val currentDeviceID = RtcApi.getDeviceID()
        if (answeredDeviceID.isNotEmpty() && answeredDeviceID == currentDeviceID) {
            if (AppConfig.App.debug) {
                println("🟢 [GroupCallMgr] 1701 通知为本人设备接听，忽略")
            }
            return
        }
        // Only a ringing call reacts. An empty roomID in the notice is treated as the current
        // room.
        if (_state.value == RtcCallState.RINGING) {
            if (roomID.isNotEmpty() && roomID != _roomID.value) return
            if (AppConfig.App.debug) {
                println("🟢 [GroupCallMgr] 1701 其他设备已接听 roomID=$roomID platform=$answeredPlatform")
            }
            val platformNames = mapOf("ios" to "iOS", "android" to "Android", "pc" to "PC")
            // The platform name is matched case-insensitively, so "IOS" becomes "iOS". Unknown
            // platform strings are shown unchanged.
            val platformName = platformNames[answeredPlatform.lowercase()] ?: answeredPlatform
            AppToast.show("通话已在${platformName}端接听")
            endCall("已在其他设备接听")
        }
    }

    /** 通话结束通知（1702） */
    internal fun onCallEndedByServer(roomID: String, endedBy: String) {
        // An empty roomID in the notice is treated as the current room; any other mismatch is
        // ignored.
        if (roomID.isNotEmpty() && roomID != _roomID.value) return
        val current = _state.value
        if (current == RtcCallState.IDLE || current == RtcCallState.ENDED) return
        if (AppConfig.App.debug) {
            println("🟢 [GroupCallMgr] 1702 服务端结束群聊通话 roomID=$roomID endedBy=$endedBy")
        }
        endCall("通话已结束")
    }

    /** 重置所有状态（清理渲染器 + 全部状态流） */
    /** 通话中切换前后摄像头。 */
    fun switchCamera() {
        // Forwarded directly to the bridge, with no check on call type or state.
        bridge.switchCamera()
    }

    /**
     * Clears renderers, timers, every state flow and the member cache. It does not disconnect
     * LiveKit or post end events; resetForAccountSwitch calls endCall first for that.
     */
    fun reset() {
        VideoRendererRegistry.release(bridge)
        callTimeoutJob?.cancel()
        ringTimeoutJob?.cancel()
        cancelAllInviteeTimeouts()
        _state.value = RtcCallState.IDLE
        _roomID.value = ""
        _callType.value = CallType.VOICE
        _groupID.value = ""
        _groupName.value = ""
        _groupFaceURL.value = ""
        _inviterInfo.value = null
        _invitees.value = emptyList()
        _connectedParticipants.value = emptyList()
        _inviterID.value = ""
        _startTimeMs.value = 0L
        _inviteTimestampMs.value = 0L
        _endReason.value = ""
        groupMemberCache.clear()
    }

    /** 账号切换前清理群聊 RTC 状态，防止旧账号通话上下文残留。 */
    fun resetForAccountSwitch() {
        if (_state.value != RtcCallState.IDLE) {
            // runCatching ensures reset below still runs even if endCall throws.
            runCatching { endCall("切换账号") }.onFailure { exception ->
                if (AppConfig.App.debug) {
                    println("🟡 [GroupCallMgr] 账号切换清理群聊通话异常: ${exception.message}")
                }
            }
        }
        // Runs even when already idle, so any leftover data from an ended call is cleared before
        // the new account starts.
        reset()
    }
}
