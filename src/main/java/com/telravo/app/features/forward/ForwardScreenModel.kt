/*
 * Drives the forward screen. On creation it loads the stored recent forwards and the conversation
 * list, and while open it searches friends and keeps an ordered list of chosen targets. Selection
 * changes go through toggleTarget, setAllSelected and their variants into selectedTargets.
 * forwardToAll then starts one coroutine per target, running forwardToConversation or
 * forwardToFriend, which create either one merge message or one forward message per source ID and
 * send it through suspendSendForwardMessage. OpenIM callbacks become suspend calls via
 * suspendCoroutine and the callback classes in this package. Each target that succeeds is put at
 * the front of the recent-forward list, which is saved under an account-scoped key.
 */
package com.telravo.app.features.forward

import com.telravo.app.core.config.AppConfig
import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.FriendApi
import com.telravo.app.api.model.FriendSearchItem
import com.telravo.app.core.service.OpenIMService
import com.telravo.app.core.storage.AccountManager
import com.telravo.app.core.storage.SettingsManager
import com.telravo.app.core.ui.restriction.AccessGate
import com.telravo.app.core.util.AppLogger
import com.telravo.app.core.util.currentTimeMillis
import com.telravo.app.features.contacts.ContactItemUI
import com.telravo.app.features.contacts.computeSection
import com.telravo.app.features.contacts.sortedWithSection
import com.telravo.app.features.home.conversation.ConversationItemUI
import com.telravo.app.openim.MessageSendContext
import com.telravo.app.openim.MessageSendInterceptor
import com.telravo.app.openim.MessageSendScene
import com.telravo.app.openim.OpenIMConversationInfo
import com.telravo.app.openim.OpenIMConversationManager
import com.telravo.app.openim.OpenIMFriendInfo
import com.telravo.app.openim.OpenIMFriendshipManager
import com.telravo.app.openim.OpenIMLoginCallback
import com.telravo.app.openim.OpenIMMessageManager
import com.telravo.app.openim.OpenIMMessageSendCallback
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * Sends to the targets one after another, not in parallel, and collects the display names of those
 * that threw. Unlike the member forwardToAll(), a single failure makes the whole result an Error.
 * For example, with A, B, C where only B fails, the message is '已转发给 A、C', a newline, then '转发失败:
 * B', reported as Error. An empty list gives Success with an empty message. It reaches
 * _forwardResult because that flow is internal rather than private.
 */
internal suspend fun ForwardScreenModel.forwardToAll(targets: List<ForwardTarget>) {
    val succeeded = mutableListOf<String>()
    val failed = mutableListOf<String>()

    for (target in targets) {
        try {
            when (target) {
                is ForwardTarget.Conversation -> {
                    forwardToConversation(target.conv)
                }
                is ForwardTarget.Friend -> {
                    forwardToFriend(target)
                }
            }
            // Reached only when the forward call returned normally; in per-message mode that means
            // at least one message was sent or there were no source IDs.
            succeeded.add(target.showName)
        } catch (e: Exception) {
            if (AppConfig.App.debug) {
                println("🟡 [ForwardSM] 转发到 ${target.showName} 失败: ${e.message}")
            }
            failed.add(target.showName)
        }
    }

    val resultMessage = buildString {
        if (succeeded.isNotEmpty()) {
            append("已转发给 ${succeeded.joinToString("、")}")
        }
        if (failed.isNotEmpty()) {
            // isNotEmpty here belongs to the StringBuilder, so the newline is added only when a
            // success line was written first.
            if (isNotEmpty()) append("\n")
            append("转发失败: ${failed.joinToString("、")}")
        }
    }

    _forwardResult.value = if (failed.isEmpty()) {
        ForwardResult.Success(resultMessage)
    } else {
        ForwardResult.Error(resultMessage)
    }
}

/**
 * 转发页 ScreenModel
 *
 * ## 多选转发
 *
 * 支持选中最多 [MAX_SELECT_COUNT] 个目标，为每个目标创建 forward message 并发送：
 * - 逐条转发：对每条消息 `createForwardMessage(msgID)` 后逐个 sendMessage
 * - 合并转发：`createMergeMessage(title, summaries, msgIDs)` 创建合并消息后发送
 *
 * ## 转发状态追踪
 *
 * [_forwardingConversationIDs] 追踪每个目标会话的转发发送状态。
 */
