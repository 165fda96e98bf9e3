/*
 * Polls the user's report records once a minute while started, keeps them newest-first by id, and
 * derives an unread badge count and the latest record time from them. Read state is a single
 * highest-read id stored in SettingsManager under a key that includes the current server user id,
 * so each account keeps its own. start runs the refresh loop, markRead raises the stored id, and
 * stop or clearRecords reset the in-memory flows. Only stop also ends polling.
 */
package com.telravo.app.features.report

import com.telravo.app.api.ReportRecordsApi
import com.telravo.app.api.model.ReportRecordItem
import com.telravo.app.core.storage.AccountManager
import com.telravo.app.core.storage.SettingsManager
import com.telravo.app.core.util.AppLogger
import com.telravo.app.features.notification.InteractionFeed
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 举报团队通知：登录后由 App 启动轮询 /my/report-records，
 * 未读数 = id 大于本地已读 id 的条数（按 server user_id 隔离）。
 */
object ReportTeamManager {

    private const val TAG = "ReportTeam"
    /**
     * The delay runs after each refresh returns, so the real period is 60 s plus the fetch time.
     */
    private const val POLL_MS = 60_000L

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var pollJob: Job? = null

    private val _records = MutableStateFlow<List<ReportRecordItem>>(emptyList())
    val records: StateFlow<List<ReportRecordItem>> = _records.asStateFlow()

    private val _badgeCount = MutableStateFlow(0)
    val badgeCount: StateFlow<Int> = _badgeCount.asStateFlow()

    /** 最新一条通知的时间（毫秒），无记录为 0 */
    private val _latestTime = MutableStateFlow(0L)
    val latestTime: StateFlow<Long> = _latestTime.asStateFlow()

    /**
     * The key is rebuilt on every read, so after an account switch it points at the new user's
     * stored id.
     */
    private val readKey: String get() = "report_team_read_id_${AccountManager.currentServerUserId}"

    /** 重复调用只保留一个轮询 */
    fun start() {
        // A cancelled or finished job fails the isActive check, which lets start launch a new
        // loop.
        if (pollJob?.isActive == true) return
        pollJob = scope.launch {
            while (true) {
                // refresh swallows ordinary errors, so one failed fetch keeps the loop alive and
                // leaves the previous records in place.
                refresh()
                delay(POLL_MS)
            }
        }
    }

    fun stop() {
        pollJob?.cancel()
        pollJob = null
        _records.value = emptyList()
        _badgeCount.value = 0
        _latestTime.value = 0L
    }

    suspend fun refresh() {
        val list = try {
            ReportRecordsApi.fetchMyRecords()
        } catch (e: CancellationException) {
            // Rethrowing cancellation lets stop() end the loop. On the JVM, coroutine cancellation
            // uses this exception type.
            throw e
        } catch (e: Exception) {
            AppLogger.w(TAG) { "拉取举报记录失败: ${e.message}" }
            return
        }
        // Sorting by id descending makes firstOrNull the highest-id record, which updateBadge and
        // latestPreview treat as the latest.
        _records.value = list.sortedByDescending { it.id }
        updateBadge()
    }

    /** 进入通知页：当前最大 id 记为已读 */
    fun markRead() {
        val maxId = _records.value.maxOfOrNull { it.id } ?: 0L
        // The stored id is only ever raised. For example, with stored 15 and a max of 12 nothing
        // changes, and an empty list gives 0 and writes nothing.
        if (maxId > SettingsManager.get(readKey, 0L)) SettingsManager.put(readKey, maxId)
        updateBadge()
    }

    /** 隐藏官方会话：标记已读并清空内存记录 */
    fun clearRecords() {
        // markRead must run before the list is cleared, otherwise maxId would be 0 and nothing
        // would be stored as read.
        markRead()
        _records.value = emptyList()
        _badgeCount.value = 0
        _latestTime.value = 0L
    }

    /** 会话列表副标题：最新一条的处理状态 */
    fun latestPreview(): String {
        val n = _records.value.firstOrNull() ?: return ""
        // Blank fields are dropped before joining, so a record with only a status shows just that
        // status, with no separator.
        return listOf(n.targetName, n.statusText).filter { it.isNotBlank() }.joinToString(" · ")
    }

    private fun updateBadge() {
        val readId = SettingsManager.get(readKey, 0L)
        // For example, with readId 10 and ids 12, 11 and 9, the badge is 2.
        _badgeCount.value = _records.value.count { it.id > readId }
        // The time comes from the highest-id record's createTime through
        // InteractionFeed.parseTimeString, and is 0 when there are no records.
        _latestTime.value = _records.value.firstOrNull()?.let { InteractionFeed.parseTimeString(it.createTime) } ?: 0L
    }
}
