/*
 * Keeps a long-poll loop against the server's notification endpoint, using a version cursor that
 * is saved in settings so a restart resumes where it left off. start() loads the stored cursor and
 * the saved broadcasts, then launches pollLoop, which calls pollRequest and handleResponse until
 * stop() clears the flag and cancels the job. quickCheck() runs one short extra poll on the same
 * scope, so handleResponse is synchronized. Only system broadcasts are acted on: they are written
 * to the database, put at the front of the cachedBroadcasts flow, and raise the news badge unless
 * this is the first sync with no stored cursor.
 */
package com.telravo.app.features.notification

import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.createPlatformEngine
import com.telravo.app.core.storage.AccountManager
import com.telravo.app.core.storage.ChatDatabaseManager
import com.telravo.app.core.storage.SettingsManager
import com.telravo.app.core.util.AppLogger
import com.telravo.app.core.util.currentTimeMillis

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 通知长轮询管理器
 */
object NotificationPollManager {

    private const val TAG = "NotifPoll"
    private const val POLL_PATH = "/notification/poll"
    /**
     * Server-side wait for a normal poll, and also the upper bound that pollRequest clamps any
     * requested timeout to.
     */
    private const val POLL_TIMEOUT_SEC = 25
    /**
     * Pause after a failed poll, so an unreachable server is not retried in a tight loop.
     */
    private const val ERROR_BACKOFF_MS = 5_000L
    private const val KEY_LAST_VERSION = "notif_poll_last_version"

    /**
     * With a SupervisorJob, a failure in one launched coroutine, such as a quickCheck, does not
     * cancel the polling loop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var pollingJob: Job? = null
    /**
     * Guards start/stop against repeats and is rechecked by pollLoop on each pass.
     */
    private var isPolling = false
    /**
     * Created on first use by getPollingClient and reused for every later request.
     */
    private var pollingClient: HttpClient? = null

    /** 本地最新版本号：持久化写入 SettingsManager。 */
    internal var lastVersion: Long = 0L

    /** 本地尚无已存 version 时为 true：首轮同步的广播只入库，不增加角标。 */
    private var baselineSeedPending = false

    /**
     * Newest first; a new list is assigned on every change so collectors are notified.
     */
    private val _cachedBroadcasts = MutableStateFlow<List<PollNotification>>(emptyList())
    val cachedBroadcasts: StateFlow<List<PollNotification>> = _cachedBroadcasts.asStateFlow()

    // ─── 公开 API ──────────────────────────────────────────────────

    fun start() {
        if (isPolling) {
            AppLogger.d(TAG) { "轮询已在运行，忽略重复 start" }
            return
        }

        // -1 marks that no cursor was ever saved, e.g. -1 gives baselineSeedPending = true and
        // lastVersion = 0.
        val stored = SettingsManager.get(KEY_LAST_VERSION, -1L)
        baselineSeedPending = (stored < 0L)
        lastVersion = stored.coerceAtLeast(0L)

        // Loaded before the loop starts, so history is visible before any new broadcast is
        // prepended.
        loadBroadcastsFromDb()

        isPolling = true
        AppLogger.d(TAG) { "启动长轮询，起始 version=$lastVersion baselineSeed=$baselineSeedPending" }

        pollingJob = scope.launch {
            pollLoop()
        }
    }

    fun stop() {
        if (!isPolling) return
        isPolling = false
        // Cancelling interrupts the suspended request; pollLoop sees CancellationException and
        // exits.
        pollingJob?.cancel()
        pollingJob = null
        AppLogger.d(TAG) { "停止长轮询" }
    }

    fun quickCheck() {
        if (!isPolling) return
        scope.launch {
            try {
                AppLogger.d(TAG) { "快速检查: version=$lastVersion timeout=5" }
                // Uses a 5-second server wait instead of 25, sharing lastVersion and the response
                // handling with the main loop.
                val responseBody = pollRequest(lastVersion, timeout = 5)
                handleResponse(responseBody)
            } catch (e: CancellationException) {
                return@launch
            } catch (e: Exception) {
                AppLogger.w(TAG) { "快速检查失败: ${e.message}" }
            }
        }
    }

    fun reloadFromDb() {
        loadBroadcastsFromDb()
    }

    // ─── 核心轮询循环 ──────────────────────────────────────────────

    private suspend fun pollLoop() {
        while (isPolling) {
            try {
                val responseBody = pollRequest(lastVersion, timeout = POLL_TIMEOUT_SEC)
                handleResponse(responseBody)
            } catch (e: CancellationException) {
                break
            } catch (e: Exception) {
                AppLogger.w(TAG) { "轮询中断，${ERROR_BACKOFF_MS}ms 后重试: ${e.message}" }
                // Any other error, including a parse exception or an HTTP failure, waits here and
                // then retries with the same cursor.
                delay(ERROR_BACKOFF_MS)
            }
        }
    }

