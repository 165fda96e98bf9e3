/*
 * Keeps one process-wide OpenIM session and turns SDK callbacks and message payloads into
 * AppEventBus events, with no UI work. boot() runs OpenIMInitializer.init and, only on success,
 * registers the conversation, message, group, friendship and user listeners once. login() and
 * ensureBooted() boot on demand with the platform context stored by primePlatformContext or an
 * earlier boot. logout() and logoutAwait() unInit the SDK and clear _state, _hasSyncFinished,
 * _listenersRegistered and _booted, so the next login initialises and registers again. The RTC and
 * group-config handlers parse JSON from message payloads, post the matching events, and catch
 * their own exceptions, so a malformed payload is only logged in debug builds.
 */
package com.telravo.app.core.service

import com.telravo.app.api.model.RtcCallInvite
import com.telravo.app.api.model.RtcGroupCallEndedBroadcast
import com.telravo.app.api.model.RtcGroupCallStatusBroadcast
import com.telravo.app.api.model.RtcSignalContent
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.event.AppEvent
import com.telravo.app.core.event.AppEventBus
import com.telravo.app.core.util.AppLogger
import com.telravo.app.openim.OpenIMConnectionListener
import com.telravo.app.openim.OpenIMConversationInfo
import com.telravo.app.openim.OpenIMConversationListener
import com.telravo.app.openim.OpenIMConversationManager
import com.telravo.app.openim.OpenIMFriendshipListener
import com.telravo.app.openim.OpenIMFriendshipManager
import com.telravo.app.openim.OpenIMGroupListener
import com.telravo.app.openim.OpenIMGroupManager
import com.telravo.app.openim.OpenIMInitializer
import com.telravo.app.openim.OpenIMLoginCallback
import com.telravo.app.openim.OpenIMMessageInfo
import com.telravo.app.openim.OpenIMMessageListener
import com.telravo.app.openim.OpenIMMessageManager
import com.telravo.app.openim.OpenIMSDKFactory
import com.telravo.app.openim.OpenIMUserListener
import com.telravo.app.openim.OpenIMUserManager

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * OpenIM 服务单例
 * 
 * 职责：
 * 1. 管理 OpenIM 生命周期
 * 2. 创建并管理全局 Listener（用于更新 AppEventBus）
 * 3. 提供统一的初始化和登录方法
 * 
 * OpenIMService 只负责维护 AppEventBus 事件，不包含任何 UI 逻辑。
 */
object OpenIMService {

    /**
     * 连接状态
     */
    enum class State {
        /**
         * Within this object only IDLE (on logout) and DISCONNECTED (from CONNECTED in
         * markConnectionStale) are assigned; _state is internal, so code outside this object can
         * make the other transitions.
         */
        IDLE,           // 未初始化
        CONNECTING,     // 连接中
        CONNECTED,      // 已连接
        DISCONNECTED,   // 已断开
        KICKED,         // 被踢
        TOKEN_EXPIRED   // Token 过期
    }
    
    /**
     * SupervisorJob keeps one failed child from cancelling the others, and Dispatchers.Default
     * runs launched work off the caller's thread.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /** 登出后最多等待该时长；超时前已清空内存状态 */
    private const val DEFAULT_LOGOUT_TIMEOUT_MS = 3_000L

    /** 登录后等待 SyncFinish 的默认最大时长 */
    private const val DEFAULT_SYNC_TIMEOUT_MS = 30_000L

    /**
     * Internal so that listener code can update it; outside readers use the read-only state
     * property.
     */
    internal var _state = State.IDLE
    /**
     * Kept across logout, so a later login or ensureBooted can reboot without the caller passing
     * the context again.
     */
    private var _platformContext: Any? = null
    
    /**
     * 当前连接状态（只读）
     */
    val state: State get() = _state
    
    /** IM SDK 是否已 initSDK + 注册 listener（logout 时重置） */
    internal var _booted = false

    /**
     * 是否已完成 OpenIM initSDK + listener 注册。
     * 
     * 退出登录会调用 unInit 并重置该标记，下次登录前由 [login] / [ensureBooted] 重新 boot。
     */
    @get:JvmName("isBootedValue")
    val isBooted: Boolean get() = _booted

    /**
     * Same value as the isBooted property; the property getter is renamed to isBootedValue on the
     * JVM so both can exist without a signature clash.
     */
    fun isBooted(): Boolean = _booted

    /**
     * 静默刷新群信息（groupId 去掉 sg_ 前缀后在后台协程中处理）。
     */
    internal fun silentRefreshGroup(rawGroupId: String) {
        // Blank ids are ignored, and the prefix is removed, so 'sg_123' and '123' both post
        // groupID '123'.
        if (rawGroupId.isBlank()) return
        val groupId = rawGroupId.removePrefix("sg_")
        // The event is posted from scope, so the caller returns before GroupMemberChanged is
        // delivered; the refresh is marked with changeType group_info_changed.
        scope.launch {
            AppEventBus.post(AppEvent.GroupMemberChanged(groupID = groupId, changeType = "group_info_changed"))
        }
    }

