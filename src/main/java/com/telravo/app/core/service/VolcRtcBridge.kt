/*
 * Connects the app to the ByteRTC engine for a voice session in one room: sending microphone
 * audio, reporting microphone level, delivering subtitle cues and reporting when the expected
 * remote user joins or leaves. join creates the shared RTCEngine on first use through
 * ensureEngine, builds a room, attaches a room handler that captures this join's callbacks, and
 * then starts capture, speaker output and volume reporting. SDK callbacks update the volatile
 * flags joined, joinNotified and agentJoinedNotified, and forward every result through post to the
 * main thread. leave releases the room and clears the callbacks but keeps the engine for later
 * joins. Companion init must run before the first join, because ensureEngine fails without
 * appContext.
 */
package com.telravo.app.core.service

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.util.AppLogger
import com.ss.bytertc.engine.RTCEngine
import com.ss.bytertc.engine.RTCRoom
import com.ss.bytertc.engine.RTCRoomConfig
import com.ss.bytertc.engine.UserInfo
import com.ss.bytertc.engine.data.AudioPropertiesConfig
import com.ss.bytertc.engine.data.AudioRoute
import com.ss.bytertc.engine.data.EngineConfig
import com.ss.bytertc.engine.data.LocalAudioPropertiesInfo
import com.ss.bytertc.engine.handler.IRTCEngineEventHandler
import com.ss.bytertc.engine.handler.IRTCRoomEventHandler
import com.ss.bytertc.engine.type.ChannelProfile
import com.ss.bytertc.engine.type.RTCRoomStats
import com.ss.bytertc.engine.type.RoomState
import com.ss.bytertc.engine.type.RoomStateChangeReason
import java.nio.ByteBuffer

/**
 * 火山引擎 RTC 桥接：加入房间、发布麦克风音频、接收 AI 字幕与 AI 进出房间事件，
 * 回调统一派发到主线程。使用前需先通过 [Companion.init] 注入 Context。
 */
class VolcRtcBridge {

    /**
     * Set true only once joinRoom returns 0, and cleared by leave, by join failures and by
     * left-room events. It blocks repeated join calls and lets handlers ignore leave events that
     * follow an explicit leave.
     */
    @Volatile private var joined = false

    /** 对方 AI 是否已在房间（已收到进房回调）。 */
    @Volatile private var agentJoinedNotified = false

    /**
     * Replaced on each join and released either by leave or at the start of the next join.
     */
    private var room: RTCRoom? = null
    /**
     * Created once by ensureEngine and never cleared here, so later joins reuse it whatever appId
     * they pass.
     */
    private var engine: RTCEngine? = null

    /** 回调一律派发到主线程。 */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Set per join and nulled by leave, so binary messages that arrive after leave are dropped.
     */
    @Volatile private var subtitleCallback: ((VolcSubtitleCue) -> Unit)? = null

    /** 麦克风输入音量回调（0～1）。 */
    @Volatile private var micLevelCallback: ((Float) -> Unit)? = null

    /**
     * 引擎事件回调：处理本地麦克风输入音量上报与引擎错误。
     */
    private val engineEventHandler = object : IRTCEngineEventHandler() {
        // Reading the volatile callback once into cb means a report already past this check still
        // reaches the callback captured here, even if leave runs meanwhile.
        override fun onLocalAudioPropertiesReport(audioPropertiesInfos: Array<out LocalAudioPropertiesInfo>?) {
            val cb = micLevelCallback ?: return
            val infos = audioPropertiesInfos ?: return
            if (infos.isEmpty()) return
            // 取最大线性音量（0～255），归一化到 0～1。
            var maxLinear = 0
            for (info in infos) {
                // Null entries and null volume info are skipped rather than counted as silence.
                val linear = info?.audioPropertiesInfo?.linearVolume ?: continue
                if (linear > maxLinear) maxLinear = linear
            }
            // For example, a loudest linearVolume of 51 gives 51/255 = 0.2, and coerceIn clamps
            // any value outside 0 to 255 into 0 to 1.
            val level = (maxLinear / 255f).coerceIn(0f, 1f)
            post { cb(level) }
        }

        // Engine errors are only printed in debug builds and are never forwarded to the join
        // onError callback.
        override fun onError(err: Int) {
            if (AppConfig.App.debug) println("🟡 [$TAG] RTC 引擎错误码 $err")
        }
    }