    private suspend fun pollRequest(version: Long, timeout: Int): String {
        val client = getPollingClient()
        val url = AppConfig.Api.baseUrl + POLL_PATH
        val token = resolveToken()
        val response: HttpResponse = client.get(url) {
            parameter("version", version)
            // Keeps the value within 1..25, e.g. 60 becomes 25 and 0 becomes 1.
            parameter("timeout", timeout.coerceIn(1, POLL_TIMEOUT_SEC))
            if (token.isNotEmpty()) {
                header(HttpHeaders.Authorization, token)
            }
        }
        return response.bodyAsText()
    }

    /**
     * The loop and quickCheck can both reach this at once, so the cursor update and the filtering
     * are serialized.
     */
    @Synchronized
    internal fun handleResponse(body: String) {
        val response = PollNotificationPayload.parseResponse(body)
        if (response == null) {
            AppLogger.w(TAG) { "响应解析失败，body=${body.take(200)}" }
            return
        }

        // A response without data leaves the cursor and the baseline flag unchanged.
        val payload = response.data ?: return
        val newVersion = payload.latestVersion
        // The old cursor is kept for filtering: with previous 10 and items 9..13, only 11, 12 and
        // 13 are handled.
        val previousVersion = lastVersion
        lastVersion = newVersion
        // Saved before the items are processed, so a crash afterwards does not replay them.
        SettingsManager.put(KEY_LAST_VERSION, lastVersion)

        if (payload.hasNew) {
            AppLogger.d(TAG) { "收到 ${payload.notifications.size} 条新通知，latestVersion=$lastVersion" }
            payload.notifications.forEach { notif ->
                if (notif.version > previousVersion) {
                    handleNotification(notif)
                }
            }
        }

        // Cleared after the first response that carries data, so badge counting starts from the
        // next batch.
        baselineSeedPending = false
    }

    // ─── 单条通知处理 ──────────────────────────────────────────────

    private fun handleNotification(notif: PollNotification) {
        val pl = notif.payload ?: return

        AppLogger.d(TAG) { "通知 #${notif.version}: kind=${pl.kind} title=${pl.title} subtitle=${pl.subtitle}" }

        // Other kinds are only logged.
        if (pl.isSystemBroadcast) {
            // During the first seed, broadcasts are stored without raising the badge.
            if (!baselineSeedPending) {
                NotificationBadgeManager.incrementNewsBadge()
            }
            persistBroadcast(notif)
        }
    }

    // ─── 广播持久化 ──────────────────────────────────────────────

    private fun persistBroadcast(notif: PollNotification) {
        val pl = notif.payload ?: return
        val serverUserId = AccountManager.getCurrentServerUserId()
        // Without a logged-in server user, the broadcast is neither stored nor cached.
        if (serverUserId.isEmpty()) return

        try {
            ChatDatabaseManager.getInstance().insertBroadcast(
                id = pl.id,
                title = pl.title,
                subtitle = pl.subtitle,
                cover = pl.cover,
                detailUrl = pl.detailUrl,
                createdAt = notif.createdAt,
                receiveTime = currentTimeMillis(),
                current = serverUserId
            )

            val current = _cachedBroadcasts.value.toMutableList()
            // Removes any earlier copy with the same payload id, so a rebroadcast moves to the
            // front instead of appearing twice.
            current.removeAll { it.payload?.id == pl.id }
            current.add(0, notif)
            _cachedBroadcasts.value = current
        } catch (e: Exception) {
            AppLogger.w(TAG) { "持久化广播失败: ${e.message}" }
        }
    }

    private fun loadBroadcastsFromDb() {
        try {
            val serverUserId = AccountManager.getCurrentServerUserId()
            if (serverUserId.isEmpty()) {
                AppLogger.w(TAG) { "loadBroadcastsFromDb: current serverUserId 为空，跳过加载" }
                return
            }

            val list = ChatDatabaseManager.getInstance().loadAllBroadcasts(serverUserId)
            // Replaces the whole cache with the database rows for the current user.
            _cachedBroadcasts.value = list
            AppLogger.d(TAG) { "从 DB 加载 ${list.size} 条历史广播" }
        } catch (e: Exception) {
            AppLogger.w(TAG) { "从 DB 加载广播失败: ${e.message}" }
        }
    }

    // ─── 私有工具 ──────────────────────────────────────────────────

    private fun getPollingClient(): HttpClient {
        pollingClient?.let { return it }

        val client = HttpClient(createPlatformEngine()) {
            install(HttpTimeout) {
                // Client limits of 35 s leave 10 s of room above the 25 s server wait, so a normal
                // long poll is not cut off by the client.
                requestTimeoutMillis = 35_000
                connectTimeoutMillis = 10_000
                socketTimeoutMillis = 35_000
            }
        }
        pollingClient = client
        return client
    }

    private fun resolveToken(): String {
        val raw = SettingsManager.get("auth_token", "")
        if (raw.isEmpty()) return ""
        // Adds the scheme only when it is missing, e.g. "abc" becomes "Bearer abc", while "bearer
        // abc" is kept as is.
        return if (raw.startsWith("Bearer ", ignoreCase = true)) raw else "Bearer $raw"
    }
}