    /**
     * 将平台 Context 注册到服务，供后续登录流程在必要时补调 boot()。
     */
    fun primePlatformContext(platformContext: Any?) {
        // Set only while nothing is stored, so a context saved earlier here or by boot is never
        // replaced by a later call.
        if (_platformContext == null) {
            _platformContext = platformContext
        }
    }

    /**
     * 确保 IM SDK 已初始化（若尚未 boot 则在此补启）。
     */
    fun ensureBooted() {
        // Uses only the stored context; if primePlatformContext was never called and no boot
        // received a context, boot gets null.
        if (!_booted) {
            if (AppConfig.App.debug) println("🟢 [OpenIMService] ensureBooted：登录后首次启动 IM SDK")
            boot(_platformContext)
        }
    }

    /**
     * Guards registerAllListenersOnce; it is cleared on logout together with _booted, so the next
     * successful boot sets the listeners again on the freshly initialised SDK.
     */
    private var _listenersRegistered = false

    /** boot() 结束（无论成败）时完成，供 [awaitBoot] 挂起等待 */
    private val _bootDeferred = CompletableDeferred<Unit>()
    
    /**
     * 等待 SDK 启动完成，最多等待 10s。
     * 
     * 当前实现中 boot() 内部是同步调用，[_bootDeferred] 在 boot() 返回时已 completed。
     */
    suspend fun awaitBoot() {
        // Returns normally both when the deferred completes and when 10 s pass, so callers must
        // still check isBooted to learn whether boot succeeded. A CompletableDeferred completes
        // only once, so after the first boot this returns at once, even after a logout.
        withTimeoutOrNull(10_000) {
            _bootDeferred.await()
        }
    }
    
    /**
     * 启动 OpenIM SDK：initSDK + registerListener。
     * 
     * 已启动时直接返回；listener 只在 initSDK 成功后注册一次。
     */
    fun boot(platformContext: Any? = null) {
        // An already booted service returns before touching the stored context, so a context
        // passed to a second call is not saved.
        if (_booted) {
            if (AppConfig.App.debug) println("🟢 [OpenIMService] boot 跳过：服务已启动，保持现有 listener")
            return
        }
        // A null argument keeps the stored context. preInitPlatform still receives the raw
        // argument; login and ensureBooted pass _platformContext, so for them the two match.
        _platformContext = platformContext ?: _platformContext
        try {
            preInitPlatform(platformContext)
            // _booted becomes true only when init reports success. A false result leaves both
            // flags false, so the next login or ensureBooted tries boot again.
            if (OpenIMInitializer.init(BootConnectionListener())) {
                registerAllListenersOnce()
                _booted = true
            }
        } catch (e: Exception) {
            // An exception from preInitPlatform, init or listener registration leaves _booted
            // false. If it came from the middle of registration, _listenersRegistered is also
            // still false, so the next boot sets all five listeners again.
            AppLogger.e("OpenIMService", "boot 异常", e)
            _booted = false
        } finally {
            // 无论成功/失败/异常都完成信号，登录侧再通过 _booted 判断结果。
            _bootDeferred.complete(Unit)
        }
    }

    /**
     * 登录
     *
     * 若 IM SDK 尚未初始化，会先自动 boot。
     */
    fun login(userID: String, token: String, localOnly: Boolean = false, onResult: (Boolean, String) -> Unit) {
        // login neither waits for nor checks the boot outcome: the SDK login is called even if
        // boot failed. Its result reaches onResult through LoginCallback, which also receives
        // localOnly.
        if (!_booted) {
            if (AppConfig.App.debug) println("🟢 [OpenIMService] login 前检测到 _booted=false，自动 reboot")
            boot(_platformContext)
        }
        OpenIMSDKFactory.login(userID, token, LoginCallback(localOnly, onResult))
    }
    
    /**
     * 挂起式登录：成功返回本次使用的 IM token，失败时异常 message 为 SDK 返回的错误描述。
     */
    suspend fun loginWithResult(userID: String, token: String): Result<String> =
        suspendCancellableCoroutine { cont ->
            login(userID, token) { ok, msg ->
                if (cont.isActive) cont.resume(if (ok) Result.success(token) else Result.failure(Exception(msg)))
            }
        }

    /**
     * 退出登录。
     *
     * SDK logout 后 unInit，并重置连接、同步、listener 注册与 boot 状态，
     * 下次登录时重新 initSDK 并注册 listener。
     */
    fun logout() {
        // The SDK logs out before unInit, and the flags are cleared afterwards, so isBooted and
        // hasSyncFinished read false as soon as this returns. If the SDK logout throws, the later
        // steps do not run and all flags keep their old values.
        OpenIMSDKFactory.logout()
        OpenIMInitializer.unInit()
        _state = State.IDLE
        _hasSyncFinished = false
        _listenersRegistered = false
        _booted = false
    }