    // ============ 加入 ============

    /**
     * 加入火山 RTC 房间；结果与房间事件经回调在主线程通知。
     */
    fun join(
        appId: String,
        roomId: String,
        userId: String,
        token: String,
        agentUserId: String,
        onJoined: () -> Unit,
        onAgentJoined: (agentUserId: String) -> Unit,
        onAgentLeft: (agentUserId: String) -> Unit,
        onSubtitle: (VolcSubtitleCue) -> Unit,
        onMicLevel: (Float) -> Unit,
        onLeaveRoom: (reason: String) -> Unit,
        onError: (String) -> Unit,
    ) {
        // joined becomes true as soon as joinRoom accepts the request, so this guard also blocks a
        // second join made before JOIN_SUCCESS arrives.
        if (joined) {
            if (AppConfig.App.debug) println("🟡 [$TAG] 已在房间内，忽略重复 join roomId=$roomId")
            return
        }
        // These fields must be reset before the new room handler can fire, because it reads them.
        // Clearing joinNotified lets this join report onJoined again.
        this.expectedAgentUserId = agentUserId
        this.subtitleCallback = onSubtitle
        this.micLevelCallback = onMicLevel
        this.joinNotified = false
        this.agentJoinedNotified = false

        // 外层用 Throwable 兜底，确保任何异常都回到 onError。
        runCatching {
            // runCatching is inline, so the return in this catch leaves join itself and the outer
            // onFailure does not report a second time.
            val engine = try {
                ensureEngine(appId)
            } catch (e: Throwable) {
                AppLogger.e(TAG, "RTC 引擎初始化失败: ${e.message}", e)
                post { onError("RTC 引擎初始化失败：${e.message ?: e::class.simpleName}") }
                return
            }

            // A room left over from an earlier join that did not succeed is released first.
            room?.let { old -> runCatching { old.leaveRoom(); old.destroy() } }
            room = null
            // A null room is reported through onError, and the early return skips the rest of
            // join.
            val rtcRoom = engine.createRTCRoom(roomId)
            if (rtcRoom == null) {
                post { onError("创建 RTC 房间失败") }
                return
            }
            room = rtcRoom

            // Each join gets a fresh handler that is bound to the callbacks passed in this call.
            rtcRoom.setRTCRoomEventHandler(roomEventHandler(onJoined, onAgentJoined, onAgentLeft, onLeaveRoom, onError))

            val roomConfig = RTCRoomConfig(
                ChannelProfile.CHANNEL_PROFILE_CHAT_ROOM,
                null,
                true,
                false,
                true,
                false,
            )
            // A return value of 0 only means the request was accepted. The real outcome arrives
            // later as JOIN_SUCCESS or JOIN_FAILED in handleRoomState.
            val res = rtcRoom.joinRoom(
                token,
                UserInfo(userId, ""),
                true,
                roomConfig,
            )
            // A nonzero code is turned into text by describeJoinError, for example -2 maps to the
            // invalid or expired credential message. The room stays in room until the next join
            // releases it.
            if (res != 0) {
                joined = false
                if (AppConfig.App.debug) println("🟡 [$TAG] joinRoom 返回错误码 $res roomId=$roomId")
                post { onError(describeJoinError(res)) }
                return
            }
            // joined is set before the audio setup below, so if any of those calls throws,
            // onFailure clears it again.
            joined = true
            // 启动本地音频采集
            engine.startAudioCapture()
            // 默认外放（扬声器）
            engine.setAudioRoute(AudioRoute.AUDIO_ROUTE_SPEAKERPHONE)
            // 开启麦克风输入音量上报
            val rc = engine.enableAudioPropertiesReport(
                AudioPropertiesConfig(MIC_LEVEL_INTERVAL_MS, false, false)
            )
            // A failure here is only logged, and onMicLevel then receives no levels for this
            // session.
            if (rc != 0) {
                if (AppConfig.App.debug) println("🟡 [$TAG] 开启麦克风音量上报失败，错误码 $rc（声纹将不可用）")
            }
            if (AppConfig.App.debug) println("🟢 [$TAG] 进房请求已发出 roomId=$roomId userId=$userId")
        }.onFailure { e ->
            AppLogger.e(TAG, "join 异常: ${e.message}", e)
            joined = false
            post { onError("加入语音房间异常: ${e.message ?: "未知错误"}") }
        }
    }

