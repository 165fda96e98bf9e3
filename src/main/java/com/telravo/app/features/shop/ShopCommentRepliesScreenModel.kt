/*
 * Loads the replies to one comment page by page and posts new replies. init starts the first-page
 * load. loadMore appends the page after currentPage. loadFirstPage resets currentPage to 1 and
 * replaces the whole list. send posts the trimmed input and, on success, clears the input and
 * reloads from page 1. Both loads run in screenModelScope. send is a suspend function, so it runs
 * in the caller's coroutine.
 */
package com.telravo.app.features.shop

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.ShopApi
import com.telravo.app.api.model.ShopCommentReply
import com.telravo.app.api.model.hasMore
import com.telravo.app.core.config.AppConfig
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * 评价回复页 ScreenModel — 管理楼中楼回复分页加载和提交逻辑
 *
 * 列表按页加载（PAGE_SIZE = 20）；
 * 发送成功后清空输入并重置到第一页刷新。
 * 这里只管分页 / 发送状态机与回滚。
 */
class ShopCommentRepliesScreenModel(
    private val commentId: Long
) : ScreenModel {

    // ─── State ────────────────────────────────────────

    private val _replies = MutableStateFlow<List<ShopCommentReply>>(emptyList())
    val replies: StateFlow<List<ShopCommentReply>> = _replies.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore.asStateFlow()

    private val _hasMore = MutableStateFlow(false)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()

    /** 是否已完成过一次首页加载 */
    private val _loaded = MutableStateFlow(false)
    /**
     * Set to true in loadFirstPage's finally, so it turns true after the first attempt ends
     * whether or not the request succeeded.
     */
    val loaded: StateFlow<Boolean> = _loaded.asStateFlow()

    private val _input = MutableStateFlow("")
    val input: StateFlow<String> = _input.asStateFlow()

    // 发送中标记，防止重复发送
    private val _sending = MutableStateFlow(false)
    val sending: StateFlow<Boolean> = _sending.asStateFlow()

    // ─── Private ──────────────────────────────────────

    private var currentPage = 1

    // ─── Init ─────────────────────────────────────────

    init {
        loadFirstPage()
    }

    // ─── Input (限制为 INPUT_MAX 个字符) ─────

    fun setInput(value: String) {
        // Longer text is cut rather than rejected: 600 characters become the first 500.
        _input.value = value.take(INPUT_MAX)
    }

    // ─── Load ─────────────────────────────────────────

    fun loadFirstPage() {
        screenModelScope.launch {
            _isLoading.value = true
            // Resetting the counter makes the next loadMore request page 2.
            currentPage = 1
            try {
                // getCommentReplies 返回 ShopCommentReplyList（含 list + total）
                val result = ShopApi.getCommentReplies(commentId, page = 1, pageSize = PAGE_SIZE)
                _replies.value = result.list
                _hasMore.value = result.hasMore(1, PAGE_SIZE)

                if (AppConfig.App.debug) {
                    println("\ud83d\udfe2 [$TAG] commentId=$commentId 加载 ${result.list.size} 条回复, total=${result.total}")
                }
            } finally {
                _isLoading.value = false
                _loaded.value = true
            }
        }
    }

    fun loadMore() {
        // Skips when a page is already loading or no further page is expected, so two overlapping
        // requests cannot append the same page twice.
        if (_isLoadingMore.value || !_hasMore.value) return
        screenModelScope.launch {
            _isLoadingMore.value = true
            try {
                // currentPage advances only after a non-empty page arrives. With currentPage 2,
                // page 3 is requested, and currentPage becomes 3 only if that page has items.
                val nextPage = currentPage + 1
                val result = ShopApi.getCommentReplies(commentId, page = nextPage, pageSize = PAGE_SIZE)
                // An empty page ends paging even if the earlier hasMore result was true, and
                // currentPage is left unchanged.
                if (result.list.isEmpty()) {
                    _hasMore.value = false
                    return@launch
                }
                // Builds a new list rather than mutating the old one, so the StateFlow emits the
                // change.
                _replies.value = _replies.value + result.list
                _hasMore.value = result.hasMore(nextPage, PAGE_SIZE)
                currentPage = nextPage
            } finally {
                _isLoadingMore.value = false
            }
        }
    }

    // ─── Send ─────────────────────────────────────────

    /**
     * 发送回复 — null: 空 / 发送中 / 失败。
     *
     * @return createCommentReply 的结果；失败返回 null
     */
    suspend fun send(): String? {
        if (_sending.value) return null
        val trimmed = _input.value.trim()
        // Input that is empty or only whitespace returns null without calling the API.
        if (trimmed.isEmpty()) return null

        _sending.value = true
        return try {
            val id = ShopApi.createCommentReply(commentId, trimmed)
            // On a null id the input is kept, so the text can be sent again.
            if (id != null) {
                _input.value = ""
                // 重置到第一页刷新
                loadFirstPage()
            }
            id
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (AppConfig.App.debug) println("\ud83d\udfe1 [$TAG] 回复发送失败: commentId=$commentId, ${e.message}")
            null
        } finally {
            // Clearing in finally means sending resets even after a failure or cancellation.
            _sending.value = false
        }
    }

    companion object {
        const val INPUT_MAX = 500
        private const val PAGE_SIZE = 20
        private const val TAG = "ShopCommentReplies"
    }
}