    /**
     * 退出登录并等待 SDK 确认退出（loginStatus=1），超过 [timeoutMs] 后返回 false。
     */
    suspend fun logoutAwait(timeoutMs: Long = DEFAULT_LOGOUT_TIMEOUT_MS): Boolean {
        // Unlike logout, a failing SDK logout is swallowed here, so unInit and the state reset
        // always run.
        runCatching { OpenIMSDKFactory.logout() }.onFailure { e ->
            if (AppConfig.App.debug) {
                println("🟡 [OpenIMService] logoutAwait: SDK logout 异常 ${e.message}")
            }
        }
        OpenIMInitializer.unInit()
        _state = State.IDLE
        _hasSyncFinished = false
        _listenersRegistered = false
        _booted = false
        // Polls loginStatus every 50 ms until it reports 1; with the default 3000 ms that is about
        // 60 checks. Memory state is already cleared before the wait, so false only means the SDK
        // had not confirmed in time.
        val loggedOut = withTimeoutOrNull(timeoutMs) {
            while (loginStatus() != 1) delay(50)
            true
        } ?: false
        if (!loggedOut) {
            if (AppConfig.App.debug) {
                // Wrapped so that a throwing status call is logged as -1 instead of failing the
                // timeout report.
                val status = runCatching { loginStatus() }.getOrElse { -1 }
                println("🟡 [OpenIMService] logoutAwait 超时 ${timeoutMs}ms loginStatus=$status")
            }
        } else if (AppConfig.App.debug) {
            println("🟢 [OpenIMService] logoutAwait 已确认退出 loginStatus=1")
        }
        return loggedOut
    }

    /**
     * handleRtcCustomSignal compares this against a signal's inviterID to drop invites this user
     * sent from pc.
     */
    fun currentUserID(): String = OpenIMSDKFactory.getLoginUserID()

    /**
     * SDK 层 loginStatus，1 表示已退出。
     */
    fun loginStatus(): Int = OpenIMSDKFactory.getLoginStatus()
    
    /** 是否已完成同步（SyncFinish 标记） */
    internal var _hasSyncFinished = false
    
    /**
     * Cleared by logout, logoutAwait and markConnectionStale; when it is true, awaitSyncFinished
     * returns at once without waiting for an event.
     */
    val hasSyncFinished: Boolean get() = _hasSyncFinished
    
    // 连接状态跟踪：最近一次连接成功的时间点与连接看门狗
    internal var _lastConnectedMark: TimeMark? = null
    private val watchdogTimeoutMs = 20_000L
    internal var connectionWatchdogJob: Job? = null

    /**
     * 服务端探针判定当前长连接已失效时调用：
     * 仅在 CONNECTED 状态下把 state 重置为 DISCONNECTED，并投递 ConnectFailed 事件。
     */
    fun markConnectionStale(reason: String) {
        // Acts only in CONNECTED, so repeated stale reports post at most one ConnectFailed until
        // the state becomes CONNECTED again.
        if (_state != State.CONNECTED) return
        _state = State.DISCONNECTED
        // Clearing the flag makes the next awaitSyncFinished wait for a fresh SyncFinish instead
        // of returning true at once.
        _hasSyncFinished = false
        if (AppConfig.App.debug) {
            println("🟡 [OpenIMService] 服务端探针判定本端长连接已失效（$reason），state 重置为 DISCONNECTED")
        }
        // This event also ends any pending awaitSyncFinished, which then returns false.
        AppEventBus.post(
            AppEvent.ConnectFailed(code = -1, error = "stale connection: $reason"),
        )
    }

    /**
     * 等待 SDK 首轮同步完成（SyncFinish 事件）。
     * 返回 true=已同步或超时降级，false=同步失败或收到中断事件。
     */
    suspend fun awaitSyncFinished(timeoutMs: Long = DEFAULT_SYNC_TIMEOUT_MS): Boolean {
        // The fast path skips subscribing to the bus when the flag already shows a finished sync.
        if (_hasSyncFinished) {
            if (AppConfig.App.debug) {
                println("🟢 [OpenIMService] awaitSyncFinished 已同步完成，直接返回")
            }
            return true
        }

        if (AppConfig.App.debug) {
            println("🟢 [OpenIMService] awaitSyncFinished 开始等待 SyncFinish（timeout=${timeoutMs}ms）")
        }

        // 等待 SyncFinish / SyncFailed 或连接中断事件
        val result = withTimeoutOrNull(timeoutMs) {
            // first ends collection at the first of the three event types; all other events pass
            // by without ending the wait.
            AppEventBus.events.first {
                it is AppEvent.SyncFinish || it is AppEvent.SyncFailed || it is AppEvent.ConnectFailed
            }
        }

        // A timeout counts as success. For example, with the default 30000 ms and no sync event,
        // the caller gets true after 30 s and proceeds degraded; only SyncFailed or ConnectFailed
        // give false.
        return when (result) {
            is AppEvent.SyncFinish -> {
                if (AppConfig.App.debug) {
                    println("🟢 [OpenIMService] awaitSyncFinished 收到 SyncFinish")
                }
                true
            }
            null -> {
                if (AppConfig.App.debug) {
                    println("🟡 [OpenIMService] awaitSyncFinished 超时 ${timeoutMs}ms，返回降级成功")
                }
                true
            }
            is AppEvent.SyncFailed -> {
                if (AppConfig.App.debug) {
                    println("🟡 [OpenIMService] awaitSyncFinished 收到 SyncFailed")
                }
                false
            }
            else -> {
                // The filter admits only three types, so in practice this branch is reached by
                // ConnectFailed.
                if (AppConfig.App.debug) {
                    println("🟡 [OpenIMService] awaitSyncFinished 收到中断事件=${result::class.simpleName}")
                }
                false
            }
        }
    }
    