    /**
     * Remote users whose uid differs from this value are ignored by the join and leave handlers.
     */
    @Volatile private var expectedAgentUserId: String = ""

    /** 仅进房一次回调去重。 */
    @Volatile private var joinNotified = false

    // ============ 退出 ============

    fun leave() {
        // joined is cleared first so that the onLeaveRoom callback caused by leaveRoom is ignored
        // rather than reported as being removed. The engine is kept and only capture is stopped.
        joined = false
        runCatching { room?.let { it.leaveRoom(); it.destroy() } }
            .onFailure { if (AppConfig.App.debug) println("🟡 [$TAG] leaveRoom 异常: ${it.message}") }
        room = null
        subtitleCallback = null
        micLevelCallback = null
        runCatching { engine?.stopAudioCapture() }
            .onFailure { if (AppConfig.App.debug) println("🟡 [$TAG] stopAudioCapture 异常: ${it.message}") }
        if (AppConfig.App.debug) println("🟢 [$TAG] 已离开火山 RTC 房间")
    }

    fun isJoined(): Boolean = joined

    /** 麦克风静音/取消静音（停止/恢复推送本地音频流）。 */
    fun setMicrophoneMuted(muted: Boolean) {
        runCatching {
            // 静音 = 停止推送本地音频流；取消静音 = 重新推送
            room?.publishStreamAudio(!muted)
            if (AppConfig.App.debug) println("🟢 [$TAG] 麦克风静音=$muted")
        }.onFailure { if (AppConfig.App.debug) println("🟡 [$TAG] 切换静音失败: ${it.message}") }
    }

    /** 切换扬声器/听筒（外放）。*/
    fun setSpeakerEnabled(enabled: Boolean) {
        runCatching {
            // Does nothing until the first join has created the engine.
            engine?.setAudioRoute(
                if (enabled) AudioRoute.AUDIO_ROUTE_SPEAKERPHONE else AudioRoute.AUDIO_ROUTE_EARPIECE,
            )
        }.onFailure { if (AppConfig.App.debug) println("🟡 [$TAG] 切换扬声器失败: ${it.message}") }
    }

    // ============ 内部 ============

    /**
     * 惰性创建 RTCEngine，只用外部注入的 Context 与服务端下发的 AppID。
     */
    @Throws(EngineInitException::class)
    private fun ensureEngine(appId: String): RTCEngine {
        // Once cached, the engine is returned without looking at appId.
        engine?.let { return it }
        val appCtx = appContext
            ?: throw EngineInitException("桥接未初始化（MainActivity 未注入 Context）")
        // Surrounding whitespace is trimmed, and a blank AppID throws. join catches the exception
        // and posts it to onError.
        val safeAppId = appId.trim()
        if (safeAppId.isEmpty()) {
            throw EngineInitException("服务端未下发 RTC AppID")
        }
        val cfg = EngineConfig().apply {
            context = appCtx
            appID = safeAppId
        }
        // Any exception from creation is rethrown as EngineInitException, with the original class
        // name and message.
        val created = runCatching { RTCEngine.createRTCEngine(cfg, engineEventHandler) }
            .getOrElse { e ->
                throw EngineInitException("原生引擎创建异常 ${e::class.simpleName}: ${e.message}")
            }
        if (created == null) {
            // The message reports only the AppID length, not its value.
            throw EngineInitException("原生引擎创建返回空（AppID ${safeAppId.length} 位）")
        }
        engine = created
        return created
    }

