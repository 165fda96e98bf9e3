/*
 * Decides whether each incoming raw message JSON should trigger a local notification sound, and
 * limits sounds to at most one per five-second window. onNewMessage parses the message and records
 * its ID, then runs synchronous filters in order: app foreground state, the global sound setting,
 * silent content types, the user's own messages, and the conversation currently on screen. After
 * those filters it launches a coroutine that looks up the conversation's do-not-disturb option and
 * then hands off to playNotificationSoundDeduped. That method checks the shared window timestamp
 * under a mutex, so concurrent coroutines cannot both pass it.
 */
package com.telravo.app.core.notification

import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.service.OpenIMService
import com.telravo.app.core.storage.SettingsManager
import com.telravo.app.core.util.currentTimeMillis
import com.telravo.app.features.profile.settings.SettingsScreenModel
import com.telravo.app.openim.OpenIMConversationManager
import com.telravo.app.openim.OpenIMConversationParser
import com.telravo.app.openim.OpenIMLoginCallback
import com.telravo.app.openim.OpenIMMessageInfo
import com.telravo.app.openim.OpenIMMessageParser
import com.telravo.app.openim.parseAtTextInfo
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 前台新消息提醒管理器。
 */
object MessageNotificationManager {
    private const val TAG = "MsgNotify"
    /**
     * SupervisorJob keeps one failed launch from cancelling the others that share this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * 提示音短窗口去重：
     *  - 不区分会话：任何会话在 [SOUND_SILENT_WINDOW_MS] 内已响过则静默
     */
    private const val SOUND_SILENT_WINDOW_MS = 5_000L
    /**
     * Read and written only inside soundGate. Because it starts at zero, the first check sees an
     * elapsed time equal to the current clock, which is far past the window, so the first sound
     * always passes.
     */
    private var lastSoundAtMs: Long = 0L
    private val soundGate = Mutex()

    // 资料更新类系统通知的 contentType，不播放提示音
    private val SILENT_INFO_UPDATE_TYPES: Set<Int> = setOf(
        1209,
        1210,
        1303,
        1516,
    )

    /**
     * 传入原始消息 JSON 字符串。
     */
    fun onNewMessage(rawJson: String) {
        val msg = OpenIMMessageParser.parseMessage(rawJson) ?: run {
            if (AppConfig.App.debug) println("🟡 [$TAG] 消息解析失败，跳过 raw=${rawJson.take(120)}")
            return
        }

        // Recorded before any filter, so even messages that end up silent are noted.
        RecentMessageBridge.noteReceived(msg.clientMsgID)

        if (!shouldPlayLocalNotificationSound()) {
            if (AppConfig.App.debug) println("🔵 [$TAG] App 非前台活动或刚回前台(补拉窗口)，跳过本地提示音(由 APNs 系统提示负责)")
            return
        }

        val enableSound = SettingsManager.get(
            SettingsScreenModel.soundSettingKey(), true
        )
        if (!enableSound) {
            if (AppConfig.App.debug) println("🔵 [$TAG] 全局声音开关关闭，跳过")
            return
        }

        if (msg.contentType in SILENT_INFO_UPDATE_TYPES) {
            if (AppConfig.App.debug) println("🔵 [$TAG] 资料更新类系统通知，不播放提示音 contentType=${msg.contentType}")
            return
        }

        val selfID = OpenIMService.currentUserID()
        if (msg.sendID == selfID) {
            if (AppConfig.App.debug) println("🔵 [$TAG] 自己的消息，跳过 sendID=${msg.sendID}")
            return
        }

        val sourceID = resolveSourceID(msg, selfID)
        val sessionType = msg.sessionType
        // sourceID is blank for session types other than 1, 2 or 3, or when a group message has an
        // empty groupID. In that case the do-not-disturb lookup is skipped and the sound goes
        // straight to the window check.
        if (sourceID.isBlank() || sessionType == 0) {
            if (AppConfig.App.debug) println(
                "🟡 [$TAG] 无法解析会话路由信息 sessionType=$sessionType sendID=${msg.sendID} recvID=${msg.recvID} groupID=${msg.groupID}"
            )
            // 路由信息解析失败时不查询免打扰，直接播放
            playNotificationSoundDeduped()
            return
        }

        val conversationID = OpenIMConversationManager.getConversationIDBySessionType(sourceID, sessionType)
        if (ChatScreenTracker.isViewing(conversationID)) {
            if (AppConfig.App.debug) println("🔵 [$TAG] 当前正在查看该会话，跳过 cid=$conversationID")
            return
        }

        // Only group session types 2 and 3 with contentType 106 can count as an @-mention. If
        // parseAtTextInfo yields null, the == true comparison makes atSelf false.
        val atSelf = (sessionType == 2 || sessionType == 3) &&
            msg.contentType == 106 &&
            parseAtTextInfo(msg.atTextElem)?.atUserList?.contains(selfID) == true
        if (atSelf && AppConfig.App.debug) {
            println("🟢 [$TAG] 群消息 @ 本人，覆盖免打扰响铃 cid=$conversationID sessionType=$sessionType")
        }

        scope.launch {
            val recvOpt = queryRecvMsgOpt(sourceID, sessionType)
            // A null result, from a failed query or an unparsable conversation, counts as not
            // muted. Any nonzero value mutes the message unless atSelf is set. For example,
            // recvOpt=2 with atSelf=false skips the sound, while recvOpt=2 with atSelf=true plays
            // it.
            if (recvOpt != null && recvOpt != 0 && !atSelf) {
                if (AppConfig.App.debug) println("🔵 [$TAG] 会话免打扰中 recvMsgOpt=$recvOpt cid=$conversationID atSelf=$atSelf，跳过")
                // 被免打扰拦下的消息不播放
                return@launch
            }
            if (AppConfig.App.debug) println(
                "🟢 [$TAG] 播放消息提示音 cid=$conversationID sessionType=$sessionType recvMsgOpt=$recvOpt atSelf=$atSelf"
            )
            playNotificationSoundDeduped()
        }
    }