    // ==================== Listener 管理 ====================

    /**
     * 注册全局 Listener（OpenIMManager → AppEventBus 转换器）
     * 
     * initSDK 成功后注册一次，已注册时跳过。
     */
    private fun registerAllListenersOnce() {
        // Reached again only after a later boot; logout clears the flag, so each new SDK init gets
        // one registration.
        if (_listenersRegistered) {
            if (AppConfig.App.debug) {
                println("🟢 [OpenIMService] listener 注册跳过：已按官方模式注册过一次")
            }
            return
        }
        if (AppConfig.App.debug) {
            println("🟢 [OpenIMService] 按官方模式注册 listener：initSDK 后注册一次，后续不重复 set")
        }
        // Listeners are registered in this fixed order, and the flag is set only after all five
        // calls return.
        registerConversationListener()
        registerMessageListener()
        registerGroupListener()
        registerFriendshipListener()
        registerUserListener()
        _listenersRegistered = true
    }

    /**
     * 会话 Listener → AppEventBus。
     */
    private fun registerConversationListener() {
        // Each registration creates a new listener instance, so every boot after a logout hands
        // the managers fresh objects.
        OpenIMConversationManager.setConversationListener(ConversationListener())
    }
    
    private fun registerMessageListener() {
        OpenIMMessageManager.setMessageListener(OpenIMMessageEventListener())
    }
    
    /**
     * 自定义消息预处理：
     * 识别 businessType==GROUP_CONFIG_CHANGED → 静默刷新对应群信息。
     *
     * @return 是否识别为群配置变更消息并触发刷新
     */
    internal fun handleGroupConfigChangedCustomMessage(info: OpenIMMessageInfo): Boolean {
        // A message with no custom element or no data returns false without any parsing.
        val raw = info.customElem?.data ?: return false
        if (raw.isEmpty()) return false
        // A plain substring test filters out most custom messages before JSON parsing; the exact
        // businessType check below still decides.
        if (!raw.contains("GROUP_CONFIG_CHANGED")) return false
        // Parse errors and a non-object root yield false instead of throwing.
        val root = runCatching { Json.parseToJsonElement(raw) }.getOrNull() ?: return false
        val obj = runCatching { root.jsonObject }.getOrNull() ?: return false
        // A non-primitive businessType makes jsonPrimitive throw, which runCatching turns into
        // null and so into false.
        val businessType = runCatching { obj["businessType"]?.jsonPrimitive?.content }.getOrNull()
        if (businessType != "GROUP_CONFIG_CHANGED") return false

        val groupId = runCatching { obj["groupId"]?.jsonPrimitive?.content }.getOrNull().orEmpty()
        // groupId 为空时 fallback 到 IM 原生 groupID，并去掉 sg_ 前缀
        val bizGroupId = (groupId.ifEmpty { info.groupID }).removePrefix("sg_")
        // If both sources are empty, no refresh is posted and the message is reported as not
        // handled.
        if (bizGroupId.isBlank()) return false

        if (AppConfig.App.debug) {
            println("🟢 [OpenIMService] 收到群配置变更自定义消息 groupId=$bizGroupId imGroupID=${info.groupID} senderId=${info.sendID}")
        }
        // Returning true tells the caller that the message was recognised and a refresh was
        // queued.
        silentRefreshGroup(bizGroupId)
        return true
    }


    /**
     * 解析 1120 RTC 群通话状态广播，投递 RtcGroupCallActiveStateChanged(isActive=true)。
     */
    private fun handleGroupCallStatusBroadcast(info: OpenIMMessageInfo) {
        try {
            val raw = info.content
            if (raw.isBlank()) return

            // rtcJson ignores unknown keys and coerces bad values, and any decode error lands in
            // the catch below and is only logged.
            val bc = rtcJson.decodeFromString(RtcGroupCallStatusBroadcast.serializer(), raw)
            // The group comes from the message envelope, not the broadcast body; without it there
            // is no key for the event, so the message is dropped.
            val groupId = info.groupID.orEmpty()
            if (groupId.isEmpty()) {
                if (AppConfig.App.debug) println("🟡 [OpenIMService] 1120 消息缺少 groupID")
                return
            }

            if (AppConfig.App.debug) {
                println("🟢 [OpenIMService] 收到 1120 群通话状态 roomID=${bc.roomID} callType=${bc.callType} participantCount=${bc.participantCount} groupID=$groupId")
            }

            // isActive is always true on this path; the 1121 handler posts the false counterpart
            // for the same groupID and roomID.
            AppEventBus.post(
                AppEvent.RtcGroupCallActiveStateChanged(
                    groupID = groupId,
                    roomID = bc.roomID,
                    callType = bc.callType,
                    isActive = true,
                    participantCount = bc.participantCount,
                ),
            )
        } catch (e: Exception) {
            if (AppConfig.App.debug) {
                println("🟡 [OpenIMService] 解析 1120 消息失败: ${e.message}")
            }
        }
    }

