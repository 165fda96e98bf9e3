/*
 * Backs a chat page that opens on one anchored message. It loads the messages on both sides of
 * that anchor, pages further in either direction, and sends plain text from an input box whose
 * draft is restored on open and saved on request. On construction, init restores the draft and
 * starts the context load. It then refreshes the title, subtitle and VIP data through the group or
 * friend API, reads the mute state, and subscribes to the app event bus. All results are published
 * as StateFlows. The _messages list is only replaced by the initial merge or by a page merge, and
 * _isLoading gates both paging directions.
 */
package com.telravo.app.features.chat.readonly

import androidx.compose.ui.text.input.TextFieldValue
import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.FriendApi
import com.telravo.app.api.GroupApi
import com.telravo.app.api.model.ChatGroup
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.event.AppEvent
import com.telravo.app.core.event.AppEventBus
import com.telravo.app.core.storage.AccountManager
import com.telravo.app.core.storage.ChatDatabaseManager
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.ui.restriction.AccessGate
import com.telravo.app.features.chat.ChatDraftStore
import com.telravo.app.features.chat.MessageItemUI
import com.telravo.app.openim.MessageSendContext
import com.telravo.app.openim.MessageSendInterceptor
import com.telravo.app.openim.MessageSendScene
import com.telravo.app.openim.OpenIMConversationManager
import com.telravo.app.openim.OpenIMLoginCallback
import com.telravo.app.openim.OpenIMMessageInfo
import com.telravo.app.openim.OpenIMMessageManager
import com.telravo.app.openim.OpenIMMessageSendCallback
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * 只读聊天页 ScreenModel（引用跳转）
 *
 * ## 职责
 * - 拉锚点前后的消息，支持向上/向下分页
 * - 发送文本消息、输入草稿保存/恢复、发送拦截器
 *
 * 与 ChatScreenModel 的区别：
 * - **不订阅** 实时消息推送，只通过全局同步事件补数据
 * - 锚点作为构造参数注入，页面 init 时一次性拉取前后消息
 */
