/*
 * Runs one AI voice call at a time as a singleton. start checks platform support and microphone
 * permission, asks the server for a session, then joins the RTC room through the bridge; the
 * bridge callbacks move the state from CONNECTING to CONNECTED or ENDED. All UI data lives in one
 * AiVoiceUiState flow, with the mic level in its own flow, and subtitle chunks are merged into
 * chat bubbles there. Once connected, a one-second timer and a silence watchdog run as coroutines,
 * and every end path cancels them. The end paths differ in whether they leave the room and send
 * stop, and reset restores the initial state after ENDED.
 */
package com.telravo.app.features.aivoice

import com.telravo.app.api.AiVoiceApi
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.permission.PermissionManager
import com.telravo.app.core.permission.PermissionType
import com.telravo.app.core.service.VolcRtcBridge
import com.telravo.app.core.service.VolcSubtitleCue
import com.telravo.app.core.service.isVolcRtcSupported
import com.telravo.app.core.util.AppLogger
import com.telravo.app.core.util.currentTimeMillis
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 正常结束通话：用户主动挂断 / 角色离开。
 * 其余 reason 都视为异常断开。
 */
fun isNormalCallEnd(reason: String): Boolean =
    reason == "user_hangup" || reason == "agent_left"

object AiVoiceCallManager {
    /**
     * These values go into AiVoiceUiState.endReason. isNormalCallEnd accepts only user_hangup and
     * agent_left, so busy, no_permission, start_fail and any room-leave reason passed through from
     * the bridge all count as abnormal.
     */
    const val END_REASON_BUSY = "busy"
    const val END_REASON_NO_PERMISSION = "no_permission"
    const val END_REASON_START_FAIL = "start_fail"
    const val END_REASON_USER_HANGUP = "user_hangup"
    const val END_REASON_AGENT_LEFT = "agent_left"

    private const val TAG = "AiVoiceCall"
    /**
     * Used when the server returns a maxDurationSec of zero or below.
     */
    private const val DEFAULT_MAX_DURATION_SEC = 300
    private const val VOICE_SILENCE_HINT_MS = 8000L

    /**
     * Coroutines launched here run on the main dispatcher. SupervisorJob keeps one failing child,
     * such as a stop request, from cancelling the timer or the watchdog.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val bridge = VolcRtcBridge()

    private val _state = MutableStateFlow(AiVoiceUiState())
    val state: StateFlow<AiVoiceUiState> = _state.asStateFlow()

    /**
     * 麦克风音量，单独的 StateFlow，不放进 [state]。
     */
    private val _micLevel = MutableStateFlow(0f)
    /**
     * Reset to 0 at start, in every end path and in reset.
     */
    val micLevel: StateFlow<Float> = _micLevel.asStateFlow()

    /**
     * 服务端启动成功的时间戳，计时器据此计算已通话秒数。
     */
    private var startTimeMs: Long = 0L

    /**
     * AI agent 的火山 RTC UserId；字幕 userId 与之相同时判为 AI 气泡。
     */
    @Volatile
    private var agentUserId: String = ""

    /**
     * 当前通话内累计收到的字幕 chunk 数，供无声提示检测本轮是否有字幕到达。
     */
    private var subtitleCount: Int = 0

    /**
     * Reset at each start and in reset, so IDs are unique only within one call; the pre-increment
     * in nextBubbleId makes the first ID 1.
     */
    private var bubbleSeq = 0L   // 单调递增气泡 ID