    /**
     * 解析 1121 RTC 群通话结束广播。
     *
     * 接收端据此触发 RtcGroupCallActiveStateChanged(isActive=false)。
     */
    private fun handleGroupCallEndedBroadcast(info: OpenIMMessageInfo) {
        try {
            val raw = info.content
            if (raw.isBlank()) return

            // Decoded the same way as 1120, with the end-broadcast model; endedBy and reason are
            // only logged.
            val bc = rtcJson.decodeFromString(RtcGroupCallEndedBroadcast.serializer(), raw)
            val groupId = info.groupID.orEmpty()
            if (groupId.isEmpty()) {
                if (AppConfig.App.debug) println("🟡 [OpenIMService] 1121 消息缺少 groupID")
                return
            }

            if (AppConfig.App.debug) {
                println("🟢 [OpenIMService] 收到 1121 群通话结束 roomID=${bc.roomID} endedBy=${bc.endedBy} reason=${bc.reason} groupID=$groupId")
            }

            // An end broadcast gives no call type or count, so the event carries an empty callType
            // and participantCount 0.
            AppEventBus.post(
                AppEvent.RtcGroupCallActiveStateChanged(
                    groupID = groupId,
                    roomID = bc.roomID,
                    callType = "",
                    isActive = false,
                    participantCount = 0,
                ),
            )
        } catch (e: Exception) {
            if (AppConfig.App.debug) {
                println("🟡 [OpenIMService] 解析 1121 消息失败: ${e.message}")
            }
        }
    }
    /**
     * Looks in a fixed order for the signalling JSON inside the full message JSON:
     * notificationElem.detail as a string or object, notificationElem itself, content,
     * signalingElem, then a recursive search. It returns an empty string when nothing matches or
     * parsing fails.
     */
    private fun extractRtcSignalContent(rawJson: String): String {
        if (rawJson.isBlank()) return ""
        try {
            // jsonObject throws for a non-object root, and the catch turns that into an empty
            // result.
            val root = Json.parseToJsonElement(rawJson).jsonObject

            // 1. notificationElem.detail（OpenIM 系统消息格式）
            val notificationElem = root["notificationElem"]?.jsonObject
            if (notificationElem != null) {
                val detail = notificationElem["detail"]
                if (detail != null) {
                    // 1a. detail 是字符串 → 可能是嵌套 JSON
                    if (detail is JsonPrimitive && detail.isString) {
                        val s = detail.content
                        // A string detail is accepted on a substring match of the quoted roomID
                        // key and returned unparsed; decoding happens later in the caller.
                        if (s.contains("\"roomID\"")) return s
                    }
                    // 1b. detail 是 JsonObject → 直接使用
                    if (detail is JsonObject && "roomID" in detail) {
                        // An object detail is serialised back to text so the caller can decode
                        // every source the same way.
                        return detail.toString()
                    }
                }
                // 1c. 信令 JSON 直接放在 notificationElem 顶层
                if ("roomID" in notificationElem) {
                    // Used when the signalling fields sit directly in notificationElem rather than
                    // in detail.
                    return notificationElem.toString()
                }
            }

            // 2. content 字段
            val content = root["content"]?.jsonPrimitive?.content
            // jsonPrimitive throws if content is an object or array; that ends the whole search
            // through the catch instead of moving on to signalingElem.
            if (content != null && content.contains("\"roomID\"")) return content

            // 3. signalingElem 字段
            val signalingElem = root["signalingElem"]
            if (signalingElem != null) {
                // A string signalingElem is checked as its text, anything else by its JSON form;
                // this step also requires inviterID.
                val content2 = if (signalingElem is JsonPrimitive) signalingElem.content else signalingElem.toString()
                if (content2.contains("\"roomID\"") && content2.contains("\"inviterID\"")) return content2
            }

            // 4. 全量递归兜底 — 找 roomID + inviterID + callType 三字段齐全的 JSON
            val found = findJsonWithRoomID(root)
            if (found.isNotEmpty()) return found

            if (AppConfig.App.debug) {
                println("🟡 [OpenIMService] extractRtcSignalContent FAILED raw=$rawJson")
            }
            return ""
        } catch (e: Exception) {
            if (AppConfig.App.debug) {
                println("🟡 [OpenIMService] extractRtcSignalContent 异常: ${e.message}")
            }
            return ""
        }
    }

