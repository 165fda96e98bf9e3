/*
 * Builds an in-memory pool of one conversation's history and filters it by tab and keyword. The
 * toUI extension turns each raw OpenIM message into a MessageItemUI, decoding the typed elem
 * fields and reading sender flags from the ex JSON. MessageSearchScreenModel fetches pages through
 * suspendGetHistory and merges them into _pool, newest first. After every fetch, tab change or
 * query change it calls refilter to rebuild results. All paging runs through the single loadJob,
 * so starting a new load cancels the one before it.
 */
package com.telravo.app.features.chat.search

import com.telravo.app.features.chat.MessageItemUI
import com.telravo.app.features.chat.MessagePictureInfo
import com.telravo.app.features.chat.MessageVideoInfo
import com.telravo.app.features.chat.MessageVoiceInfo
import com.telravo.app.features.chat.contactcard.ContactCardPayload
import com.telravo.app.features.chat.quote.QuoteMessagePayload
import com.telravo.app.features.notification.SystemBroadcastPayload
import com.telravo.app.openim.OpenIMMessageInfo
import com.telravo.app.openim.OpenIMMessageParser
import com.telravo.app.openim.parseAtTextInfo
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.storage.AccountManager
import com.telravo.app.openim.OpenIMLoginCallback
import com.telravo.app.openim.OpenIMMessageManager
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * OpenIMMessageInfo → MessageItemUI。picture/voice/video/atUserList 标准字段需要从对应
 * elem 字段（pictureElem / soundElem / videoElem / atTextElem）单独 parse。
 */
fun OpenIMMessageInfo.toUI(
    selfID: String,
    isGroup: Boolean,
): MessageItemUI {
    // Sender profile fields from ex are read only for other people's messages. For one's own
    // messages they stay empty, false or 0 whatever ex contains.
    val isSelf = sendID == selfID
    val text = OpenIMMessageParser.extractText(this)
    val friendID = if (isSelf) "" else parseBubbleIdFromEx(exJson)
    val vipStatus = !isSelf && parseIsVipFromEx(exJson)
    val vipLevel = if (isSelf) 0L else parseVipLevelFromEx(exJson)
    val isPrettyNumber = if (isSelf) false else parseIsPrettyNumberFromEx(exJson)
    val msgStatus = status
    val msgIsRead = isRead
    // Only contentType 1002 and 1000 get a broadcast payload decoded from content. Every other
    // type leaves it null.
    val broadcastPayload =
        when (contentType) {
            1002,
            1000,
            -> SystemBroadcastPayload.decode(content)
            else -> null
        }
    // ★ picture / voice / video：从独立 elem 字段 + fromJsonElement parse
    val picInfo = if (contentType == 102) MessagePictureInfo.fromJsonElement(pictureElem) else null
    val voiceInfo = if (contentType == 103) MessageVoiceInfo.fromJsonElement(soundElem) else null
    val videoInfo = if (contentType == 104) MessageVideoInfo.fromJsonElement(videoElem) else null
    // Both 202 and 207 decode from customElem.data. A missing customElem passes null to decode.
    val quotePayload =
        if (contentType == 202) {
            QuoteMessagePayload.decode(customElem?.data)
        } else {
            null
        }
    val contactCardPayload =
        if (contentType == 207) {
            ContactCardPayload.decode(customElem?.data)
        } else {
            null
        }
    // ★ @ 相关：从独立 atTextElem parse
    val atInfo =
        com.telravo.app.openim
            .parseAtTextInfo(atTextElem)
    // With no parsable atTextElem, atUserList falls back to an empty list and isAtSelf to false,
    // so neither reaches the UI as null.
    val atUserList: List<String> = atInfo?.atUserList ?: emptyList()
    // Nicknames come from a separate call on the same atTextElem, not from atInfo.
    val atNicknames: List<String> =
        com.telravo.app.openim.OpenIMMessageParser
            .extractAtNicknames(atTextElem)
    val isAtSelf: Boolean = atInfo?.isAtSelf ?: false

    return MessageItemUI(
        clientMsgID = clientMsgID,
        serverMsgID = serverMsgID,
        contentType = contentType,
        isSelf = isSelf,
        text = text,
        senderNickname = senderNickname,
        senderFaceUrl = senderFaceUrl,
        senderUserID = sendID,
        senderBubbleId = friendID,
        senderIsVip = vipStatus,
        senderVipLevel = vipLevel,
        senderIsPrettyNumber = isPrettyNumber,
        sendTime = sendTime,
        status = msgStatus,
        isRead = msgIsRead,
        isGroup = isGroup,
        // 图片/语音/视频/引用
        pictureInfo = picInfo,
        voiceInfo = voiceInfo,
        videoInfo = videoInfo,
        quoteInfo = quotePayload,
        // ★ 系统广播 payload 注入
        systemBroadcastInfo = broadcastPayload,
        // ★ 名片 payload 注入
        contactCardInfo = contactCardPayload,
        // ★ @ 字段注入
        atUserList = atUserList,
        atUserNicknames = atNicknames,
        isAtSelf = isAtSelf,
    )
}