    private fun roomEventHandler(
        onJoined: () -> Unit,
        onAgentJoined: (String) -> Unit,
        onAgentLeft: (String) -> Unit,
        onLeaveRoom: (String) -> Unit,
        onError: (String) -> Unit,
    ): IRTCRoomEventHandler = object : IRTCRoomEventHandler() {

        override fun onRoomStateChanged(rid: String?, uid: String?, joinResult: Int, extra: String?) {
            // The raw code is mapped to RoomState. An unknown code becomes null and falls into the
            // ignored else branch.
            val state = runCatching { RoomState.valueOf(joinResult) }.getOrNull()
            handleRoomState(state, joinResult, extra, onJoined, onLeaveRoom, onError)
        }

        override fun onRoomStateChangedWithReason(rid: String?, uid: String?, state: RoomState?, reason: RoomStateChangeReason?) {
            // Both state callbacks feed handleRoomState, and joinNotified keeps JOIN_SUCCESS from
            // calling onJoined twice if both fire.
            handleRoomState(state, state?.value() ?: -1, null, onJoined, onLeaveRoom, onError)
        }

        override fun onUserJoined(userInfo: UserInfo?) {
            val remoteUid = userInfo?.uid ?: return
            // The expected remote user is reported at most once until it leaves again.
            if (remoteUid == expectedAgentUserId && !agentJoinedNotified) {
                agentJoinedNotified = true
                if (AppConfig.App.debug) println("🟢 [$TAG] AI 已进房 uid=$remoteUid")
                post { onAgentJoined(remoteUid) }
            }
        }

        override fun onUserLeave(uid: String, reason: Int) {
            // A leave is reported only after a matching join was reported, so the two callbacks
            // stay paired.
            if (uid == expectedAgentUserId && agentJoinedNotified) {
                agentJoinedNotified = false
                if (AppConfig.App.debug) println("🟢 [$TAG] AI 已离开 uid=$uid reason=$reason")
                post { onAgentLeft(uid) }
            }
        }

        override fun onLeaveRoom(stats: RTCRoomStats?) {
            if (!joined) return  // 主动 leave 后的回调忽略
            joined = false
            if (AppConfig.App.debug) println("🟢 [$TAG] 被移出房间")
            post { onLeaveRoom("left_room") }
        }

        // Each parsed cue is posted separately and keeps its order. If parsing throws, the whole
        // message is dropped.
        override fun onRoomBinaryMessageReceived(uid: String?, message: ByteBuffer?) {
            val cb = subtitleCallback ?: return
            val cues = runCatching { unpackSubtitleMessage(message) }
                .getOrElse {
                    if (AppConfig.App.debug) println("🟡 [$TAG] 字幕消息解析异常: ${it.message}")
                    return
                }
            if (cues.isEmpty()) return
            for (cue in cues) {
                post { cb(cue) }
            }
        }
    }

    private fun handleRoomState(
        state: RoomState?,
        joinResult: Int,
        extra: String?,
        onJoined: () -> Unit,
        onLeaveRoom: (String) -> Unit,
        onError: (String) -> Unit,
    ) {
        when (state) {
            RoomState.JOIN_SUCCESS -> if (!joinNotified) {
                joinNotified = true
                if (AppConfig.App.debug) println("🟢 [$TAG] 已进入火山 RTC 房间")
                post(onJoined)
            }
            // Clearing joined allows a new join, and the room left behind is released by that next
            // join.
            RoomState.JOIN_FAILED -> {
                joined = false
                if (AppConfig.App.debug) println("🟡 [$TAG] 进房失败 state=$joinResult extra=$extra")
                post { onError("加入语音房间失败（${extra ?: joinResult}）") }
            }
            // Like onLeaveRoom, this branch reports only when joined is still set, so a LEFT state
            // after leave stays silent.
            RoomState.LEFT -> if (joined) {
                joined = false
                post { onLeaveRoom("left_room") }
            }
            else -> Unit
        }
    }

    /**
     * Handler.post queues the block on the main looper, so callbacks run after the caller returns
     * and in the order they were posted.
     */
    private fun post(block: () -> Unit) {
        mainHandler.post(block)
    }

    /**
     * Codes other than -1, -2 and -3 are shown with the raw number.
     */
    private fun describeJoinError(code: Int): String = when (code) {
        -1 -> "进房参数有误"
        -2 -> "进房凭证无效或已过期"
        -3 -> "房间不存在或已被关闭"
        else -> "加入语音房间失败（错误码 $code）"
    }

    companion object {
        private const val TAG = "VolcRtcBridge"

        /** 麦克风音量上报间隔（ms）。 */
        private const val MIC_LEVEL_INTERVAL_MS = 100

        /**
         * Only the application context is stored, so this reference does not hold onto an
         * activity. Nothing here clears it.
         */
        private var appContext: Context? = null

        /** 由 MainActivity 等在早期调用，注入应用级 Context。 */
        fun init(context: Context) {
            appContext = context.applicationContext
        }
    }
}