    /**
     * 开始 AI 语音通话。
     *
     * 流程：平台支持检查 → 麦克风权限 → POST start → bridge.join()。
     *
     * @param roleId 角色 ID（为空由服务端决定）
     *
     * 失败都通过 state=ENDED 通知 UI，不 throw；`starting` 标志防重复点击，覆盖整条流程。
     */
    fun start(roleId: String = "") {
        // starting covers the suspended permission prompt and the POST, before the state reaches
        // CONNECTING; the state checks cover a live call. From IDLE or ENDED a new start is
        // allowed.
        if (starting || _state.value.state == AiVoiceState.CONNECTING || _state.value.state == AiVoiceState.CONNECTED) {
            if (AppConfig.App.debug) println("🟡 [$TAG] 已有进行中的启动/通话，忽略重复 start")
            return
        }
        // Cleared in finally on every exit: success, early return or exception.
        starting = true
        scope.launch {
            try {
                // 不支持火山 RTC 的平台：不启动云端 Agent
                if (!isVolcRtcSupported) {
                    if (AppConfig.App.debug) println("🟡 [$TAG] 本平台未接入火山 RTC，不启动云端 Agent")
                    _state.update {
                        it.copy(
                            state = AiVoiceState.ENDED,
                            endReason = END_REASON_START_FAIL,
                            errorMsg = "当前设备暂不支持 AI 语音通话",
                        )
                    }
                    return@launch
                }
                // 前置权限检查：拒绝则直接 ENDED，不发起 POST
                val perm = PermissionManager.request(
                    PermissionType.MICROPHONE,
                    "需要使用麦克风才能和 AI 语音聊天",
                )
                if (!perm) {
                    if (AppConfig.App.debug) println("🟡 [$TAG] 用户拒绝麦克风权限，不启动云端 Agent")
                    _state.update {
                        it.copy(
                            state = AiVoiceState.ENDED,
                            endReason = END_REASON_NO_PERMISSION,
                        )
                    }
                    return@launch
                }

                // Replacing the whole state drops the previous call's bubbles, endReason,
                // errorMsg, mute and speaker flags.
                _state.value = AiVoiceUiState(
                    state = AiVoiceState.CONNECTING,
                    roleId = roleId,
                )
                _micLevel.value = 0f
                bubbleSeq = 0L
                // Cancels any watchdog left over from an earlier call so its delayed check cannot
                // fire into this one.
                stopVoiceHintWatchdog()
                subtitleCount = 0
                agentUserId = ""

                val startResult = AiVoiceApi.start(roleId)
                // A hangup during the pending request has already set ENDED. If the server created
                // a session anyway, stop is still sent for it.
                if (_state.value.state != AiVoiceState.CONNECTING) {
                    // The call was ended while the start request was pending.
                    if (startResult.response != null) scope.launch { AiVoiceApi.stop() }
                    return@launch
                }
                val response = startResult.response
                if (response == null) {
                    // 启动失败：busy 或 start_fail
                    val reason = if (startResult.isBusy) END_REASON_BUSY else END_REASON_START_FAIL
                    _state.update {
                        it.copy(
                            state = AiVoiceState.ENDED,
                            endReason = reason,
                            errorMsg = startResult.errorMsg,
                        )
                    }
                    return@launch
                }

                // Taken here, so elapsed time also counts the wait for the agent to join. Example:
                // accepted at 10_000 ms, tick at 15_500 ms gives 5 s.
                startTimeMs = currentTimeMillis()

                // 记录 agentUserId，供字幕区分本端/AI 说话
                agentUserId = response.agentUserId

                // maxDurationSec 非正数时兜底用默认值
                val maxDuration = response.maxDurationSec.takeIf { it > 0 }
                    ?: DEFAULT_MAX_DURATION_SEC

                // The state stays CONNECTING; only onAgentJoined sets CONNECTED.
                _state.update {
                    it.copy(
                        state = AiVoiceState.CONNECTING,
                        sessionId = response.sessionId,
                        roomId = response.roomId,
                        welcomeMessage = response.welcomeMessage,
                        maxDurationSec = maxDuration,
                        roleName = response.roleName,
                        roleAvatar = response.roleAvatar,
                        openingLine = response.openingLine,
                    )
                }

                // The outcome arrives through these callbacks. Only onAgentJoined starts the timer
                // and the watchdog. onAgentLeft leaves the room and ends with agent_left.
                // onLeaveRoom ends with the bridge's own reason string, without leaving. onError
                // runs failAndCleanup.
                bridge.join(
                    appId = response.rtcAppId,
                    roomId = response.roomId,
                    userId = response.userId,
                    token = response.rtcToken,
                    agentUserId = response.agentUserId,
                    onJoined = {
                        if (AppConfig.App.debug) println("🟢 [$TAG] 本端已进房，等待 AI")
                    },
                    onAgentJoined = {
                        if (AppConfig.App.debug) println("🟢 [$TAG] AI 已进房，通话开始")
                        _state.update {
                            it.copy(
                                state = AiVoiceState.CONNECTED,
                                agentReady = true,
                            )
                        }
                        startTimer()
                        startVoiceHintWatchdog()
                    },
                    onAgentLeft = {
                        if (AppConfig.App.debug) println("🟡 [$TAG] AI 已离开房间，结束通话")
                        bridge.leave()
                        finishLocally(END_REASON_AGENT_LEFT)
                    },
                    onSubtitle = { chunk -> appendSubtitle(chunk) },
                    onMicLevel = { level -> _micLevel.value = level.toFloat() },
                    onLeaveRoom = { reason ->
                        if (AppConfig.App.debug) println("🟡 [$TAG] 被移出房间: $reason")
                        finishLocally(reason)
                    },
                    onError = { msg ->
                        AppLogger.e(TAG, "进房失败: $msg")
                        failAndCleanup(msg)
                    },
                )
            } catch (e: Throwable) {
                // Any throwable from the permission request, the API call or join ends the call as
                // start_fail with its message, and stop is still sent.
                AppLogger.e(TAG, "start 异常: ${e.message}", e)
                failAndCleanup(e.message ?: "启动失败")
            } finally {
                starting = false
            }
        }
    }

