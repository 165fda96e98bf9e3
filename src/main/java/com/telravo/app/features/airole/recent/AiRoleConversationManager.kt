/*
 * Keeps a process-wide list of AI role conversations and the unread badge derived from it. start
 * polls the server every minute. Local actions edit the list through update and publish, and
 * publish keeps badgeCount equal to the sum of unread. Server calls run on a Main-dispatched
 * scope. Impressions are buffered in a set and only sent by flushImpressions.
 */
package com.telravo.app.features.airole.recent

import com.telravo.app.api.AiRoleApi
import com.telravo.app.api.model.AiRoleConversation
import com.telravo.app.core.util.AppLogger
import com.telravo.app.core.util.currentTimeMillis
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
 * AI 角色会话：登录后由 App 启动轮询 /ai/role/conversations，
 * 会话列表里的 AI 角色条目与底栏角标（未读合计）都读这里。
 */
object AiRoleConversationManager {

    private const val TAG = "AiRoleConv"
    private const val POLL_MS = 60_000L

    /**
     * SupervisorJob keeps one failed launch, such as a failing mark-read call, from cancelling the
     * polling job or later launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var pollJob: Job? = null

    private val _conversations = MutableStateFlow<List<AiRoleConversation>>(emptyList())
    val conversations: StateFlow<List<AiRoleConversation>> = _conversations.asStateFlow()

    private val _badgeCount = MutableStateFlow(0)
    val badgeCount: StateFlow<Int> = _badgeCount.asStateFlow()

    /** 播放流里刷到、尚未上报的角色 id */
    private val pendingImpressions = mutableSetOf<String>()

    /** 重复调用只保留一个轮询 */
    fun start() {
        // A still-active job means polling is already running, so repeated calls do not start a
        // second loop.
        if (pollJob?.isActive == true) return
        pollJob = scope.launch {
            // Each loop refreshes first and then waits POLL_MS, so the first fetch happens
            // immediately.
            while (true) {
                refresh()
                delay(POLL_MS)
            }
        }
    }

    fun stop() {
        pollJob?.cancel()
        pollJob = null
        pendingImpressions.clear()
        // Publishing an empty list also resets the badge to 0.
        publish(emptyList())
    }

    suspend fun refresh() {
        val list = try {
            AiRoleApi.getConversations()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLogger.w(TAG) { "拉取 AI 角色会话失败: ${e.message}" }
            // On failure the previous list stays published unchanged.
            return
        }
        publish(list)
    }

    /** 进入角色播放流 / 会话：本地清零未读并告知服务端 */
    fun markRead(roleId: String) {
        // The unread count is cleared locally first, so the badge drops at once; the server call's
        // result is not checked.
        update(roleId) { it.copy(unread = 0) }
        scope.launch { AiRoleApi.markConversationRead(roleId) }
    }

    /** 会话列表长按「标为未读」：本地至少记 1 条未读 */
    fun markUnread(roleId: String) {
        // Local only; example: unread 0 becomes 1, and unread 3 stays 3.
        update(roleId) { it.copy(unread = it.unread.coerceAtLeast(1)) }
    }

    fun setPinned(roleId: String, pinned: Boolean) {
        scope.launch {
            // The pin state is changed locally only after the server confirms it.
            if (AiRoleApi.setConversationPinned(roleId, pinned)) update(roleId) { it.copy(pinned = pinned) }
        }
    }

    fun setHidden(roleId: String, hidden: Boolean) {
        scope.launch {
            // Only a successful hide removes the entry; unhiding changes nothing locally until a
            // later refresh brings the role back.
            if (AiRoleApi.setConversationHidden(roleId, hidden) && hidden) {
                publish(_conversations.value.filterNot { it.card.roleId == roleId })
            }
        }
    }

    /** AI 回复后更新该会话的最后一句；列表里还没有该角色时重新拉取 */
    fun onAiReply(roleId: String, content: String) {
        // A reply for a role missing from the list triggers a full refresh instead of a local
        // edit.
        if (_conversations.value.none { it.card.roleId == roleId }) {
            scope.launch { refresh() }
            return
        }
        update(roleId) { it.copy(lastText = content, lastTimeUnix = currentTimeMillis(), hasChat = true) }
    }

    fun reportImpression(roleId: String) {
        if (roleId.isNotBlank()) pendingImpressions += roleId
    }

    /** 离开播放流时一次性上报刷到的角色 */
    fun flushImpressions() {
        if (pendingImpressions.isEmpty()) return
        // The ids are copied and the set cleared before launching, so impressions added during the
        // upload wait for the next flush.
        val ids = pendingImpressions.toList()
        pendingImpressions.clear()
        scope.launch { AiRoleApi.reportImpressions(ids) }
    }

    private fun update(roleId: String, change: (AiRoleConversation) -> AiRoleConversation) {
        publish(_conversations.value.map { if (it.card.roleId == roleId) change(it) else it })
    }

    private fun publish(list: List<AiRoleConversation>) {
        _conversations.value = list
        // Example: unread counts 2, 0 and 3 give a badge of 5.
        _badgeCount.value = list.sumOf { it.unread }
    }
}