    /** 递归遍历 JsonElement，找包含 roomID + inviterID + callType 的 JSON */
    private fun findJsonWithRoomID(element: JsonElement): String {
        // Depth-first search. An object holding all three keys is returned as is; otherwise its
        // string fields are checked for embedded JSON before descending into child objects and
        // arrays, so a match at a shallower level wins.
        if (element is JsonObject) {
            if ("roomID" in element && "inviterID" in element && "callType" in element) {
                return element.toString()
            }
            // 先检查当前层的字符串字段是否为嵌套 JSON
            for ((_, value) in element) {
                if (value is JsonPrimitive && value.isString) {
                    val s = value.content
                    // Embedded strings are matched by substring only and returned without parsing.
                    if (s.contains("\"roomID\"") && s.contains("\"inviterID\"") && s.contains("\"callType\"")) {
                        return s
                    }
                }
            }
            // 如果当前层没找到，继续在子元素中递归
            for ((_, value) in element) {
                if (value is JsonObject || value is JsonArray) {
                    val found = findJsonWithRoomID(value)
                    if (found.isNotEmpty()) return found
                }
            }
        } else if (element is JsonArray) {
            // Array items are searched in order, and the first non-empty result stops the scan.
            for (item in element) {
                val found = findJsonWithRoomID(item)
                if (found.isNotEmpty()) return found
            }
        }
        // An empty string means not found; a primitive passed at the top level always ends here.
        return ""
    }
    