class ForwardScreenModel(
    /** 待转发的消息 ID 列表（单条/多条） */
    private val sourceMsgIDs: List<String>,
    /** 待转发消息的内容预览 */
    val sourceMsgPreviews: List<String> = emptyList(),
    /** 合并转发时的标题（空表示自动生成） */
    val mergeTitle: String = "",
    /** true=合并转发，false=逐条转发 */
    val isMergeForward: Boolean = false,
) : ScreenModel {

    companion object {
        /** 最近转发记录的基础键名（按账号隔离前） */
        private const val BASE_KEY_RECENT_FORWARDS = "recent_forwards"
        /**
         * Built on every call instead of being stored, so the key is recomputed through
         * AccountManager.scopedKey each time it is read or written.
         */
        private fun keyRecentForwards(): String = AccountManager.scopedKey(BASE_KEY_RECENT_FORWARDS)

        /** 最多可选择的转发目标数量 */
        const val MAX_SELECT_COUNT = 9

        /**
         * 清除最近转发本地缓存。
         * 同时清除按账号隔离的键和基础键。
         */
        fun clearRecentForwards() {
            // Each removal runs in its own runCatching, so a failure on the scoped key does not
            // stop the base key from being removed.
            runCatching { SettingsManager.remove(keyRecentForwards()) }
            runCatching { SettingsManager.remove(BASE_KEY_RECENT_FORWARDS) }
        }
    }

    // ── JSON 序列化（用于持久化最近转发列表） ──
    private val json = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true }

    /** 第一条待转发消息 ID（无则为空串） */
    val firstSourceMsgID: String
        get() = sourceMsgIDs.firstOrNull() ?: ""

    /** 转发内容的预览文本 */
    val sourceMsgPreview: String
        get() {
            // Exactly one ID uses the caller's first preview; zero or several IDs fall through, so
            // an empty ID list yields '0条消息' in per-message mode.
            if (sourceMsgIDs.size == 1) {
                return sourceMsgPreviews.firstOrNull() ?: ""
            }
            if (isMergeForward) {
                // Uses the same fallback title as suspendCreateMergeForwardMessage, so the preview
                // matches the title the merge message is created with; for example, 3 IDs and a
                // blank title give '3条消息的聊天记录'.
                return mergeTitle.ifBlank { "${sourceMsgIDs.size}条消息的聊天记录" }
            }
            return "${sourceMsgIDs.size}条消息"
        }

    override fun onDispose() {
        super.onDispose()
    }

    // ==================================================================
    // 状态流
    // ==================================================================

    /** 搜索关键词 */
    private val _searchQuery = MutableStateFlow("")
    val searchQuery = _searchQuery.asStateFlow()

    /** 全量会话列表（最近对话 Tab 用） */
    private val _allConversations = MutableStateFlow<List<ConversationItemUI>>(emptyList())
    val allConversations = _allConversations.asStateFlow()

    /** 最近转发记录（持久化） */
    private val _recentForwards = MutableStateFlow<List<RecentForwardItem>>(emptyList())
    /**
     * Kept newest first: loadRecentForwards sorts by timestamp, and saveRecentForward puts new
     * entries at the front and caps the list at 8.
     */
    val recentForwards = _recentForwards.asStateFlow()

    // ── 多选状态 ──

    /** 已选中的转发目标列表（有序） */
    private val _selectedTargets = MutableStateFlow<List<ForwardTarget>>(emptyList())
    /**
     * Keeps insertion order; the selection functions treat two entries as the same when both id
     * and concrete class match.
     */
    val selectedTargets = _selectedTargets.asStateFlow()

    // ── Friend 搜索结果 ──

    /** 按关键词搜索的好友列表（搜索模式下） */
    private val _friendResults = MutableStateFlow<List<ContactItemUI>>(emptyList())
    /**
     * Holds search results with blank user IDs and already selected friends removed.
     */
    val friendResults = _friendResults.asStateFlow()

    /** 好友搜索加载状态 */
    private val _isSearchingFriends = MutableStateFlow(false)
    val isSearchingFriends = _isSearchingFriends.asStateFlow()

    /** 好友搜索防抖 Job */
    private var searchJob: Job? = null

    // ── 选项卡 ──

    /** 当前选项卡 */
    private val _tab = MutableStateFlow(ForwardTab.RECENT)
    val tab = _tab.asStateFlow()

    // ── 完整好友列表（通讯录 Tab 用） ──

    /** 完整好友列表（用于通讯录 Tab 分组显示） */
    private val _allFriends = MutableStateFlow<List<ContactItemUI>>(emptyList())
    val allFriends = _allFriends.asStateFlow()

    /** 好友列表是否已加载 */
    private var friendsLoaded = false

    /** 通讯录 Tab 好友列表加载状态 */
    private val _isLoadingFriends = MutableStateFlow(false)
    val isLoadingFriends = _isLoadingFriends.asStateFlow()

    /** 是否正在加载会话列表 */
    private val _isLoading = MutableStateFlow(false)
    val isLoading = _isLoading.asStateFlow()

    /** 正在转发中的会话 ID */
    private val _forwardingConversationIDs = MutableStateFlow<Set<String>>(emptySet())
    /**
     * Written by forwardToAll for the whole batch and by each send inside forwardToConversation
     * and forwardToFriend; while the set is non-empty, a new forwardToAll is refused.
     */
    val forwardingConversationIDs = _forwardingConversationIDs.asStateFlow()

    /** 是否有 forwardToAll 正在执行 */
    private var isForwardingAll = false

    /** 转发完成事件 */
    internal val _forwardResult = MutableStateFlow<ForwardResult?>(null)
    /**
     * Null means no pending outcome; toggleTarget also writes errors here, such as the
     * selection-limit message.
     */
    val forwardResult = _forwardResult.asStateFlow()

    /**
     * Recent forwards are read from settings synchronously, before the conversation load starts;
     * conversations arrive later from a coroutine, or after the readiness retry.
     */
    init {
        loadRecentForwards()
        loadConversations()
    }

    // ==================================================================
    // 搜索
    // ==================================================================

    /**
     * 更新搜索关键词。
     *
     * 根据当前 Tab 执行不同的逻辑：
     * - 最近对话：调用 [searchFriends] 远程搜索好友（300ms 防抖）
     * - 通讯录：不做远程搜索，清空搜索结果
     */
    fun updateQuery(q: String) {
        // The raw query is stored untrimmed; the searches below use the trimmed text.
        _searchQuery.value = q
        if (q.isBlank()) {
            _friendResults.value = emptyList()
            _isSearchingFriends.value = false
            // Cancelling the pending debounce stops a search for the old text from refilling the
            // results just cleared.
            searchJob?.cancel()
            return
        }
        if (_tab.value == ForwardTab.CONTACTS) {
            // 通讯录 Tab：不做远程搜索
            searchJob?.cancel()
            _friendResults.value = emptyList()
            _isSearchingFriends.value = false
            return
        }
        // 最近对话 Tab：远程好友搜索
        searchJob?.cancel()
        // Each call cancels the previous job first, so typing 'a', 'ab', 'abc' within 300 ms runs
        // a single search for 'abc', 300 ms after the last keystroke.
        searchJob = screenModelScope.launch {
            delay(300) // 防抖 300ms
            searchFriends(q.trim())
        }
    }

    /** 清空搜索关键词和好友搜索结果 */
    fun clearQuery() {
        // Cancelling first keeps a pending search from writing results after they are cleared
        // here.
        searchJob?.cancel()
        _searchQuery.value = ""
        _friendResults.value = emptyList()
        _isSearchingFriends.value = false
    }

    /**
     * 切换搜索目标 Tab。
     * - 切到通讯录：加载完整好友列表用于分组显示（仅首次）
     * - 切到其他 Tab：有搜索关键词时触发好友搜索
     * - 无论切到哪个 Tab，都取消旧的搜索任务并清空结果，避免竞态
     */
    fun selectTab(tab: ForwardTab) {
        // Re-selecting the current tab returns before anything is cancelled, so an in-flight
        // search and its results are kept.
        if (_tab.value == tab) return
        _tab.value = tab

        // 取消所有进行中的全局搜索和旧结果，即使关键词非空也防止旧结果混入新 Tab
        searchJob?.cancel()
        _isSearchingFriends.value = false
        _friendResults.value = emptyList()

        when (tab) {
            // 通讯录：加载完整好友列表
            ForwardTab.CONTACTS -> ensureFriendsLoaded()
            // 切回最近对话：如果有关键词，重新触发全局好友搜索
            else -> {
                if (_searchQuery.value.isNotBlank()) {
                    // The query is read after the delay, so text typed during the wait is searched
                    // in its latest form; the job is stored in searchJob so updateQuery can cancel
                    // it.
                    searchJob = screenModelScope.launch {
                        delay(300)
                        searchFriends(_searchQuery.value.trim())
                    }
                }
            }
        }
    }

    /** 加载完整好友列表（仅首次调用 API，后续使用缓存） */
    private fun ensureFriendsLoaded() {
        // The flag is set before the request starts, so a call made while loading or after a
        // success does nothing; only the failure branch clears it.
        if (friendsLoaded || _isLoadingFriends.value) return
        friendsLoaded = true
        _isLoadingFriends.value = true
        screenModelScope.launch {
            try {
                // Entries whose black field equals "Y" are left out.
                val list = FriendApi.getFriendList().filter { it.black != "Y" }
                // The display name is the first non-blank of remark, nickname, userNo and userId,
                // and the section is computed from that same name.
                val mapped = list.map { item ->
                    val name = item.remark.ifBlank { item.nickname.ifBlank { item.userNo.ifBlank { item.userId } } }
                    ContactItemUI(userID = item.userId, showName = name, faceURL = item.portrait, remark = item.remark, section = computeSection(name))
                }
                val sorted = mapped.sortedWithSection()
                _allFriends.value = sorted
                AppLogger.d("ForwardSM") { "完整好友列表加载 ${sorted.size} 位" }
            } catch (e: Exception) {
                // Because friendsLoaded is reset after this, the next switch to the Contacts tab
                // repeats the request.
                AppLogger.w("ForwardSM") { "加载完整好友列表失败: ${e.message}" }
                // 加载失败允许重试
                friendsLoaded = false
            } finally {
                _isLoadingFriends.value = false
            }
        }
    }

    /**
     * 根据关键词搜索好友列表（同时搜 API + OpenIM SDK 本地），
     * 两者按 userId 取并集。
     */
    private suspend fun searchFriends(keyword: String) {
        // The flag stays true across both sources and is cleared in finally, including when the
        // coroutine is cancelled.
        _isSearchingFriends.value = true
        try {
            // 依次搜两个源
            val apiFriends = try {
                FriendApi.search(keyword, false)
            } catch (e: Exception) {
                // Cancellation is rethrown, so a cancelled job ends here instead of going on to
                // the SDK search with an empty API result.
                if (e is CancellationException) throw e
                AppLogger.w("ForwardSM") { "FriendApi.search 失败: ${e.message}" }
                emptyList()
            }

            // Any failure here gives no local matches; an SDK error result already resumes with an
            // empty list.
            val imFriends = try {
                suspendSearchOpenIMFriends(keyword)
            } catch (e: Throwable) {
                emptyList()
            }
            // The SDK search cannot be cancelled while it runs, so a search cancelled meanwhile
            // stops here instead of writing stale results.
            if (!currentCoroutineContext().isActive) return

            // 按 userId 去重合并
            val apiIds = apiFriends.map { it.userId }.toSet()
            // API entries come first and keep their fields; an SDK friend is appended only when
            // its userID is not among the API results, so API [A, B] plus SDK [B, C] gives [A, B,
            // C].
            val merged = apiFriends.toMutableList()
            for (im in imFriends) {
                if (im.userID !in apiIds) {
                    // SDK matches fill only userId, nickname and portrait; the other
                    // FriendSearchItem fields keep their defaults.
                    merged.add(FriendSearchItem(
                        userId = im.userID,
                        nickname = im.nickname,
                        portrait = im.faceURL,
                    ))
                }
            }

            // Friends already selected are hidden, so with B selected the merged [A, B, C] becomes
            // [A, C]; blank user IDs are dropped too.
            val selectedIds = _selectedTargets.value
                .filterIsInstance<ForwardTarget.Friend>()
                .map { it.id }
                .toSet()
            _friendResults.value = merged
                .filter { it.userId.isNotBlank() && it.userId !in selectedIds }
                .map { it.toContactUI() }
        } catch (e: Exception) {
            AppLogger.w("ForwardSM") { "搜索好友失败: ${e.message}" }
            _friendResults.value = emptyList()
        } finally {
            _isSearchingFriends.value = false
        }
    }

    /** OpenIM SDK 本地好友搜索（suspend 封装），出错时返回空列表 */
    private suspend fun suspendSearchOpenIMFriends(keyword: String): List<OpenIMFriendInfo> =
        suspendCoroutine { cont ->
            OpenIMFriendshipManager.searchFriends(
                keywords = listOf(keyword),
                isSearchUserID = true,
                isSearchNickname = true,
                isSearchRemark = true,
                callback = SearchOpenIMFriendsCallback(cont),
            )
        }

    // ==================================================================
    // 多选目标管理
    // ==================================================================

    /**
     * 切换选中目标：已选中则取消，未选中则加入（受 [MAX_SELECT_COUNT] 限制）。
     *
     * 选中/取消时均同步更新搜索结果。
     */
    fun toggleTarget(target: ForwardTarget) {
        // Matching uses id plus concrete class, and removal then filters by reference on the
        // matched element, so an equal but separate instance passed in still deselects.
        val current = _selectedTargets.value
        val existing = current.find { it.id == target.id && it::class == target::class }
        if (existing != null) {
            // 取消选中 → 从已选列表移除
            _selectedTargets.value = current.filter { it !== existing }
            // 取消后刷新搜索结果，让该好友重新出现在列表中
            if (target is ForwardTarget.Friend && _searchQuery.value.isNotBlank()) {
                // This refresh runs immediately, without the 300 ms debounce, so the deselected
                // friend can appear in the results again.
                screenModelScope.launch { searchFriends(_searchQuery.value.trim()) }
            }
        } else {
            // The limit applies only when adding: with 9 selected, a 10th target leaves the list
            // unchanged and sets an Error result for the UI.
            if (current.size >= MAX_SELECT_COUNT) {
                _forwardResult.value = ForwardResult.Error("最多选择${MAX_SELECT_COUNT}个会话")
                return
            }
            _selectedTargets.value = current + target
            // 选中好友 → 从搜索结果中移除该好友
            if (target is ForwardTarget.Friend) {
                // The friend is removed locally instead of re-searching, matching the selected-ID
                // filter that searchFriends applies.
                _friendResults.update { it.filter { c -> c.userID != target.id } }
            }
        }
    }

    /**
     * 取消选中（不检查 MAX_SELECT_COUNT）。
     *
     * 取消后刷新搜索结果。
     */
    fun removeTarget(target: ForwardTarget) {
        // Matches by reference, so the caller must pass the exact instance held in
        // selectedTargets; an equal copy leaves the list unchanged.
        _selectedTargets.value = _selectedTargets.value.filter { it !== target }
        // 取消后刷新搜索结果，让该目标重新可选
        if (target is ForwardTarget.Friend && _searchQuery.value.isNotBlank()) {
            screenModelScope.launch { searchFriends(_searchQuery.value.trim()) }
        }
    }

    /**
     * 判断目标是否已被选中。
     */
    fun isTargetSelected(target: ForwardTarget): Boolean {
        // Uses the same id-plus-class rule as toggleTarget, so it agrees with what toggleTarget
        // would remove.
        return _selectedTargets.value.any { it.id == target.id && it::class == target::class }
    }

    /**
     * 全选/取消全选一组目标。
     */
    fun setAllSelected(targets: List<ForwardTarget>, selected: Boolean) {
        // An empty list returns early, so no flow update is emitted.
        if (targets.isEmpty()) return
        val current = _selectedTargets.value

        if (!selected) {
            // 全不选：从已选中移除所有指定目标
            val removeKeys = targets.map { it.id to it::class }.toHashSet()
            _selectedTargets.value = current.filter {
                (it.id to it::class) !in removeKeys
            }
            return
        }

        // 全选：加入未选中的目标
        val currentKeys = current.map { it.id to it::class }.toHashSet()
        // Selecting all ignores MAX_SELECT_COUNT and keeps the existing order, appending new
        // targets after the current ones.
        val toAdd = targets.filter { t -> (t.id to t::class) !in currentKeys }
        // When every target is already selected, the flow is left untouched.
        if (toAdd.isNotEmpty()) {
            _selectedTargets.value = current + toAdd
        }
    }

    /**
     * 自由选中/取消目标，不受 MAX_SELECT_COUNT 限制。
     */
    fun toggleTargetUnlimited(target: ForwardTarget) {
        // Unlike toggleTarget, this neither refreshes nor prunes the friend search results.
        val current = _selectedTargets.value
        val existing = current.find { it.id == target.id && it::class == target::class }
        _selectedTargets.value = if (existing != null) {
            current.filter { it !== existing }
        } else {
            current + target
        }
    }

    // ==================================================================
    // 转发执行
    // ==================================================================

    /**
     * 确认转发到所有已选中的目标。
     *
     * ## 转发方式
     *
     * - **逐条转发**：遍历 [sourceMsgIDs]，每条创建 forward message 分别发送
     * - **合并转发**：为每个目标创建合并消息并发送
     *
     * 转发过程中更新 [_forwardingConversationIDs]。
     */
    fun forwardToAll() {
        val targets = _selectedTargets.value
        // An empty selection only reports an Error and launches nothing.
        if (targets.isEmpty()) {
            _forwardResult.value = ForwardResult.Error("请选择转发对象")
            return
        }
        // 防止重复执行
        if (isForwardingAll || _forwardingConversationIDs.value.isNotEmpty()) return
        // Set synchronously before the launch, so a second tap before the coroutine starts is
        // rejected; invokeOnCompletion clears it however the job ends, including failure or
        // cancellation.
        isForwardingAll = true

        // Friend targets are resolved to their single-chat conversation ID here, one SDK lookup
        // each, and forwardToFriend repeats that lookup when it sends.
        screenModelScope.launch {
            // 收集所有涉及的会话 ID 标记为转发中
            val convIDs = targets.map { target ->
                when (target) {
                    is ForwardTarget.Conversation -> target.conv.conversationID
                    is ForwardTarget.Friend -> suspendGetOneConversation(target.id)
                }
            }.toSet()
            // All target conversation IDs are marked before any send starts and unmarked when all
            // targets are done. The set does not count additions, so the first finally that
            // removes an ID also clears the mark added here; isForwardingAll keeps a second
            // forwardToAll out while this one runs.
            _forwardingConversationIDs.update { it + convIDs }

            // 并发转发到所有目标
            val results = targets.map { target ->
                async {
                    // runCatching turns each target's exception into a failed Result, so one
                    // failing target does not cancel its siblings or stop awaitAll.
                    runCatching {
                        when (target) {
                            is ForwardTarget.Conversation -> forwardToConversation(target.conv)
                            is ForwardTarget.Friend -> forwardToFriend(target)
                        }
                    }
                }
            }.awaitAll()
            _forwardingConversationIDs.update { it - convIDs }

            // A target counts as successful when its forward call returned without throwing.
            val successCount = results.count { it.isSuccess }
            val failCount = results.size - successCount

            AppLogger.d("ForwardSM") { "转发完成: 成功$successCount 失败$failCount" }

            // Any single success reports Success; Error appears only when every target failed. For
            // example, with 3 targets and 2 failures the result is still Success. In per-message
            // mode a single send failure is swallowed inside the target; the target fails only
            // when no message was sent.
            if (failCount == results.size && results.isNotEmpty()) {
                _forwardResult.value = ForwardResult.Error("转发失败，请重试")
            } else {
                _forwardResult.value = ForwardResult.Success("已发送")
            }
        }.invokeOnCompletion { isForwardingAll = false }
    }

    /** 转发到单个会话（根据 isMergeForward 选择单条或合并） */
    internal suspend fun forwardToConversation(conversation: ConversationItemUI) {
        // Type 1 sends to the peer user and types 2 and 3 to the group; any other type leaves both
        // IDs empty and passes them on that way.
        val targetUserID = if (conversation.conversationType == 1) conversation.userID else ""
        val targetGroupID = if (conversation.conversationType == 2 || conversation.conversationType == 3) conversation.groupID else ""

        if (isMergeForward) {
            // 合并转发：创建单条合并消息，发送到目标会话
            val forwardMsgID = suspendCreateMergeForwardMessage()
            // A blank ID means creation failed, since suspendCreateMergeForwardMessage turns
            // exceptions into an empty string.
            if (forwardMsgID.isBlank()) throw RuntimeException("创建合并转发消息失败")

            AppLogger.d("ForwardSM") {
                "合并转发 forwardMsgID=$forwardMsgID → ${conversation.showName} convType=${conversation.conversationType}" }
            // The conversation is marked only around the send, and the finally removes the mark
            // even when the send throws.
            _forwardingConversationIDs.update { it + conversation.conversationID }
            try {
                suspendSendForwardMessage(forwardMsgID, targetUserID, targetGroupID)
            } finally {
                _forwardingConversationIDs.update { it - conversation.conversationID }
            }
        } else {
            // 逐条转发：遍历每条消息分别创建 forward message 并发送
            var sentCount = 0
            // Messages go out in sourceMsgIDs order, and each send is awaited before the next
            // forward message is created.
            for (msgID in sourceMsgIDs) {
                val forwardMsgID = suspendCreateForwardMessage(msgID)
                // A message that cannot be wrapped is skipped and does not count toward sentCount.
                if (forwardMsgID.isBlank()) {
                    AppLogger.w("ForwardSM") { "逐条转发: 跳过无法创建的消息 $msgID" }
                    continue
                }

                AppLogger.d("ForwardSM") {
                    "逐条转发 forwardMsgID=$forwardMsgID → ${conversation.showName} convType=${conversation.conversationType}" }
                _forwardingConversationIDs.update { it + conversation.conversationID }
                try {
                    suspendSendForwardMessage(forwardMsgID, targetUserID, targetGroupID)
                    sentCount++
                } catch (e: Exception) {
                    // A failed send is logged and the loop moves on, so partial delivery still
                    // counts as success for this target.
                    AppLogger.w("ForwardSM") { "逐条转发单条失败: ${e.message}" }
                } finally {
                    _forwardingConversationIDs.update { it - conversation.conversationID }
                }
            }
            // The target fails only when nothing was sent: 3 IDs with 1 sent returns normally, and
            // an empty sourceMsgIDs also returns normally and still records a recent forward.
            if (sentCount == 0 && sourceMsgIDs.isNotEmpty()) throw RuntimeException("转发消息发送失败")
        }

        // 保存到最近转发记录
        saveRecentForward(
            RecentForwardItem(
                conversationID = conversation.conversationID,
                showName = conversation.showName,
                faceURL = conversation.faceURL,
                conversationType = conversation.conversationType,
                userID = conversation.userID,
                groupID = conversation.groupID,
                timestamp = currentTimeMillis(),
            )
        )
    }

    /** 转发到单个好友（通过 getOneConversation 获取会话 ID） */
    internal suspend fun forwardToFriend(target: ForwardTarget.Friend) {
        // The lookup turns any failure into an empty string, which is checked right below.
        val convID = suspendGetOneConversation(target.id)
        if (convID.isBlank()) {
            throw RuntimeException("无法获取与 ${target.showName} 的会话")
        }

        if (isMergeForward) {
            val forwardMsgID = suspendCreateMergeForwardMessage()
            if (forwardMsgID.isBlank()) throw RuntimeException("创建合并转发消息失败")
            _forwardingConversationIDs.update { it + convID }
            try {
                // Friends are always addressed as a single chat, with the user ID in recvID and an
                // empty groupID.
                suspendSendForwardMessage(forwardMsgID, target.id, "")
            } finally {
                _forwardingConversationIDs.update { it - convID }
            }
        } else {
            var sentCount = 0
            for (msgID in sourceMsgIDs) {
                val forwardMsgID = suspendCreateForwardMessage(msgID)
                if (forwardMsgID.isBlank()) {
                    AppLogger.w("ForwardSM") { "逐条转发(好友): 跳过无法创建的消息 $msgID" }
                    continue
                }
                _forwardingConversationIDs.update { it + convID }
                try {
                    suspendSendForwardMessage(forwardMsgID, target.id, "")
                    sentCount++
                } catch (e: Exception) {
                    AppLogger.w("ForwardSM") { "逐条转发(好友)单条失败: ${e.message}" }
                } finally {
                    _forwardingConversationIDs.update { it - convID }
                }
            }
            // Same rule as for conversations: this target fails only when nothing was sent and
            // sourceMsgIDs is non-empty.
            if (sentCount == 0 && sourceMsgIDs.isNotEmpty()) throw RuntimeException("转发消息发送失败")
        }

        // The record is keyed by the resolved conversation ID with type 1, so it replaces an
        // earlier record for the same chat even when that one came from the conversation list.
        saveRecentForward(
            RecentForwardItem(
                conversationID = convID,
                showName = target.showName,
                faceURL = target.faceURL,
                conversationType = 1,
                userID = target.id,
                groupID = "",
                timestamp = currentTimeMillis(),
            )
        )
    }

    /** 通过 userID 获取单聊会话 ID（出错时为空串） */
    private suspend fun suspendGetOneConversation(peerUserID: String): String =
        suspendCoroutine { cont ->
            OpenIMConversationManager.getOneConversation(
                sourceID = peerUserID,
                sessionType = 1, // 单聊
                callback = GetOneConversationCallback(cont),
            )
        }

    /**
     * 选中指定会话并立即执行转发。
     */
    fun forwardTo(conversation: ConversationItemUI) {
        // 构建单目标列表并执行
        val target = ForwardTarget.Conversation(conversation)
        // If this conversation is already selected, toggleTarget deselects it, and forwardToAll
        // then sends only to the rest or reports the empty-selection error. If the selection is
        // full, nothing is added and forwardToAll's outcome replaces the limit error.
        toggleTarget(target)
        forwardToAll()
    }

    /** 清除转发结果状态（UI 消费后调用） */
    fun clearForwardResult() {
        // Until this runs, the same result stays in forwardResult; a new forward overwrites it.
        _forwardResult.value = null
    }

    // ==================================================================
    // 数据加载
    // ==================================================================

    /** 加载全部会话列表（最近会话 Tab 用）；IM 未就绪时 500ms 后重试一次 */
    private fun loadConversations() {
        // loginStatus 为 3 时视为 IM 已就绪
        if (!OpenIMService.isBooted || OpenIMService.loginStatus() != 3) {
            AppLogger.d("ForwardSM") { "IM 未就绪，等待就绪后重试" }
            // Only one delayed check is scheduled; if IM is still not ready after 500 ms, nothing
            // else loads the list and allConversations stays empty.
            screenModelScope.launch {
                delay(500)
                if (OpenIMService.isBooted && OpenIMService.loginStatus() == 3) {
                    loadConversationsInternal()
                }
            }
            return
        }
        loadConversationsInternal()
    }

    private fun loadConversationsInternal() {
        // The loading flag also acts as a guard, so overlapping loads do not run.
        if (_isLoading.value) return
        _isLoading.value = true
        screenModelScope.launch {
            try {
                val list = suspendGetAllConversations()
                AppLogger.d("ForwardSM") { "加载到 ${list.size} 条会话" }
                // The most recent chat comes first; an SDK error arrives as an empty list, so it
                // produces an empty list instead of reaching the catch.
                _allConversations.value = list.map { it.toUI() }.sortedByDescending { it.latestMsgSendTime }
            } catch (e: Exception) {
                // A thrown exception leaves the previous list in place.
                AppLogger.w("ForwardSM") { "加载会话失败: ${e.message}" }
            } finally {
                _isLoading.value = false
            }
        }
    }

    /** 加载最近转发记录 */
    private fun loadRecentForwards() {
        try {
            // Only the account-scoped key is read; an empty value means nothing is stored, and the
            // list stays empty.
            val raw = SettingsManager.get(keyRecentForwards(), "")
            if (raw.isNotBlank()) {
                val items = json.decodeFromString<List<RecentForwardItem>>(raw)
                // The stored order is not relied on; records are sorted again, newest first by
                // timestamp.
                _recentForwards.value = items.sortedByDescending { it.timestamp }
            }
        } catch (e: Exception) {
            AppLogger.w("ForwardSM") { "加载最近转发失败: ${e.message}" }
            // Unreadable stored data resets the list to empty; the stored value stays until the
            // next save overwrites it.
            _recentForwards.value = emptyList()
        }
    }

    /** 保存一条最近转发记录 */
    private fun saveRecentForward(item: RecentForwardItem) {
        try {
            val current = _recentForwards.value.toMutableList()
            // 去重：相同 conversationID 的旧记录移除
            current.removeAll { it.conversationID == item.conversationID }
            // The new item goes to the front. With 8 stored records and a new conversation, take
            // drops the last one; forwarding again to a stored conversation moves it to the front
            // and drops nothing.
            current.add(0, item)
            // 最多保留 8 条
            val trimmed = current.take(8)
            _recentForwards.value = trimmed
            // The in-memory list is updated before persisting, so a failing put is only logged and
            // the screen still shows the new order.
            SettingsManager.put(keyRecentForwards(), json.encodeToString(trimmed))
        } catch (e: Exception) {
            AppLogger.w("ForwardSM") { "保存最近转发失败: ${e.message}" }
        }
    }

    // ── suspend 封装：OpenIM 回调 → suspendCoroutine ──

    private suspend fun suspendGetAllConversations(): List<OpenIMConversationInfo> =
        suspendCoroutine { cont ->
            // A failed call resumes with an empty list.
            OpenIMConversationManager.getAllConversationList(GetAllConversationsCallback(cont))
        }

    /**
     * 创建单条转发消息。
     *
     * 通过 OpenIM SDK `createForwardMessage(msgID)` 创建，返回可发送的 forwardMsgID；
     * 异常时返回空串。
     */
    private suspend fun suspendCreateForwardMessage(msgID: String): String {
        // Any exception from the SDK call becomes an empty string, which callers treat as skipping
        // this message or failing the target.
        return try {
            OpenIMMessageManager.createForwardMessage(msgID)
        } catch (e: Exception) {
            AppLogger.w("ForwardSM") { "createForwardMessage 异常: ${e.message}" }
            ""
        }
    }

    /**
     * 创建合并转发消息。
     *
     * 将 [sourceMsgIDs] 对应的消息合并为一条合并转发消息。
     * 标题 [mergeTitle] 为空时自动生成；异常时返回空串。
     */
    private suspend fun suspendCreateMergeForwardMessage(): String {
        return try {
            val title = if (mergeTitle.isBlank()) {
                "${sourceMsgIDs.size}条消息的聊天记录"
            } else {
                mergeTitle
            }
            // 用消息预览构建 summaries（如内容为空则补占位）
            val summaries = sourceMsgPreviews.ifEmpty {
                // The caller's previews are used as given; only when there are none is one '[消息]'
                // placeholder made per message ID, so 3 IDs give three placeholders.
                sourceMsgIDs.map { "[消息]" }
            }
            // Returns the created message's ID; every target gets a merge of the same sourceMsgIDs
            // list.
            OpenIMMessageManager.createMergeMessage(
                title = title,
                abstractList = summaries,
                msgIDList = sourceMsgIDs,
            )
        } catch (e: Exception) {
            AppLogger.w("ForwardSM") { "createMergeMessage 异常: ${e.message}" }
            ""
        }
    }

    /**
     * Each send passes two checks before reaching the SDK and throws on any refusal, so callers
     * handle a refusal the same way as an SDK send error.
     */
    private suspend fun suspendSendForwardMessage(
        forwardMsgID: String,
        targetUserID: String,
        targetGroupID: String,
    ) {
        // ── 拦截器检查：被限制后不发送 ──
        if (!AccessGate.checkSocial()) {
            // The access gate is checked before the interceptor, so a restricted account never
            // reaches MessageSendInterceptor.
            throw RuntimeException("社交功能已被限制")
        }
        // The interceptor receives the forward scene, the created message ID and the target; a
        // false answer becomes an exception and counts as a failed send.
        val shouldSend = MessageSendInterceptor.intercept(
            MessageSendContext(
                scene = MessageSendScene.FORWARD,
                clientMsgID = forwardMsgID,
                recvID = targetUserID,
                groupID = targetGroupID,
            )
        )
        if (!shouldSend) {
            AppLogger.w("ForwardSM") { "拦截器拒绝转发 clientMsgID=$forwardMsgID" }
            throw RuntimeException("消息发送被拦截")
        }

        // Suspends until SendForwardMessageCallback resumes it; an SDK error resumes with an
        // exception that propagates to the caller.
        suspendCoroutine<Unit> { cont ->
            OpenIMMessageManager.sendMessage(
                clientMsgID = forwardMsgID,
                recvID = targetUserID,
                groupID = targetGroupID,
                offlinePushTitle = "你收到一条转发的消息",
                offlinePushDesc = "",
                callback = SendForwardMessageCallback(cont),
            )
        }
    }
}
