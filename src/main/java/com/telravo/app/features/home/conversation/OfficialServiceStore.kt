/*
 * Keeps per-account sets of pinned and hidden official conversation keys. The sets are held in
 * StateFlows for observers and persisted as comma-joined strings under settings keys scoped to the
 * user. load reads the local strings first, then fetches the server copy in the background. If
 * nothing changed meanwhile, the fetch replaces both sets and writes them back locally. Each
 * mutation bumps mutationEpoch, updates the flows, saves locally and uploads both sets once the
 * fetch has finished; the epoch counter and serverReady order that fetch against user changes.
 */
package com.telravo.app.features.home.conversation

import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ToolsRequest
import com.telravo.app.core.storage.AccountManager
import com.telravo.app.core.storage.SettingsManager
import com.telravo.app.features.notification.NotificationBadgeManager
import com.telravo.app.features.paynotice.PayNoticeManager
import com.telravo.app.features.report.ReportTeamManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * 官方会话卡片偏好：隐藏 / 置顶（本地优先 + 服务端漫游，按 server user_id 隔离）。
 *
 * 与 [SettingsManager]（本地键值）配合：本地为读时权威，服务端为备份。
 * - [load]：先读本地即时刷新 Flow，再异步拉服务端偏好覆盖（落库 + 更新 Flow）。
 * - 各变更方法：先写本地，再异步上报服务端（失败仅日志）。
 */
object OfficialServiceStore {

    private const val TAG = "OfficialStore"
    /**
     * SupervisorJob keeps one failed fetch or upload from cancelling later launches, and launched
     * blocks run on the main dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private val _pinnedKeys = MutableStateFlow<Set<String>>(emptySet())
    val pinnedKeys: StateFlow<Set<String>> = _pinnedKeys.asStateFlow()

    private val _hiddenKeys = MutableStateFlow<Set<String>>(emptySet())
    val hiddenKeys: StateFlow<Set<String>> = _hiddenKeys.asStateFlow()

    /** 每次本地变更自增；[fetchFromServer] 仅在拉取期间未变更时才应用服务端覆盖，避免覆盖本地最新操作。 */
    private var mutationEpoch = 0
    /** [load] 触发的服务端拉取已完成（无论成功/失败）后置 true；[syncToServer] 必须等它，
     *  否则本地变更可能抢在异步拉取之前上报。 */
    private var serverReady = false

    /**
     * Both keys are rebuilt on every access, so they follow the current server user id; for id
     * "42" the hidden set lives under "official_hidden_42".
     */
    private val hiddenKey: String get() = "official_hidden_${AccountManager.currentServerUserId}"
    private val pinnedKey: String get() = "official_pinned_${AccountManager.currentServerUserId}"

    /** 先读本地刷新 Flow，再异步拉服务端偏好覆盖。 */
    fun load() {
        // An empty or missing value splits into a single blank entry that the filter drops, giving
        // an empty set; "a,,b" gives {a, b}.
        _hiddenKeys.value = SettingsManager.get(hiddenKey, "")
            .split(",").filter { it.isNotBlank() }.toSet()
        _pinnedKeys.value = SettingsManager.get(pinnedKey, "")
            .split(",").filter { it.isNotBlank() }.toSet()
        fetchFromServer()
    }

    /** 仅本地持久化置顶/隐藏，不上报服务端。 */
    private fun persistLocal() {
        SettingsManager.put(hiddenKey, _hiddenKeys.value.joinToString(","))
        SettingsManager.put(pinnedKey, _pinnedKeys.value.joinToString(","))
    }

    /** 变更后统一持久化并尝试上报服务端（用户主动操作路径）。 */
    private fun persist() {
        persistLocal()
        syncToServer()
    }

    /** 切换置顶 */
    fun togglePin(key: String) {
        mutationEpoch++
        val current = _pinnedKeys.value
        // With current {a}, togglePin("a") yields {} and togglePin("b") yields {a, b}.
        _pinnedKeys.value = if (current.contains(key)) current - key else current + key
        persist()
    }