    /**
     * 解析消息来源 ID（用于获取会话信息）。
     */
    private fun resolveSourceID(
        msg: OpenIMMessageInfo,
        selfID: String,
    ): String = when (msg.sessionType) {
        // In a one-to-one chat the source is the other party. onNewMessage has already returned
        // for the user's own messages, so calls from there always take the sendID branch.
        1 -> if (msg.sendID == selfID) msg.recvID else msg.sendID
        2, 3 -> msg.groupID
        else -> ""
    }

    /**
     * 动态查询会话 recvMsgOpt（免打扰状态）。失败返回 null（按"未免打扰"处理）。
     */
    private suspend fun queryRecvMsgOpt(sourceID: String, sessionType: Int): Int? =
        suspendCancellableCoroutine { cont ->
            OpenIMConversationManager.getOneConversation(sourceID, sessionType, object : OpenIMLoginCallback {
                override fun onSuccess(data: String?) {
                    val conv = OpenIMConversationParser.parseConversation(data)
                    // Resumes with null when the conversation data cannot be parsed, which the
                    // caller treats as not muted.
                    cont.resume(conv?.recvMsgOpt)
                }
                override fun onError(code: Int, error: String) {
                    if (AppConfig.App.debug) println("🟡 [$TAG] 查询会话免打扰状态失败: $code $error")
                    cont.resume(null)
                }
            })
        }

    /**
     * 节流包装：[soundGate] 加锁检查窗口，窗口外才更新时间戳并调用
     * [playNotificationSound]。
     */
    private fun playNotificationSoundDeduped() {
        scope.launch {
            val now = currentTimeMillis()
            var elapsed = 0L
            // elapsed is captured outside the lock only for the log line. Example: with
            // lastSoundAtMs=10_000, a call at now=13_000 gives 3000 and is skipped. A call at
            // now=15_000 gives 5000, passes, and stores 15_000.
            val shouldPlay = soundGate.withLock {
                elapsed = now - lastSoundAtMs
                if (elapsed >= SOUND_SILENT_WINDOW_MS) {
                    lastSoundAtMs = now
                    true
                } else {
                    false
                }
            }
            if (!shouldPlay) {
                if (AppConfig.App.debug) println(
                    "🔵 [$TAG] 提示音静默窗口内（间隔 ${elapsed}ms），跳过"
                )
                return@launch
            }

            // The timestamp is already updated before this runs, so other callers inside the
            // window stay silent whatever happens here.
            playNotificationSound()
        }
    }
}