// ===== ex JSON 解析 helper（解析失败时返回默认值） =====

private fun parseBubbleIdFromEx(ex: String): String {
    // Blank ex returns the default without parsing. Malformed JSON, a non-object root or a
    // non-primitive bubbleId throws inside the try and also yields an empty string.
    if (ex.isBlank()) return ""
    return try {
        Json.Default
            .parseToJsonElement(ex)
            .jsonObject["bubbleId"]
            ?.jsonPrimitive
            ?.content ?: ""
    } catch (e: Exception) {
        ""
    }
}

/**
 * booleanOrNull accepts true or "true", but a value such as 1 gives null and so false.
 */
private fun parseIsVipFromEx(ex: String): Boolean {
    if (ex.isBlank()) return false
    return try {
        Json.Default
            .parseToJsonElement(ex)
            .jsonObject["isVip"]
            ?.jsonPrimitive
            ?.booleanOrNull ?: false
    } catch (e: Exception) {
        false
    }
}

/**
 * A fractional vipLevel such as 3.5 fails longOrNull and falls back to 0, as does any parse error.
 */
private fun parseVipLevelFromEx(ex: String): Long {
    if (ex.isBlank()) return 0L
    return try {
        Json.Default
            .parseToJsonElement(ex)
            .jsonObject["vipLevel"]
            ?.jsonPrimitive
            ?.longOrNull ?: 0L
    } catch (e: Exception) {
        0L
    }
}

/**
 * Uses the same fallback rules as parseIsVipFromEx, applied to the isPrettyNumber key.
 */
private fun parseIsPrettyNumberFromEx(ex: String): Boolean {
    if (ex.isBlank()) return false
    return try {
        Json.Default
            .parseToJsonElement(ex)
            .jsonObject["isPrettyNumber"]
            ?.jsonPrimitive
            ?.booleanOrNull ?: false
    } catch (e: Exception) {
        false
    }
}

/**
 * 消息搜索页的状态管理。
 *
 * - 进入时即拉取最近 [INITIAL_PAGE_SIZE] 条历史消息作为初始搜索池
 * - 用户滚动到末尾时通过 [loadMore] 继续翻页；首次输入关键词时持续加载历史
 * - 历史是否到底由 [OpenIMMessageManager.getAdvancedHistoryMessageList] 的结果决定（[hasMore]）
 * - 关键词匹配在「正文 / 发送人昵称 / 引用原文」上做不区分大小写包含匹配
 */