    /** 隐藏并清空该官方会话的内存记录 */
    fun hide(key: String) {
        mutationEpoch++
        _hiddenKeys.value = _hiddenKeys.value + key
        // 隐藏时自动取消置顶，避免隐藏后仍占置顶位
        _pinnedKeys.value = _pinnedKeys.value - key
        persist()
        // Records are cleared after persisting, and only the three fixed keys matched in
        // clearRecords have anything cleared; other keys do nothing there.
        clearRecords(key)
    }

    /** 恢复已隐藏的官方会话 */
    fun restore(key: String) {
        // The hidden set is rebuilt from the persisted string before key is removed, so the result
        // follows saved state rather than the current flow value.
        mutationEpoch++
        _hiddenKeys.value = SettingsManager.get(hiddenKey, "")
            .split(",").filter { it.isNotBlank() }.toSet()
        _hiddenKeys.value = _hiddenKeys.value - key
        persist()
    }

    // ===== 服务端同步 =====

    private fun fetchFromServer() {
        if (AccountManager.currentServerUserId.isEmpty()) return
        // The epoch is captured before the request; for example, if 3 is captured and a togglePin
        // during the request makes it 4, the server result is discarded.
        val epoch = mutationEpoch
        // Mutations made while this is false are saved locally only and are not uploaded.
        serverReady = false  // 拉取期间禁止上报
        scope.launch {
            try {
                // Network exceptions become null, which skips the update, and the finally block
                // still reopens uploads.
                val resp = runCatching { ToolsRequest.get("/my/official-pref") }.getOrNull()
                if (resp?.isSuccess == true) {
                    // 拉取期间本地有变更 → 放弃覆盖，保留本地最新
                    if (mutationEpoch != epoch) {
                        if (AppConfig.App.debug) println("\uD83D\uDFE2 [$TAG] 拉取服务端偏好期间本地已变更，忽略服务端旧状态")
                        return@launch
                    }
                    // Missing fields or JSON null become empty strings, so the server can clear
                    // either set.
                    val data = resp.dataElement().jsonObject
                    val hidden = data["official_hidden"]?.jsonPrimitive?.contentOrNull.orEmpty()
                        .split(",").filter { it.isNotBlank() }.toSet()
                    val pinned = data["official_pinned"]?.jsonPrimitive?.contentOrNull.orEmpty()
                        .split(",").filter { it.isNotBlank() }.toSet()
                    _hiddenKeys.value = hidden
                    _pinnedKeys.value = pinned
                    // The server state is written locally without calling syncToServer, so it is
                    // not sent back.
                    persistLocal()
                    if (AppConfig.App.debug) println("\uD83D\uDFE2 [$TAG] 服务端偏好已应用 hidden=$hidden pinned=$pinned")
                }
            } finally {
                serverReady = true  // 拉取完成（成功/失败都允许上报）
            }
        }
    }

    private fun syncToServer() {
        // Both full sets are uploaded rather than just the changed key, so the last successful PUT
        // defines the server state.
        if (AccountManager.currentServerUserId.isEmpty()) return
        // 首次拉取未完成前不上报
        if (!serverReady) return
        // The sets are joined here, so the upload sends the state at call time even if the flows
        // change before the coroutine runs.
        val hidden = _hiddenKeys.value.joinToString(",")
        val pinned = _pinnedKeys.value.joinToString(",")
        scope.launch {
            runCatching {
                ToolsRequest.put("/my/official-pref", mapOf(
                    "official_hidden" to hidden,
                    "official_pinned" to pinned,
                ))
            }.onFailure {
                if (AppConfig.App.debug) println("\uD83D\uDFE1 [$TAG] 上报官方会话偏好失败: ${it.message}")
            }
        }
    }

    /** 清空内存中该官方会话的消息 */
    private fun clearRecords(key: String) {
        when (key) {
            "fixed_news" -> NotificationBadgeManager.clearNews()
            "fixed_pay_team" -> PayNoticeManager.clearRecords()
            "fixed_report_team" -> ReportTeamManager.clearRecords()
        }
    }
}