    /**
     * 主动挂断：离房、本地置 ENDED（endReason=user_hangup），再通知服务端 stop。
     */
    fun hangup() {
        // Only a live call can be hung up, so repeated taps and the timer's own hangup after an
        // end do nothing.
        if (_state.value.state != AiVoiceState.CONNECTED &&
            _state.value.state != AiVoiceState.CONNECTING
        ) return
        stopTimer()
        stopVoiceHintWatchdog()
        bridge.leave()
        finishLocally(END_REASON_USER_HANGUP)
        // Runs in a separate coroutine, so hangup returns at once and the UI sees ENDED before the
        // server replies.
        scope.launch { AiVoiceApi.stop() }
    }

    /**
     * 静音/取消静音，状态写入 [AiVoiceUiState.isMuted]。
     */
    fun toggleMute() {
        // The new value comes from the UI state, not from the bridge, and it is pushed to the
        // bridge before the state records it.
        val newMuted = !_state.value.isMuted
        bridge.setMicrophoneMuted(newMuted)
        _state.update { it.copy(isMuted = newMuted) }
    }

    /**
     * 扬声器/听筒切换，状态写入 [AiVoiceUiState.isSpeakerOn]。
     */
    fun toggleSpeaker() {
        val newSpeaker = !_state.value.isSpeakerOn
        bridge.setSpeakerEnabled(newSpeaker)
        _state.update { it.copy(isSpeakerOn = newSpeaker) }
    }

    /**
     * 重置为初始状态。供 UI 在展示 ENDED 态后调用。
     */
    fun reset() {
        // Neither leaves the room nor calls stop, so call it only once the state is ENDED.
        stopTimer()
        stopVoiceHintWatchdog()
        startTimeMs = 0L
        agentUserId = ""
        bubbleSeq = 0L
        subtitleCount = 0
        _micLevel.value = 0f
        _state.value = AiVoiceUiState()
    }

    // -- 内部 --

    @Volatile
    private var starting = false

    /**
     * startTimer cancels the previous job first, so at most one loop runs.
     */
    private var timerJob: Job? = null

    /**
     * 无声提示检测任务：接通后若 [VOICE_SILENCE_HINT_MS] 内没有任何字幕，置 [AiVoiceUiState.showFallback]。
     */
    private var voiceHintJob: Job? = null

    private fun startVoiceHintWatchdog() {
        stopVoiceHintWatchdog()
        // Example: the count is 3 when the agent joins. If it is still 3 after 8 s and the call is
        // still CONNECTED, noVoiceHint is set. appendSubtitle also cancels this job on the first
        // chunk.
        val baseline = subtitleCount
        voiceHintJob = scope.launch {
            delay(VOICE_SILENCE_HINT_MS)
            if (_state.value.state != AiVoiceState.CONNECTED) return@launch
            if (subtitleCount != baseline) return@launch
            if (AppConfig.App.debug) {
                println("🟡 [$TAG] 接通后 ${VOICE_SILENCE_HINT_MS}ms 内没有任何字幕，提示对面可能没出声")
            }
            _state.update { it.copy(noVoiceHint = true) }
        }
    }

    private fun stopVoiceHintWatchdog() {
        voiceHintJob?.cancel()
        voiceHintJob = null
    }

