/*
 * Holds the replies to one comment as state flows for the UI, loading them page by page through
 * ShopApi and posting new merchant replies. Construction starts the first-page load. loadMore
 * appends later pages and moves currentPage forward only after a non-empty page arrives.
 * loadFirstPage cancels any pending loadMore job, so a late page cannot be appended to a freshly
 * reset list. send trims the input and posts it; on a non-null result it clears the input and
 * reloads from page one.
 */
package com.telravo.app.features.merchant.comment

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.ShopApi
import com.telravo.app.api.model.ShopCommentReply
import com.telravo.app.api.model.hasMore
import com.telravo.app.core.util.AppLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 评价回复页 ScreenModel：分页加载同一条评价下的回复列表，并发布商家回复。
 */
class MerchantCommentReplyScreenModel(
    private val commentId: Long,
) : ScreenModel {

    companion object {
        private const val TAG = "MerchantCommentReply"
        /**
         * Upper bound on reply length: setInput cuts anything longer, so pasting 600 characters
         * keeps the first 500.
         */
        const val INPUT_MAX = 500
        private const val PAGE_SIZE = 20
    }

    private val _replies = MutableStateFlow<List<ShopCommentReply>>(emptyList())
    val replies: StateFlow<List<ShopCommentReply>> = _replies.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore.asStateFlow()

    private val _hasMore = MutableStateFlow(false)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()

    private val _loaded = MutableStateFlow(false)
    val loaded: StateFlow<Boolean> = _loaded.asStateFlow()

    private val _input = MutableStateFlow("")
    val input: StateFlow<String> = _input.asStateFlow()

    private val _sending = MutableStateFlow(false)
    val sending: StateFlow<Boolean> = _sending.asStateFlow()

    /**
     * Last page merged into _replies; it starts at 1 and every first-page load resets it.
     */
    private var currentPage = 1

    /**
     * Kept so that loadFirstPage can cancel an append that is still in flight.
     */
    private var loadMoreJob: Job? = null

    init {
        loadFirstPage()
    }

    fun setInput(value: String) {
        _input.value = value.take(INPUT_MAX)
    }

    fun loadFirstPage() {
        loadMoreJob?.cancel()
        screenModelScope.launch {
            _isLoading.value = true
            try {
                currentPage = 1
                val page = ShopApi.getCommentReplies(commentId, 1, PAGE_SIZE)
                _replies.value = page.list
                _hasMore.value = page.hasMore(1, PAGE_SIZE)
                AppLogger.d(TAG) { "commentId=$commentId 加载 ${page.list.size} 条回复, total=${page.total}" }
            } finally {
                _isLoading.value = false
                // Set in finally so the screen leaves its initial state even when the request
                // throws.
                _loaded.value = true
            }
        }
    }

    fun loadMore() {
        // Skips while a page is in flight or when the last result said nothing remains, so
        // repeated scroll triggers cause only one request.
        if (_isLoadingMore.value || !_hasMore.value) return
        loadMoreJob = screenModelScope.launch {
            _isLoadingMore.value = true
            try {
                val nextPage = currentPage + 1
                val page = ShopApi.getCommentReplies(commentId, nextPage, PAGE_SIZE)
                // An empty page ends paging without moving currentPage.
                if (page.list.isEmpty()) {
                    _hasMore.value = false
                } else {
                    _replies.value = _replies.value + page.list
                    _hasMore.value = page.hasMore(nextPage, PAGE_SIZE)
                    currentPage = nextPage
                }
            } finally {
                _isLoadingMore.value = false
            }
        }
    }

    /**
     * 发送商家回复：成功时清空输入、刷新列表并返回接口结果；未发送或失败返回 null。
     */
    suspend fun send(): String? {
        // Returns early on a second tap while a post is still running.
        if (_sending.value) return null
        val text = _input.value.trim()
        if (text.isEmpty()) return null
        _sending.value = true
        return try {
            val result = ShopApi.createCommentReply(commentId, text)
            if (result != null) {
                _input.value = ""
                // The reload runs as its own coroutine in the model scope, so send returns without
                // waiting for it.
                loadFirstPage()
            }
            result
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLogger.w(TAG) { "回复发送失败: commentId=$commentId, ${e.message}" }
            null
        } finally {
            _sending.value = false
        }
    }
}