    /**
     * Shared by the RTC decoders. ignoreUnknownKeys accepts extra fields, isLenient accepts
     * unquoted keys and strings, and coerceInputValues replaces a null or unknown enum value in a
     * non-nullable field that has a default with that default.
     */
    private val rtcJson = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
    }

    /**
     * RTC 呼叫邀请 1101 解析 + 投递 AppEventBus。
     * 从 rawJson 提取信令 JSON，解析为 RtcCallInvite，
     * 群聊投递 RtcGroupCallInviteReceived，单聊投递 RtcCallInviteReceived。
     */
    internal fun handleRtcCallInvite(info: OpenIMMessageInfo, rawJson: String) {
        try {
            // Extraction works on rawJson, the full message JSON, not on info.content, so callers
            // must pass that text.
            val contentStr = extractRtcSignalContent(rawJson)
            if (AppConfig.App.debug) {
                println("🟢 [OpenIMService] 1101 信令内容 contentStr=$contentStr")
            }
            if (contentStr.isEmpty()) {
                if (AppConfig.App.debug) {
                    println("🟡 [OpenIMService] 1101 信令提取失败 rawLen=${rawJson.length}")
                }
                return
            }

            val invite = rtcJson.decodeFromString(RtcCallInvite.serializer(), contentStr)
            // Both roomID and inviterID must be non-empty; an invite lacking either is dropped
            // without posting anything.
            if (invite.roomID.isEmpty() || invite.inviterID.isEmpty()) {
                if (AppConfig.App.debug) {
                    println("🟡 [OpenIMService] 1101 消息缺少必要字段 roomID=${invite.roomID} inviterID=${invite.inviterID}")
                }
                return
            }

            // Null or blank sender details become empty strings, so the events never carry null
            // names or URLs.
            val senderNickname = info.senderNickname?.takeIf { it.isNotBlank() } ?: ""
            val senderFaceUrl = info.senderFaceUrl?.takeIf { it.isNotBlank() } ?: ""

            if (AppConfig.App.debug) {
                println("🟢 [OpenIMService] 收到 1101 呼叫邀请 roomID=${invite.roomID} inviterID=${invite.inviterID} callType=${invite.callType} sessionType=${invite.sessionType} groupID=${invite.groupID} senderNickname='$senderNickname' senderFaceUrl='${senderFaceUrl.take(100)}' sendTime=${info.sendTime} sendID=${info.sendID} recvID=${info.recvID}")
            }

            // 群聊通话：投递 RtcGroupCallInviteReceived，群名暂用 groupID。
            if (invite.sessionType == 2 && invite.groupID.isNotEmpty()) {
                // This branch needs sessionType 2 and a non-empty groupID; sessionType 2 with an
                // empty groupID falls through to the single-chat event.
                val groupIdForParticipant = invite.groupID
                if (AppConfig.App.debug) {
                    println("🟢 [OpenIMService] 🔍 [RTC群聊调试] 投递 RtcGroupCallInviteReceived: inviterName='$senderNickname' inviterFaceURL='${senderFaceUrl.take(100)}' groupID='${groupIdForParticipant}' groupName='$groupIdForParticipant' inviteTimestamp=${info.sendTime}")
                }
                // This path fills no group name or avatar: groupName repeats the groupID and
                // groupFaceURL is empty.
                AppEventBus.post(AppEvent.RtcGroupCallInviteReceived(
                    roomID = invite.roomID,
                    inviterID = invite.inviterID,
                    callType = invite.callType,
                    inviterName = senderNickname,
                    inviterFaceURL = senderFaceUrl,
                    groupID = invite.groupID,
                    groupName = groupIdForParticipant,
                    groupFaceURL = "",
                    inviteTimestamp = info.sendTime,
                ))
            } else {
                // 单聊通话：以消息发送时间作为邀请时间戳。
                AppEventBus.post(AppEvent.RtcCallInviteReceived(
                    roomID = invite.roomID,
                    inviterID = invite.inviterID,
                    callType = invite.callType,
                    inviterName = senderNickname,
                    inviterFaceURL = senderFaceUrl,
                    inviteTimestamp = info.sendTime,
                ))
            }
        } catch (e: Exception) {
            if (AppConfig.App.debug) {
                println("🟡 [OpenIMService] 解析 1101 消息失败: ${e.message}")
            }
        }
    }

    /**
     * 处理 RTC OA 通知（含 kind 字段）：
     * rtc_answered_elsewhere → RtcCallAnsweredElsewhere，rtc_call_ended → RtcCallEndedByServer。
     */
    private fun handleRtcOaNotification(contentStr: String) {
        try {
            // A non-object payload or a non-primitive field throws, and the catch below only logs
            // it.
            val root = Json.parseToJsonElement(contentStr).jsonObject
            val kind = root["kind"]?.jsonPrimitive?.content ?: ""
            val roomID = root["roomID"]?.jsonPrimitive?.content ?: ""
            // roomID is required for every kind; a missing kind becomes empty and ends in the
            // unknown branch.
            if (roomID.isEmpty()) {
                if (AppConfig.App.debug) println("🟡 [OpenIMService] RTC OA 通知缺少 roomID: $contentStr")
                return
            }
            when (kind) {
                // 1701 已在其他端接听
                "rtc_answered_elsewhere" -> {
                    // Missing platform or device fields are sent as empty strings rather than
                    // dropping the notification.
                    val answeredPlatform = root["answeredPlatform"]?.jsonPrimitive?.content ?: ""
                    val answeredDeviceID = root["answeredDeviceID"]?.jsonPrimitive?.content ?: ""
                    if (AppConfig.App.debug) println("🟢 [OpenIMService] 收到 1701 rtc_answered_elsewhere roomID=$roomID platform=$answeredPlatform device=$answeredDeviceID")
                    AppEventBus.post(AppEvent.RtcCallAnsweredElsewhere(
                        roomID = roomID,
                        answeredPlatform = answeredPlatform,
                        answeredDeviceID = answeredDeviceID,
                    ))
                }
                // 1702 通话结束
                "rtc_call_ended" -> {
                    // A missing endedBy is sent as empty; the roomID alone lets receivers match
                    // the call.
                    val endedBy = root["endedBy"]?.jsonPrimitive?.content ?: ""
                    if (AppConfig.App.debug) println("🟢 [OpenIMService] 收到 1702 rtc_call_ended roomID=$roomID endedBy=$endedBy")
                    AppEventBus.post(AppEvent.RtcCallEndedByServer(
                        roomID = roomID,
                        endedBy = endedBy,
                    ))
                }
                else -> {
                    if (AppConfig.App.debug) println("🟡 [OpenIMService] 未知 RTC OA 通知 kind=$kind")
                }
            }
        } catch (e: Exception) {
            if (AppConfig.App.debug) println("🟡 [OpenIMService] handleRtcOaNotification 异常: ${e.message}")
        }
    }

    /**
     * 统一处理 CUSTOM 消息中的 RTC 信令。
     * 从 customElem.data（为空时回退 content）提取 JSON：
     * - 含 kind → OA 通知
     * - 无 action 但含 inviterID + callType → 按 1101 呼叫邀请处理
     * - 否则按 action 投递对应的 RTC 事件到 AppEventBus
     */
    internal fun handleRtcCustomSignal(info: OpenIMMessageInfo, rawJsonFallback: String = "") {
        try {
            // customElem.data is preferred; a null or blank value falls back to info.content.
            val rawContent = info.customElem?.data?.takeIf { it.isNotBlank() } ?: info.content
            if (rawContent.isEmpty()) return
            // A cheap gate: payloads without a quoted roomID key are ignored before any parsing.
            if (!rawContent.contains("\"roomID\"")) return

            // kind 字段表示 OA 通知（1701 rtc_answered_elsewhere / 1702 rtc_call_ended）
            if (rawContent.contains("\"kind\"")) {
                // kind is checked before action, so a payload holding both is handled only as an
                // OA notification.
                handleRtcOaNotification(rawContent)
                return
            }

            // Without an action key, only payloads with inviterID and callType go on, through
            // handleRtcCallInvite with rawJsonFallback. That argument must be the full message
            // JSON: with the default empty string, extraction returns empty and the invite is
            // dropped.
            if (!rawContent.contains("\"action\"")) {
                // 兜底：无 action 的 1101 invite 内容
                if (rawContent.contains("\"inviterID\"") && rawContent.contains("\"callType\"")) {
                    if (AppConfig.App.debug) {
                        println("🟢 [OpenIMService] CUSTOM 消息识别为 1101 呼叫邀请（兜底），content=$rawContent")
                    }
                    handleRtcCallInvite(info, rawJsonFallback)
                    return
                }
                return
            }

            // Decoding uses rawContent, not rawJsonFallback; a decode error is caught and only
            // logged.
            val signal = rtcJson.decodeFromString(RtcSignalContent.serializer(), rawContent)
            // Unlike the earlier substring gate, this checks the decoded value, so a present but
            // empty roomID stops here.
            if (signal.roomID.isEmpty()) return

            if (AppConfig.App.debug) {
                println("🟢 [OpenIMService] 收到 RTC 自定义信令 roomID=${signal.roomID} action=${signal.action}")
            }

            // hangup, reject and accept take only roomID from the signal and the sender from the
            // message envelope.
            when (signal.action) {
                "hangup" -> {
                    // 对端挂断
                    AppEventBus.post(AppEvent.RtcCallHungUp(
                        roomID = signal.roomID,
                        senderID = info.sendID,
                    ))
                }
                "reject" -> {
                    // 对端拒绝
                    AppEventBus.post(AppEvent.RtcCallRejected(
                        roomID = signal.roomID,
                        senderID = info.sendID,
                    ))
                }
                "accept" -> {
                    // 对端接听
                    AppEventBus.post(AppEvent.RtcCallAnswered(
                        roomID = signal.roomID,
                        senderID = info.sendID,
                    ))
                }
                "invite" -> {
                    // 自己在 PC 端发起的邀请，移动端忽略
                    if (signal.platform == "pc" && signal.inviterID == currentUserID()) {
                        // An invite is dropped only when platform is pc and inviterID equals
                        // currentUserID; the same user's invite from any other platform still
                        // passes.
                        if (AppConfig.App.debug) {
                            println("🟢 [OpenIMService] 自己 PC 端发起的 invite，移动端忽略 roomID=${signal.roomID}")
                        }
                        return
                    } else {
                        val senderNickname = info.senderNickname?.takeIf { it.isNotBlank() } ?: ""
                        val senderFaceUrl = info.senderFaceUrl?.takeIf { it.isNotBlank() } ?: ""
                        // 群名为空时回退为 groupID
                        val groupName = signal.groupName.ifBlank { signal.groupID }
                        val groupFaceURL = signal.groupFaceURL

                        if (AppConfig.App.debug) {
                            println("🟢 [OpenIMService] 收到 invite 信令 roomID=${signal.roomID} inviterID=${signal.inviterID} callType=${signal.callType} groupID=${signal.groupID} groupName='$groupName' groupFaceURL='${groupFaceURL.take(80)}' senderNickname='$senderNickname' senderFaceUrl='${senderFaceUrl.take(100)}' sendID=${info.sendID} sendTime=${info.sendTime}")
                        }

                        // A group invite posts the signal's own inviteTimestamp unchanged, even if
                        // it is 0; only the single-chat branch falls back to sendTime.
                        if (signal.groupID.isNotEmpty()) {
                            // 群聊通话邀请投递 RtcGroupCallInviteReceived（不走 RtcCallInviteReceived）
                            if (AppConfig.App.debug) {
                                println("🟢 [OpenIMService] 🔍 [RTC群聊调试] CUSTOM路径投递 RtcGroupCallInviteReceived: inviterName='$senderNickname' inviterFaceURL='${senderFaceUrl.take(100)}' groupID='${signal.groupID}' groupName='$groupName' groupFaceURL='${groupFaceURL.take(80)}' inviteTimestamp=${signal.inviteTimestamp}")
                            }
                            AppEventBus.post(AppEvent.RtcGroupCallInviteReceived(
                                roomID = signal.roomID,
                                inviterID = signal.inviterID,
                                callType = signal.callType,
                                inviterName = senderNickname,
                                inviterFaceURL = senderFaceUrl,
                                groupID = signal.groupID,
                                groupName = groupName,
                                groupFaceURL = groupFaceURL,
                                inviteTimestamp = signal.inviteTimestamp,
                            ))
                        } else {
                            // 邀请时间戳无效（<= 0）时回退为消息发送时间
                            val inviteTimestamp = signal.inviteTimestamp.takeIf { it > 0 }
                                ?: info.sendTime
                            // Example: inviteTimestamp 0 with sendTime 5000 posts 5000, while a
                            // positive inviteTimestamp such as 4200 is kept.
                            AppEventBus.post(AppEvent.RtcCallInviteReceived(
                                roomID = signal.roomID,
                                inviterID = signal.inviterID,
                                callType = signal.callType,
                                inviterName = senderNickname,
                                inviterFaceURL = senderFaceUrl,
                                inviteTimestamp = inviteTimestamp,
                            ))
                        }
                    }
                }
                else -> {
                    // Unknown actions are only logged; no event is posted.
                    if (AppConfig.App.debug) println("🟡 [OpenIMService] 未知 RTC 信令 action=${signal.action}")
                }
            }
        } catch (e: Exception) {
            if (AppConfig.App.debug) println("🟡 [OpenIMService] handleRtcCustomSignal 异常: ${e.message}")
        }
    }
    
    /**
     * Like the other register helpers, this replaces any listener the manager held and runs only
     * from registerAllListenersOnce.
     */
    private fun registerGroupListener() {
        OpenIMGroupManager.setGroupListener(OpenIMGroupEventListener())
    }
    
    private fun registerFriendshipListener() {
        OpenIMFriendshipManager.setFriendListener(FriendshipListener())
    }
    
    private fun registerUserListener() {
        OpenIMUserManager.setUserListener(OpenIMUserEventListener())
    }
}