class MessageSearchScreenModel(
    private val conversationID: String,
    private val isGroup: Boolean,
) : ScreenModel {

    /** 关键词 */
    private val _query = MutableStateFlow("")
    val query: StateFlow<String> = _query.asStateFlow()

    /** 当前选中分类 Tab */
    private val _tab = MutableStateFlow(MessageSearchTab.ALL)
    val tab: StateFlow<MessageSearchTab> = _tab.asStateFlow()

    /** 原始搜索池（历史消息，按时间倒序） */
    private val _pool = MutableStateFlow<List<MessageItemUI>>(emptyList())

    /** 过滤后的结果 */
    private val _results = MutableStateFlow<List<MessageItemUI>>(emptyList())
    val results: StateFlow<List<MessageItemUI>> = _results.asStateFlow()

    /** 是否正在加载（翻页中为 true） */
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /** 是否还有更多历史可以加载 */
    private val _hasMore = MutableStateFlow(true)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()

    /** 首次加载是否已完成，用于 UI 区分「还在初次加载」与「真的没有历史」 */
    private val _initialLoaded = MutableStateFlow(false)
    val initialLoaded: StateFlow<Boolean> = _initialLoaded.asStateFlow()

    /**
     * Holds the current paging coroutine. loadInitial, loadMore and updateQuery each cancel it
     * before launching their own.
     */
    private var loadJob: Job? = null

    /**
     * Loading starts on construction, so the first page is requested before any query is typed.
     */
    init {
        loadInitial()
    }

    /** 进入页面时拉取首屏历史消息。 */
    private fun loadInitial() {
        loadJob?.cancel()
        loadJob = screenModelScope.launch {
            fetchPage(isInitial = true)
        }
    }

    /** 用户触发「加载更多」（滚动到底部）时调用。 */
    fun loadMore() {
        // Returns early while a page is in flight or after the last fetch reported the end. This
        // check runs before the previous job is cancelled.
        if (_isLoading.value || !_hasMore.value) return
        loadJob?.cancel()
        loadJob = screenModelScope.launch {
            fetchPage(isInitial = false)
        }
    }

    /**
     * 拉取一页历史消息。
     *
     * 第一页的 startClientMsgID 为空，
     * 之后的页用搜索池最后一条的 clientMsgID 续接。
     */
    private suspend fun fetchPage(isInitial: Boolean) {
        // Fetches one page, merges it into the pool, updates hasMore and refilters. The loading
        // flag brackets the whole step, and finally resets it.
        _isLoading.value = true
        try {
            // The pool is sorted newest first, so its last item is the oldest message held and the
            // point to continue from. An empty pool falls back to an empty start ID.
            val startClientMsgID = if (isInitial) "" else _pool.value.lastOrNull()?.clientMsgID.orEmpty()
            val count = if (isInitial) INITIAL_PAGE_SIZE else PAGE_SIZE
            val (list, isEnd) = suspendGetHistory(startClientMsgID, count)
            if (AppConfig.App.debug) {
                println("🟢 [MsgSearchSM] fetchPage initial=$isInitial, got=${list.size}, isEnd=$isEnd, start=$startClientMsgID")
            }
            if (list.isNotEmpty()) {
                // Reversing the page changes which copy survives when one page holds two items
                // with the same key. It also changes the order of items with equal sendTime,
                // because the sort below keeps their existing order.
                val parsed = list.map { it.toUI(getCurrentUserID(), isGroup) }.asReversed()
                // On later pages, existing pool items come first, so a message already held wins
                // over a refetched copy. For example, pool [A t=50] plus page [A' t=50, B t=40]
                // gives merged [A, A', B], deduped [A, B] and sorted [A, B].
                val merged = if (isInitial) parsed else _pool.value + parsed
                // 去重：按 clientMsgID（为空时用 serverMsgID）保留首次出现
                val deduped = merged.distinctBy { it.clientMsgID.ifBlank { it.serverMsgID } }
                // 按时间倒序（最新在上）
                _pool.value = deduped.sortedByDescending { it.sendTime }
            }
            // Set even when the page was empty, so an end signal, including the error path of
            // suspendGetHistory, stops further paging.
            _hasMore.value = !isEnd
            // _initialLoaded turns true only after a fetch that did not throw. An exception leaves
            // it false.
            if (isInitial) _initialLoaded.value = true
            // Runs even for an empty page, so results always reflect the current tab and query.
            refilter()
        } catch (e: Exception) {
            if (AppConfig.App.debug) {
                println("🟡 [MsgSearchSM] 加载历史失败: ${e.message}")
            }
        } finally {
            _isLoading.value = false
        }
    }

    /** 包装 OpenIM 异步历史查询为 suspend 函数。 */
    private suspend fun suspendGetHistory(startClientMsgID: String, count: Int): Pair<List<OpenIMMessageInfo>, Boolean> =
        suspendCoroutine { cont ->
            OpenIMMessageManager.getAdvancedHistoryMessageList(
                conversationID,
                startClientMsgID,
                count,
                object : OpenIMLoginCallback {
                    override fun onSuccess(data: String?) {
                        // parseAdvancedMessageList supplies both the messages and the end flag
                        // that fetchPage turns into hasMore.
                        cont.resume(OpenIMMessageParser.parseAdvancedMessageList(data))
                    }
                    override fun onError(code: Int, error: String) {
                        if (AppConfig.App.debug) {
                            println("🟡 [MsgSearchSM] getAdvancedHistory 失败: $code $error")
                        }
                        // Errors resume with an empty list and isEnd = true, so hasMore becomes
                        // false and paging stops instead of retrying.
                        cont.resume(emptyList<OpenIMMessageInfo>() to true)
                    }
                },
            )
        }

    /** 更新关键词并触发本地过滤；如有需要会自动加载更多历史。 */
    fun updateQuery(q: String) {
        // Results update at once from the existing pool, before any further fetch.
        _query.value = q
        refilter()
        // 用户开始搜索时，持续加载历史，直到没有更多或搜索池不再增长
        if (q.isNotBlank() && _hasMore.value) {
            // Each non-blank update while more history remains restarts the loop and cancels the
            // previous job.
            loadJob?.cancel()
            loadJob = screenModelScope.launch {
                while (_hasMore.value) {
                    val before = _pool.value.size
                    fetchPage(isInitial = false)
                    // Stops when a fetch adds nothing, such as a fetch that threw or a page made
                    // entirely of duplicates. Without this, the loop could spin while hasMore
                    // stays true.
                    if (_pool.value.size == before) break
                }
            }
        }
    }

    /** 切换分类 Tab 并立即重新过滤一遍。 */
    fun selectTab(t: MessageSearchTab) {
        // Reselecting the current tab does nothing.
        if (_tab.value == t) return
        _tab.value = t
        refilter()
    }

    /** 根据当前 Tab 与关键词重新计算结果。 */
    private fun refilter() {
        val pool = _pool.value
        val currentTab = _tab.value
        val keyword = _query.value.trim()
        // Filtering keeps pool order, so results stay newest first. A blank or whitespace-only
        // query keeps every item in the tab.
        _results.value = pool.asSequence()
            .filter { matchesTab(it, currentTab) }
            .filter { keyword.isBlank() || matchesKeyword(it, keyword) }
            .toList()
    }

    /** 判断消息是否属于指定 Tab 分类。 */
    private fun matchesTab(item: MessageItemUI, tab: MessageSearchTab): Boolean = when (tab) {
        MessageSearchTab.ALL -> true
        // IMAGE and MEDIA use the same codes that toUI parses as picture, voice and video.
        MessageSearchTab.TEXT -> item.contentType in TEXT_CONTENT_TYPES
        MessageSearchTab.IMAGE -> item.contentType == 102
        MessageSearchTab.MEDIA -> item.contentType == 104 || item.contentType == 103
        // 红包/转账：暂不匹配任何消息
        MessageSearchTab.RED_PACKET -> false
        MessageSearchTab.TRANSFER -> false
    }

    /** 关键词匹配：覆盖正文、发送人昵称、引用原文。 */
    private fun matchesKeyword(item: MessageItemUI, keyword: String): Boolean {
        // Matching is case-insensitive and by substring, so the keyword "Hi" matches the text "oh
        // hi there". Fields are checked in the order text, nickname, quote origin, and the first
        // hit returns true.
        val needle = keyword.lowercase()
        if (item.text.isNotBlank() && item.text.lowercase().contains(needle)) return true
        if (item.senderNickname.isNotBlank() && item.senderNickname.lowercase().contains(needle)) return true
        val quoteOrigin = item.quoteInfo?.originText
        if (!quoteOrigin.isNullOrBlank() && quoteOrigin.lowercase().contains(needle)) return true
        return false
    }

    /**
     * Read on every fetch, so the self check uses whichever account is current when the page
     * arrives.
     */
    private fun getCurrentUserID(): String = AccountManager.getCurrentServerUserId()

    override fun onDispose() {
        super.onDispose()
    }

    private fun <T> MutableStateFlow<T>.update(transform: (T) -> T) {
        value = transform(value)
    }

    /**
     * INITIAL_PAGE_SIZE sets the first fetch count, and PAGE_SIZE sets every later one, including
     * pages pulled by the query loop.
     */
    companion object {
        /** 首次进入页面时拉取的历史条数。 */
        private const val INITIAL_PAGE_SIZE = 60

        /** 滚动到底部时每次加载的条数。 */
        private const val PAGE_SIZE = 40

        /** "文本" Tab 涵盖的 contentType 集合。 */
        private val TEXT_CONTENT_TYPES = setOf(
            101,
            106,
            117,
            115,
            202,
        )
    }
}
