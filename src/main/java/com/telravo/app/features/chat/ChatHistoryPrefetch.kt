/*
 * Prefetches the most recent page of history for a conversation in the background and stores it in
 * PageDataCache. request records a cache key in an in-memory set and sends a Request into an
 * unbounded channel. One coroutine, started in init, drains that channel and handles requests
 * strictly one after another. Each prefetch fetches with retries, then re-checks that the
 * signed-in account still matches the one captured at queue time. It then filters and converts the
 * messages and writes the snapshot on the main dispatcher. Keys stay in the queued set after their
 * prefetch ends, so a conversation is queued at most once until the account changes.
 */
package com.telravo.app.features.chat

import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.storage.AccountManager
import com.telravo.app.core.util.diagLog
import com.telravo.app.features.prefetch.PageDataCache
import com.telravo.app.openim.OpenIMLoginCallback
import com.telravo.app.openim.OpenIMMessageInfo
import com.telravo.app.openim.OpenIMMessageManager
import com.telravo.app.openim.OpenIMMessageParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * 进入聊天页前的**后台预热**：按会话排队，提前拉取最近一页历史并写入 [PageDataCache]。
 */
object ChatHistoryPrefetch {
    private const val TAG = "ChatPrefetch"
    /**
     * Used both as the page size requested and as the threshold for the snapshot's second
     * argument, which is true only when a full page of 40 came back.
     */
    private const val PREFETCH_COUNT = 40
    /**
     * Worst case per request: 4 fetches of up to 5 s each plus 3 waits of 1.2 s, about 23.6 s.
     */
    private const val PREFETCH_MAX_ATTEMPTS = 4
    private const val PREFETCH_RETRY_DELAY_MS = 1200L
    private const val PREFETCH_TIMEOUT_MS = 5_000L

    private data class Request(
        val conversationID: String,
        val isGroup: Boolean,
        val cacheKey: String,
        val owner: String,
    )

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val requests = Channel<Request>(Channel.UNLIMITED)
    /**
     * Cache keys already sent for queuedOwner; cleared when request sees a different account.
     */
    private val queued = mutableSetOf<String>()
    private var queuedOwner = ""

    init {
        scope.launch {
            // A failing prefetch is caught here so the single consumer keeps serving later
            // requests.
            for (req in requests) {
                try {
                    prefetch(req)
                } catch (e: Exception) {
                    if (AppConfig.App.debug) {
                        println("\ud83d\udfe1 [$TAG] 预热失败 cid=${req.conversationID}: ${e.message}")
                    }
                }
            }
        }
    }

    /** 当前账号为空时直接不排队。 */
    fun request(conversationID: String, isGroup: Boolean) {
        if (conversationID.isEmpty()) return
        // A lookup that throws counts as no signed-in account.
        val owner = runCatching { AccountManager.getCurrentServerUserId() }.getOrDefault("")
        if (owner.isEmpty()) return
        if (owner != queuedOwner) {
            queued.clear()
            queuedOwner = owner
        }
        val cacheKey = PageDataCache.conversationKey(isGroup, conversationID)
        if (PageDataCache.peekHistory(cacheKey) != null) return       // 已有热数据
        if (!queued.add(cacheKey)) return                              // 已在队列
        diagLog(TAG, "排队 cid=$conversationID isGroup=$isGroup owner=$owner")
        // The channel is unlimited, so trySend does not suspend.
        requests.trySend(Request(conversationID, isGroup, cacheKey, owner))
    }

    private suspend fun prefetch(req: Request) {
        var rawList: List<OpenIMMessageInfo>? = fetchRecent(req.conversationID)
        var attempt = 1
        // Trace: attempts 1–3 failing each lead to a 1.2 s wait and a refetch; when attempt 4
        // fails, attempt becomes 5 and the loop breaks without waiting.
        while (rawList == null) {
            diagLog(TAG, "读取失败 第${attempt}次 cid=${req.conversationID}")
            attempt++
            if (attempt <= PREFETCH_MAX_ATTEMPTS) delay(PREFETCH_RETRY_DELAY_MS)
            if (attempt > PREFETCH_MAX_ATTEMPTS) break
            rawList = fetchRecent(req.conversationID)
        }
        val raw = rawList
        // A failed read and an empty conversation both end here with nothing cached.
        if (raw.isNullOrEmpty()) {
            diagLog(TAG, "放弃预热 cid=${req.conversationID}（读取失败或确实没消息）")
            return
        }
        val currentOwner = runCatching { AccountManager.getCurrentServerUserId() }.getOrDefault("")
        // The account may have switched during the fetch and retries, so results for the old owner
        // are dropped.
        if (currentOwner.isEmpty() || currentOwner != req.owner) {
            diagLog(TAG, "账号已变化，丢弃预热结果 cid=${req.conversationID}")
            return
        }
        // 过滤不进历史的消息并转换为 UI 消息
        val ui = withContext(Dispatchers.Default) {
            raw.asSequence()
                .filter { shouldKeepInChatHistory(it, currentOwner) }
                .filterNot { isRtcSignal(it) }
                .map { it.toUI(currentOwner, req.isGroup) }
                .toList()
        }
        // If every message is filtered out, no snapshot is written.
        if (ui.isEmpty()) return
        withContext(Dispatchers.Main) {
            PageDataCache.putHistory(
                req.cacheKey,
                PageDataCache.HistorySnapshot(ui, raw.size >= PREFETCH_COUNT),
            )
        }
        diagLog(TAG, "完成 cid=${req.conversationID} 条数=${ui.size}/${raw.size}")
    }

    /** 最近一页远端历史（null 表示读取失败，5s 超时）。 */
    private suspend fun fetchRecent(conversationID: String): List<OpenIMMessageInfo>? {
        return try {
            val json = withTimeoutOrNull(PREFETCH_TIMEOUT_MS) {
                // The callback resumes only while the continuation is active. A timeout, an error,
                // or a success with null data all produce null, which makes fetchRecent return
                // null.
                suspendCancellableCoroutine<String?> { cont ->
                    OpenIMMessageManager.getAdvancedHistoryMessageList(
                        conversationID, "", PREFETCH_COUNT,
                        object : OpenIMLoginCallback {
                            override fun onSuccess(data: String?) {
                                if (cont.isActive) cont.resume(data)
                            }

                            override fun onError(code: Int, error: String) {
                                diagLog(TAG, "读取报错 cid=$conversationID code=$code err=$error")
                                if (cont.isActive) cont.resume(null)
                            }
                        },
                    )
                }
            } ?: return null
            withContext(Dispatchers.Default) {
                // Only the message list from the parser's result pair is used.
                OpenIMMessageParser.parseAdvancedMessageList(json).first
            }
        } catch (e: Exception) {
            if (AppConfig.App.debug) {
                println("\ud83d\udfe1 [$TAG] 预热读取异常 cid=$conversationID: ${e.message}")
            }
            null
        }
    }

    /** RTC 通话信令（custom 消息，contentType 110）—— 不进历史。 */
    private fun isRtcSignal(msg: OpenIMMessageInfo): Boolean {
        // Matching is a plain substring check on the custom data for the quoted roomID and action
        // keys, not a JSON parse.
        if (msg.contentType != 110) return false
        val data = msg.customElem?.data.orEmpty()
        return "\"roomID\"" in data && "\"action\"" in data
    }
}