    private fun startTimer() {
        stopTimer()
        timerJob = scope.launch {
            while (true) {
                // Integer division truncates: 2_999 ms gives 2 s.
                val elapsed = ((currentTimeMillis() - startTimeMs) / 1000).toInt()
                _state.update { it.copy(elapsedSec = elapsed) }
                // With the 300 s default, the first tick that sees 300 or more hangs up.
                if (elapsed >= _state.value.maxDurationSec) {
                    if (AppConfig.App.debug) {
                        println("🟢 [$TAG] 到达单次上限 ${_state.value.maxDurationSec}s，自动挂断")
                    }
                    // hangup cancels this same job; break ends the loop anyway, because no
                    // suspension point follows.
                    hangup()
                    break
                }
                delay(1000L)
            }
        }
    }

    private fun stopTimer() {
        timerJob?.cancel()
        timerJob = null
    }

    /**
     * 本地会话结束（不调用 stop 接口）。
     */
    private fun finishLocally(reason: String) {
        // Does not leave the room or call stop. Each caller decides on leaving: onAgentLeft leaves
        // first, onLeaveRoom does not.
        stopTimer()
        stopVoiceHintWatchdog()
        _micLevel.value = 0f
        // copy keeps the bubbles and role fields, so the ended screen can still show the
        // transcript.
        _state.update { it.copy(state = AiVoiceState.ENDED, endReason = reason) }
    }

    /**
     * 启动/进房失败：离房、置 ENDED（endReason=start_fail），再通知服务端 stop。
     */
    private fun failAndCleanup(message: String) {
        bridge.leave()
        stopTimer()
        stopVoiceHintWatchdog()
        _micLevel.value = 0f
        _state.update {
            it.copy(
                state = AiVoiceState.ENDED,
                endReason = END_REASON_START_FAIL,
                errorMsg = message,
            )
        }
        // Sent even when start failed before a session existed, for example on an exception.
        scope.launch { AiVoiceApi.stop() }
    }

    /**
     * 将字幕 chunk 合并进最后一条气泡或追加新气泡，并清除无声提示。
     *
     * fromUser 判定：userId == [agentUserId] → AI 气泡；否则为本端。
     */
    private fun appendSubtitle(chunk: VolcSubtitleCue) {
        // Any userId other than the agent's counts as the user, so there is no third speaker.
        val fromUser = chunk.userId != agentUserId
        // Counted before the watchdog is stopped; the watchdog compares this count against its
        // baseline.
        subtitleCount++
        stopVoiceHintWatchdog()
        _state.update { current ->
            val bubbles = current.bubbles.toMutableList()
            val target = findMergeTarget(bubbles, fromUser, chunk)
            if (target >= 0) {
                val last = bubbles[target]
                bubbles[target] = last.copy(
                    // 前缀累积的全文直接替换，否则视为增量片段拼接
                    text = if (chunk.text.startsWith(last.text)) chunk.text else last.text + chunk.text,
                    definite = chunk.definite,
                )
            } else {
                bubbles.add(
                    AiVoiceBubble(
                        id = nextBubbleId(),
                        fromUser = fromUser,
                        text = chunk.text,
                        definite = chunk.definite,
                        roundId = chunk.roundId,
                    ),
                )
            }
            // Any subtitle clears noVoiceHint, even one that arrives after the hint is shown.
            current.copy(bubbles = bubbles, noVoiceHint = false)
        }
    }

    /**
     * 返回可合并的气泡下标，-1 表示新建气泡。
     *
     * 同方向且最后一条未定稿时合并；已定稿时仅在同一 roundId 且文本前缀增长时合并。
     */
    private fun findMergeTarget(list: List<AiVoiceBubble>, fromUser: Boolean, chunk: VolcSubtitleCue): Int {
        val last = list.lastOrNull() ?: return -1
        if (last.fromUser != fromUser) return -1
        // An unfinished bubble from the same speaker always takes the chunk, whatever its roundId.
        if (!last.definite) return list.lastIndex
        // A finished bubble merges only within the same round. Example: a finished AI bubble "Hi"
        // in round 2 takes "Hi!" from round 2, but a round 3 chunk opens a new bubble.
        if (chunk.roundId != last.roundId) return -1
        if (chunk.text.startsWith(last.text)) return list.lastIndex
        return -1
    }

    /**
     * 生成下一个气泡唯一 ID（单调递增）。
     */
    private fun nextBubbleId(): Long = ++bubbleSeq

}