class ReadOnlyChatScreenModel(
    internal val conversationID: String,
    internal val anchorClientMsgID: String,
    internal val isGroup: Boolean,
    initialTitle: String = "",
    initialFaceURL: String = "",
    initialDraftText: String = ""
) : ScreenModel {

    /**
     * INITIAL_PAGE_SIZE is requested on each side of the anchor, so the first list holds at most
     * 20 + 1 + 20 = 41 messages. Each later page adds at most PAGE_SIZE.
     */
    companion object {
        /** 初始上下文拉取数量（前N条+锚点+后N条） */
        private const val INITIAL_PAGE_SIZE = 20
        /** 上下翻页单次拉取数量 */
        private const val PAGE_SIZE = 10
    }

    /** 初始上下文加载 Job（重新加载时取消旧的） */
    private var loadJob: Job? = null

    // ── 对端标题信息 ──
    private val _peerName = MutableStateFlow(initialTitle)
    /**
     * Starts from the route's title snapshot and is overwritten only by non-blank values from
     * refreshPeerMeta.
     */
    val peerName: StateFlow<String> = _peerName.asStateFlow()

    private val _peerFaceURL = MutableStateFlow(initialFaceURL)
    val peerFaceURL: StateFlow<String> = _peerFaceURL.asStateFlow()

    // ── 副标题：群公告 / 用户简介 ──
    private val _peerSubtitle = MutableStateFlow("")
    /**
     * Stays empty until refreshPeerMeta succeeds, then always holds either real text or a fixed
     * placeholder.
     */
    val peerSubtitle: StateFlow<String> = _peerSubtitle.asStateFlow()

    // ── 昵称颜色判定：对端 VIP（单聊）── 群聊恒为 false
    private val _isPeerVip = MutableStateFlow(false)
    val isPeerVip: StateFlow<Boolean> = _isPeerVip.asStateFlow()
    /** 对端 VIP 等级；0 = 非 VIP 或未拉取（群聊恒 0） */
    private val _peerVipLevel = MutableStateFlow(0L)
    val peerVipLevel: StateFlow<Long> = _peerVipLevel.asStateFlow()

    // ── 昵称颜色判定：群主 VIP（群聊）── 单聊恒为 false
    private val _isGroupOwnerVip = MutableStateFlow(false)
    val isGroupOwnerVip: StateFlow<Boolean> = _isGroupOwnerVip.asStateFlow()

    // ── 消息列表（含锚点+前后N条）──
    // invariant：_messages 始终按 sendTime 升序；每个合并点都 distinct + sort。
    internal val _messages = MutableStateFlow<List<MessageItemUI>>(emptyList())
    /**
     * Each merge dedupes by clientMsgID and sorts by sendTime, so the first element is the oldest
     * and the last is the newest. loadMoreOlder and loadMoreNewer rely on this to choose their
     * start IDs.
     */
    val messages = _messages.asStateFlow()

    // ── 是否正在加载更多 ──
    private val _isLoading = MutableStateFlow(false)
    /**
     * A single flag is shared by the initial load and both paging directions, so at most one page
     * request can start while another is running.
     */
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    // ── 是否还有更早的消息 ──
    private val _hasMoreOlder = MutableStateFlow(true)
    /**
     * Both hasMore flags start true and are set to the negation of the Boolean in each page
     * result. A failed or empty callback reports true there, which turns the flag off for that
     * direction.
     */
    val hasMoreOlder: StateFlow<Boolean> = _hasMoreOlder.asStateFlow()

    // ── 是否还有更新的消息 ──
    private val _hasMoreNewer = MutableStateFlow(true)
    val hasMoreNewer: StateFlow<Boolean> = _hasMoreNewer.asStateFlow()

    /** 初始上下文是否已加载完成（UI 用于决定显示加载态还是消息列表） */
    private val _initialLoaded = MutableStateFlow(false)
    val initialLoaded: StateFlow<Boolean> = _initialLoaded.asStateFlow()

    // ── 输入框文本（带光标）──
    internal val _inputText = MutableStateFlow(TextFieldValue(""))
    val inputText: StateFlow<TextFieldValue> = _inputText.asStateFlow()

    // ── 禁言状态（单聊永远 false；群禁言 / 成员被禁言 → true）──
    /** 当前会话对我是否被禁言；true 时 sendText 拦截并 toast 提示 */
    private val _isMuted = MutableStateFlow(false)
    val isMuted: StateFlow<Boolean> = _isMuted.asStateFlow()
    /** 禁言横幅展示文本（"全员禁言中" / "你已被禁言"），非禁言时为空 */
    private val _muteReason = MutableStateFlow("")
    val muteReason: StateFlow<String> = _muteReason.asStateFlow()

    /**
     * Order matters. The draft is set before any load, and a blank anchor skips fetching entirely
     * while still marking the page loaded, so the UI shows an empty list instead of a spinner.
     */
    init {
        // 恢复草稿：优先用外部传入的 initialDraftText；若未传则从 ChatDraftStore 兜底。
        val restored = initialDraftText.ifBlank { ChatDraftStore.get(conversationID) }
        if (restored.isNotBlank()) {
            _inputText.value = TextFieldValue(restored)
        }

        if (anchorClientMsgID.isNotBlank()) {
            loadInitialContext()
        } else {
            _initialLoaded.value = true
        }
        // 异步刷新对端标题信息：补全 _peerName/_peerFaceURL
        refreshPeerMeta()
        // 禁言状态：单聊不查；群聊查本地群信息的 configSpeak + memberSpeak
        refreshMuteStatus()
        // 监听全局同步事件
        observeSyncEvents()
    }

    // ====== 输入框交互 ======

    /**
     * 输入框内容变化回调
     *
     * @param value 新的 TextFieldValue（包含文本 + 选区/光标）
     */
    fun onInputChanged(value: TextFieldValue) {
        _inputText.value = value
    }

    // ====== 草稿保存 / 恢复 ======

    /**
     * 保存输入框草稿（页面销毁/导航前调用）
     */
    fun saveDraft() {
        // The text is trimmed, so a whitespace-only input is saved as an empty draft. The local
        // store is written synchronously, while the conversation-level call ignores both success
        // and error.
        val text = _inputText.value.text.trim()
        ChatDraftStore.set(conversationID, text)
        OpenIMConversationManager.setConversationDraft(conversationID, text, SaveDraftCallback(text))
    }

    /**
     * 清空草稿（发送成功后调用）
     */
    internal fun clearDraft() {
        // Clears both the local store and the conversation draft, mirroring saveDraft with an
        // empty string.
        ChatDraftStore.set(conversationID, "")
        OpenIMConversationManager.setConversationDraft(conversationID, "", ClearDraftCallback())
    }

    // ====== 发消息 ======

    /**
     * 发送文本消息（纯文本）
     *
     * @param onSuccessScrollToBottom 发送成功后滚到底的回调
     */
    fun sendText(onSuccessScrollToBottom: () -> Unit = {}) {
        // The checks up to the mute test run synchronously on the caller. Any of them returning
        // leaves the input untouched.
        val text = _inputText.value.text.trim()
        if (text.isBlank()) return
        // 社交交互鉴权
        if (!AccessGate.checkSocial()) return
        // 禁言态：本地拦截并提示
        if (_isMuted.value) {
            if (AppConfig.App.debug) println("🟡 [ReadOnlyChatSM] 禁言中，拦截发送 reason=${_muteReason.value}")
            // Falls back to a generic message when the mute reason is blank.
            AppToast.show(_muteReason.value.ifBlank { "禁言中，无法发送消息" })
            return
        }

        screenModelScope.launch {
            try {
                // Exactly one target is filled. Single chats send with an empty groupID, and group
                // chats send with an empty recvID.
                val recvID = if (isGroup) "" else resolvePeerUserID(conversationID, getCurrentUserID())
                val groupID = if (isGroup) resolveGroupID(conversationID) else ""

                // 消息发送拦截器
                val sendResult = MessageSendInterceptor.interceptDetail(
                    MessageSendContext(
                        scene = MessageSendScene.TEXT,
                        clientMsgID = "",
                        recvID = recvID,
                        groupID = groupID,
                        textPreview = text
                    )
                )
                // When the interceptor refuses, a toast is shown only if it supplied a reason. The
                // input is kept either way.
                if (!sendResult.allowed) {
                    if (AppConfig.App.debug) println("🟡 [ReadOnlyChatSM] 拦截器拒绝发送 reason=${sendResult.reason}")
                    if (sendResult.reason.isNotEmpty()) AppToast.show(sendResult.reason)
                    return@launch
                }

                // createTextMessage 返回 String clientMsgID
                val clientMsgID = OpenIMMessageManager.createTextMessage(text)
                // A blank ID stops the send silently and keeps the typed text.
                if (clientMsgID.isBlank()) {
                    if (AppConfig.App.debug) println("🟡 [ReadOnlyChatSM] createTextMessage 返回空 clientMsgID")
                    return@launch
                }

                // 发送消息（单聊传 receiver；群聊传 groupID；推送摘要取前 40 字）
                OpenIMMessageManager.sendMessage(
                    clientMsgID,
                    recvID,
                    groupID,
                    "",
                    text.take(40),
                    // Success adds the sent message, clears the input and both drafts, then asks
                    // the UI to scroll. On failure the text stays in the box for another attempt.
                    ReadOnlyChatSendTextCallback(this@ReadOnlyChatScreenModel, onSuccessScrollToBottom)
                )
            } catch (e: Exception) {
                // This catches exceptions from ID resolution, the interceptor and message
                // creation, so a failed send never escapes the launched coroutine.
                if (AppConfig.App.debug) println("🟡 [ReadOnlyChatSM] sendText 异常: ${e.message}")
            }
        }
    }

    /** 获取当前登录用户 ID */
    internal fun getCurrentUserID(): String {
        return AccountManager.getCurrentServerUserId()
    }

    /**
     * 监听全局同步事件
     *
     * ReadOnly 页不订阅实时推送，需通过全局事件感知后端同步完成，
     * 必要时重新拉取锚点前后的消息或刷新禁言状态。
     */
    private fun observeSyncEvents() {
        // The collector runs for the lifetime of screenModelScope, and each event is handled in
        // order on it.
        screenModelScope.launch {
            AppEventBus.events.collect { event ->
                when (event) {
                    is AppEvent.SyncFinish -> {
                        // A sync reloads only when the list is still empty, for example after the
                        // first fetch returned nothing. A non-empty list is never refreshed by
                        // sync events.
                        if (_messages.value.isEmpty() && anchorClientMsgID.isNotBlank()) {
                            loadInitialContext()
                        }
                    }
                    is AppEvent.GroupMemberInfoChanged -> {
                        // 成员变更影响禁言判定
                        if (isGroup && event.info.groupID == resolveGroupID(conversationID)) {
                            // Compares against the conversation ID with its sg_ prefixes stripped,
                            // the same form used for the group API and database lookups.
                            refreshMuteStatus()
                        }
                    }
                    is AppEvent.GroupMemberDeleted -> {
                        // 群成员列表变化可能影响当前用户禁言状态，重算一次
                        if (isGroup && event.info.groupID == resolveGroupID(conversationID)) {
                            refreshMuteStatus()
                        }
                    }
                    is AppEvent.GroupInfoChanged -> {
                        // 当前群的群信息变化时，重刷 meta + 禁言态
                        if (isGroup && event.info.groupID == resolveGroupID(conversationID)) {
                            // Meta is refreshed first, and it already applies the mute fields
                            // returned by the group API. refreshMuteStatus then rereads them from
                            // the local database.
                            refreshPeerMeta()
                            refreshMuteStatus()
                        }
                    }
                    is AppEvent.SyncFailed -> {
                        // Sync errors are only logged and change no state.
                        if (AppConfig.App.debug) println("⚠ [ReadOnlyChatSM] 同步错误")
                    }
                    else -> {
                        // 只读页不关注
                    }
                }
            }
        }
    }

    // ====== 分页加载 ======

    /**
     * 加载更早的消息（向上翻页）
     * 用最早一条消息的 clientMsgID 作 startClientMsgID 拉取更早的 PAGE_SIZE 条
     */
    fun loadMoreOlder() {
        // An empty list also stops paging, because there is no oldest clientMsgID to start from.
        if (_isLoading.value || !_hasMoreOlder.value) return
        val oldestMsg = _messages.value.firstOrNull()
        val startID = oldestMsg?.clientMsgID ?: return
        screenModelScope.launch { fetchOlderPage(startID) }
    }

    /**
     * 加载更新的消息（向下翻页）
     * 用最新一条消息的 clientMsgID 作 startClientMsgID 拉取更新的 PAGE_SIZE 条
     */
    fun loadMoreNewer() {
        // This mirrors loadMoreOlder but starts from the newest message, which is the last element
        // because the list is sorted ascending.
        if (_isLoading.value || !_hasMoreNewer.value) return
        val latestMsg = _messages.value.lastOrNull()
        val startID = latestMsg?.clientMsgID ?: return
        screenModelScope.launch { fetchNewerPage(startID) }
    }

    // ====== 初始上下文加载 ======

    /**
     * 初始化上下文加载：前N条（older）+ 锚点 + 后N条（newer）合并展示。
     * finally 确保 _initialLoaded 最终被置为 true，避免 UI 一直停在加载态。
     */
    private fun loadInitialContext() {
        // Cancelling the previous job keeps a sync-triggered reload from racing an earlier initial
        // load.
        loadJob?.cancel()
        loadJob = screenModelScope.launch {
            _isLoading.value = true
            try {
                val (older, newer, anchor) = kotlinx.coroutines.coroutineScope {
                    // The three lookups run in parallel inside coroutineScope. None of the
                    // wrappers resumes with an exception, so errors arrive as empty results
                    // instead of failures.
                    val olderDef = async { suspendGetOlder(anchorClientMsgID, INITIAL_PAGE_SIZE) }
                    val anchorDef = async { suspendFindOne(anchorClientMsgID) }
                    val newerDef = async { suspendGetNewer(anchorClientMsgID, INITIAL_PAGE_SIZE) }
                    val olderResult = olderDef.await()
                    val anchorResult = anchorDef.await()
                    val newerResult = newerDef.await()
                    // The Triple is ordered older, newer, anchor to match the destructuring above.
                    Triple(olderResult, newerResult, anchorResult)
                }

                val selfID = getCurrentUserID()
                val olderUI = older.first.map { it.toUI(selfID, isGroup) }
                val newerUI = newer.first.map { it.toUI(selfID, isGroup) }
                val anchorUI = anchor?.toUI(selfID, isGroup)

                // 合并：older + anchor + newer
                val combined = (olderUI + listOfNotNull(anchorUI) + newerUI)
                    .distinctBy { it.clientMsgID }
                    .sortedBy { it.sendTime }

                // If the anchor is also returned in a neighbour page, distinctBy keeps the copy
                // that comes first in the concatenation. For example, 20 older, the anchor and 20
                // newer with no overlap give 41 items. If the anchor is missing, only its
                // neighbours are shown.
                _messages.value = combined
                // The Boolean in each result means the end was reached, so hasMore is its
                // negation.
                _hasMoreOlder.value = !older.second
                _hasMoreNewer.value = !newer.second

                if (AppConfig.App.debug) {
                    println(
                        "🟢 [ReadOnlyChatSM] initial loaded: older=${olderUI.size}, newer=${newerUI.size}, " +
                                "anchorHit=${anchorUI != null}, total=${combined.size}, " +
                                "hasMoreOlder=${_hasMoreOlder.value}, hasMoreNewer=${_hasMoreNewer.value}"
                    )
                }
            } catch (e: Exception) {
                if (AppConfig.App.debug) println("🟡 [ReadOnlyChatSM] loadInitialContext 失败: ${e.message}")
            } finally {
                // finally runs even on cancellation or failure, so _initialLoaded ends up true and
                // the loading flag is released.
                _isLoading.value = false
                _initialLoaded.value = true
            }
        }
    }

    /**
     * An empty page leaves the list unchanged but still updates hasMoreOlder from the result.
     */
    private suspend fun fetchOlderPage(startClientMsgID: String) {
        _isLoading.value = true
        try {
            val result = suspendGetOlder(startClientMsgID, PAGE_SIZE)
            val raw = result.first
            if (raw.isNotEmpty()) {
                val selfID = getCurrentUserID()
                val olderUI = raw.map { it.toUI(selfID, isGroup) }
                // 维护升序：olderUI(更早, 前置) + existing(较晚)，再 distinct + sort 兜底
                val existing = _messages.value
                // With fetched pages placed first, distinctBy keeps the fetched copy of any
                // duplicate. sortedBy is stable, so messages with equal sendTime keep their
                // concatenation order.
                val combined = (olderUI + existing)
                    .distinctBy { it.clientMsgID }
                    .sortedBy { it.sendTime }
                _messages.value = combined
            }
            // An error result reports true here, so this direction stops paging after one failed
            // request.
            _hasMoreOlder.value = !result.second
        } catch (e: Exception) {
            if (AppConfig.App.debug) println("🟡 [ReadOnlyChatSM] fetchOlderPage 失败: ${e.message}")
        } finally {
            _isLoading.value = false
        }
    }

    /**
     * This is the same flow as fetchOlderPage, applied to the newer side of the list.
     */
    private suspend fun fetchNewerPage(startClientMsgID: String) {
        _isLoading.value = true
        try {
            val result = suspendGetNewer(startClientMsgID, PAGE_SIZE)
            val raw = result.first
            if (raw.isNotEmpty()) {
                val selfID = getCurrentUserID()
                val newerUI = raw.map { it.toUI(selfID, isGroup) }
                // 维护升序：existing(较早) + newerUI(更晚, 后置)，再 distinct + sort 兜底
                val existing = _messages.value
                // Existing entries come first here, so on a duplicate clientMsgID the copy already
                // on screen is kept.
                val combined = (existing + newerUI)
                    .distinctBy { it.clientMsgID }
                    .sortedBy { it.sendTime }
                _messages.value = combined
            }
            // A failed request turns off only hasMoreNewer and leaves the older direction
            // untouched.
            _hasMoreNewer.value = !result.second
        } catch (e: Exception) {
            if (AppConfig.App.debug) println("🟡 [ReadOnlyChatSM] fetchNewerPage 失败: ${e.message}")
        } finally {
            _isLoading.value = false
        }
    }

    // ====== suspend 包装：SDK 回调 → suspendCoroutine ======

    /** getAdvancedHistoryMessageList 回调 → 协程包装 */
    internal suspend fun suspendGetOlder(startClientMsgID: String, count: Int): Pair<List<OpenIMMessageInfo>, Boolean> =
        suspendCoroutine { continuation ->
            OpenIMMessageManager.getAdvancedHistoryMessageList(
                conversationID = conversationID,
                startClientMsgID = startClientMsgID,
                count = count,
                // An error resumes with an empty, ended result so the coroutine never hangs and
                // paging stops in this direction.
                callback = ReadOnlyChatGetOlderCallback(continuation)
            )
        }

    /** getAdvancedHistoryMessageListReverse 回调 → 协程包装 */
    internal suspend fun suspendGetNewer(startClientMsgID: String, count: Int): Pair<List<OpenIMMessageInfo>, Boolean> =
        suspendCoroutine { continuation ->
            OpenIMMessageManager.getAdvancedHistoryMessageListReverse(
                conversationID = conversationID,
                startClientMsgID = startClientMsgID,
                count = count,
                // Same handling as suspendGetOlder, through the reverse history call.
                callback = ReadOnlyChatGetNewerCallback(continuation)
            )
        }

    /** 单条拉取 → 协程包装 */
    internal suspend fun suspendFindOne(clientMsgID: String): OpenIMMessageInfo? =
        suspendCoroutine { continuation ->
            // Only the first match is used. No match or an error yields null, and the merge then
            // omits the anchor.
            OpenIMMessageManager.findMessageList(this@ReadOnlyChatScreenModel.conversationID, listOf(clientMsgID), ReadOnlyChatFindOneCallback(continuation))
        }

    // ============================================================
    // 对端标题信息：路由参数只带快照，标题可能是旧的；
    // 这里用 API 拉一次最新数据覆盖到 _peerName / _peerFaceURL
    // ============================================================
    private fun refreshPeerMeta() {
        // Without a login no request is made, and the title keeps the values passed in the route.
        if (!AccountManager.isLoggedIn()) return
        screenModelScope.launch {
            try {
                if (isGroup) {
                    val groupID = resolveGroupID(conversationID)
                    // A conversation ID that strips down to blank produces no group request.
                    if (groupID.isBlank()) return@launch
                    val group = GroupApi.getInfo(groupID)
                    // Blank API fields never overwrite the existing title or avatar.
                    if (group.groupName.isNotBlank()) _peerName.value = group.groupName
                    if (group.portrait.isNotBlank()) _peerFaceURL.value = group.portrait
                    // An empty notice is replaced by a fixed placeholder, so the subtitle is never
                    // blank after a successful fetch.
                    _peerSubtitle.value = group.notice.ifBlank { "暂无通知" }
                    // 群主 VIP → 群消息 header 昵称高亮
                    _isGroupOwnerVip.value = group.ownerIsVip
                    // 禁言状态：使用 REST 刚返回的 configSpeak / memberSpeak 覆盖
                    applyMuteStatus(group)
                } else {
                    val peerUserID = resolvePeerUserID(conversationID, getCurrentUserID())
                    // resolvePeerUserID returns blank for malformed IDs, and the refresh then
                    // stops.
                    if (peerUserID.isBlank()) return@launch
                    // 官方账号不拉取
                    if (peerUserID.startsWith("official")) return@launch
                    // A null result leaves all peer fields unchanged.
                    val friend = FriendApi.getInfo(peerUserID, showError = false)
                    if (friend != null) {
                        // 优先级：备注 > 昵称
                        val remark = friend.remark
                        // A non-blank remark wins, and otherwise the nickname is used. If both are
                        // blank, the route title stays.
                        val displayName = if (remark.isBlank()) friend.nickname else remark
                        if (displayName.isNotBlank()) _peerName.value = displayName
                        if (friend.portrait.isNotBlank()) _peerFaceURL.value = friend.portrait

                        // 副标题签名；空态兜底
                        _peerSubtitle.value = friend.intro.ifBlank { "该用户很懒，什么都没写~" }
                        // 对端 VIP（未过期）→ 单聊昵称高亮
                        _isPeerVip.value = friend.isVip && !friend.vipExpired
                        // 对端 VIP 等级
                        _peerVipLevel.value = friend.vipLevel
                    }
                }
            } catch (e: Exception) {
                if (AppConfig.App.debug) println("🟡 [ReadOnlyChatSM] refreshPeerMeta 失败: ${e.message}")
            }
        }
    }

    /**
     * Every leading sg_ is removed. For example, "sg_sg_123" becomes "123", and an ID without the
     * prefix is returned unchanged.
     */
    internal fun resolveGroupID(convID: String): String {
        // 剥掉所有 sg_ 前缀
        var id = convID
        while (id.startsWith("sg_")) id = id.removePrefix("sg_")
        return id
    }

    /**
     * Example: with selfID "a", "si_a_b" strips to "a_b", splits into [a, b] and returns "b".
     * "si_x" has only one part and returns "". If every part equals selfID, the result is also "".
     */
    private fun resolvePeerUserID(convID: String, selfID: String): String {
        // 先剥 "si_" 前缀再拆 "_"，取第一个不是自己的 ID
        val stripped = convID.removePrefix("si_")
        val parts = stripped.split("_")
        return if (parts.size >= 2) parts.firstOrNull { it != selfID } ?: "" else ""
    }

    // ============================================================
    // 禁言状态拉取 + 应用
    // ============================================================

    /**
     * 从本地数据库读取群信息中的禁言字段并应用到 Flow。
     * 单聊不禁言。
     */
    internal fun refreshMuteStatus() {
        // Single chats return without touching the flags, so _isMuted stays at its initial false.
        if (!isGroup) return
        val groupID = resolveGroupID(conversationID)
        if (groupID.isEmpty()) return
        val currentUserID = getCurrentUserID()
        if (currentUserID.isEmpty()) return
        try {
            // This is a synchronous database read on the caller's thread, reached from init and
            // from the event collector. A missing row leaves the current mute state as it is.
            val entity = ChatDatabaseManager.getInstance().getGroupById(groupID, currentUserID)
            entity?.let { applyMuteStatus(it) }
        } catch (e: Throwable) {
            if (AppConfig.App.debug) println("🟡 [ReadOnlyChatSM] refreshMuteStatus 失败: ${e.message}")
        }
    }

    /** 统一禁言字段应用（本地群信息和 REST 返回的群信息共用） */
    private fun applyMuteStatus(entity: ChatGroup) {
        // The group-wide setting is checked first. When configSpeak and memberSpeak both equal
        // "N", the banner reads "全员禁言中". Any other combination clears both flags.
        when {
            entity.configSpeak == "N" -> {
                _isMuted.value = true
                _muteReason.value = "全员禁言中"
            }
            entity.memberSpeak == "N" -> {
                _isMuted.value = true
                _muteReason.value = "你已被禁言"
            }
            else -> {
                _isMuted.value = false
                _muteReason.value = ""
            }
        }
    }
}
