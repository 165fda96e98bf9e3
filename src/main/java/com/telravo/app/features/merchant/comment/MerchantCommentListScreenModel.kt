/*
 * Holds the state of a merchant's paged review list and fetches it page by page through
 * merchantCall and MerchantApi.listComments, filtered by the current status and keyword. Creation,
 * a status or keyword change, and refresh all go through loadFirstPage, which replaces the list,
 * while loadMore appends the following page and advances currentPage. Both share a generation
 * counter, so a response is applied only if no newer first-page load has started since its request
 * was made. The session-expiry callback passed to either request sets sessionExpired for the
 * screen to observe.
 */
package com.telravo.app.features.merchant.comment

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.MerchantApi
import com.telravo.app.api.model.MerchantComment
import com.telravo.app.api.model.hasMore
import com.telravo.app.core.config.AppConfig
import com.telravo.app.features.merchant.merchantCall
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 商家后台——评价列表 ScreenModel。
 *
 * 维护状态（status / keyword / comments / total / pendingCount / isLoading / isLoadingMore / hasMore），
 * 所有请求走 [merchantCall]。
 */
class MerchantCommentListScreenModel : ScreenModel {

    private val _status = MutableStateFlow("")
    val status: StateFlow<String> = _status.asStateFlow()

    private val _keyword = MutableStateFlow("")
    val keyword: StateFlow<String> = _keyword.asStateFlow()

    private val _comments = MutableStateFlow<List<MerchantComment>>(emptyList())
    val comments: StateFlow<List<MerchantComment>> = _comments.asStateFlow()

    private val _total = MutableStateFlow(0L)
    val total: StateFlow<Long> = _total.asStateFlow()

    private val _pendingCount = MutableStateFlow(0L)
    val pendingCount: StateFlow<Long> = _pendingCount.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore.asStateFlow()

    private val _hasMore = MutableStateFlow(false)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()

    /**
     * Turns true when the latest first-page load ends, whether or not it succeeded, and is never
     * reset here, so a screen can tell "not loaded yet" apart from "loaded but empty".
     */
    private val _loaded = MutableStateFlow(false)
    val loaded: StateFlow<Boolean> = _loaded.asStateFlow()

    /** 会话过期标记，由 [merchantCall] 的过期回调置位。 */
    private val _sessionExpired = MutableStateFlow(false)
    val sessionExpired: StateFlow<Boolean> = _sessionExpired.asStateFlow()

    /**
     * Number of the last page merged into comments; loadMore asks for currentPage + 1, and only a
     * successful first-page load resets it to 1.
     */
    private var currentPage = 1

    /** Incremented by every first-page load; results from an older load are dropped. */
    private var loadGeneration = 0

    /**
     * Fetching starts as soon as the model is created, with an empty status and keyword.
     */
    init {
        loadFirstPage()
    }

    override fun onDispose() {
        super.onDispose()
    }

    fun setStatus(key: String) {
        // Choosing the status already in effect returns early, so no duplicate request is sent.
        if (_status.value == key) return
        _status.value = key
        loadFirstPage()
    }

    fun setKeyword(value: String) {
        // Input is trimmed before comparing, so "abc " entered after "abc" triggers no reload.
        val newValue = value.trim()
        if (_keyword.value == newValue) return
        _keyword.value = newValue
        loadFirstPage()
    }

    /** 手动刷新：重新加载当前筛选项的第一页。 */
    fun refresh() {
        loadFirstPage()
    }

    fun loadFirstPage() {
        // A newer call, including those made by setStatus and setKeyword, supersedes any
        // first-page load still in flight; the older result is dropped.
        val generation = ++loadGeneration
        _isLoading.value = true
        screenModelScope.launch {
            try {
                val page = merchantCall(
                    "加载评价列表",
                    { reason ->
                        if (AppConfig.App.debug) println("\uD83D\uDFE1 [$TAG] " + "评价列表降级为空：$reason")
                    },
                    { _sessionExpired.value = true }
                ) {
                    MerchantApi.listComments(
                        status = _status.value,
                        keyword = _keyword.value,
                        page = 1,
                        pageSize = PAGE_SIZE
                    )
                }
                // Example: setStatus bumps loadGeneration to 2 while load 1 is still running; when
                // load 1 returns, 1 != 2, so its page is discarded and its finally leaves
                // isLoading set for load 2 to clear.
                if (generation != loadGeneration) return@launch
                // On failure currentPage, the list and the counters stay as they were, but finally
                // still clears isLoading for the latest load.
                if (page == null) return@launch   // 请求失败 → 保持现有数据

                currentPage = 1
                _comments.value = page.list
                _total.value = page.total
                _pendingCount.value = page.pendingCount
                // The page number and size are passed to hasMore so the same check serves the
                // first page here and later pages in loadMore.
                _hasMore.value = page.hasMore(1, PAGE_SIZE)

                if (AppConfig.App.debug) {
                    println(
                        "\uD83D\uDFE2 [$TAG] " +
                            "status=${_status.value} kw=${_keyword.value} 加载 ${page.list.size} 条, total=${page.total}, pending=${page.pendingCount}"
                    )
                }
            } finally {
                if (generation == loadGeneration) {
                    _isLoading.value = false
                    _loaded.value = true
                }
            }
        }
    }

    fun loadMore() {
        // Returns early while a next page is loading, when no more pages are expected, or while a
        // first-page load runs, so at most one next-page request is in flight and it cannot start
        // during a reset.
        if (_isLoadingMore.value || !_hasMore.value || _isLoading.value) return
        screenModelScope.launch {
            _isLoadingMore.value = true
            // Example: after the first page, currentPage is 1, so page 2 is requested and its up
            // to 10 items are appended after the first 10.
            val nextPage = currentPage + 1
            // Captures the generation so that a first-page load started during this request makes
            // its result be dropped.
            val generation = loadGeneration
            try {
                val page = merchantCall(
                    "加载评价下一页",
                    { reason ->
                        if (AppConfig.App.debug) println("\uD83D\uDFE1 [$TAG] " + "下一页失败：$reason")
                    },
                    { _sessionExpired.value = true }
                ) {
                    MerchantApi.listComments(
                        status = _status.value,
                        keyword = _keyword.value,
                        page = nextPage,
                        pageSize = PAGE_SIZE
                    )
                }
                if (generation != loadGeneration) return@launch
                if (page == null) return@launch   // 请求失败 → 不变更 comments
                // An empty page ends paging without touching the list, counters or currentPage.
                if (page.list.isEmpty()) {
                    _hasMore.value = false
                } else {
                    _comments.value = _comments.value + page.list
                    _total.value = page.total
                    _pendingCount.value = page.pendingCount
                    _hasMore.value = page.hasMore(nextPage, PAGE_SIZE)
                    currentPage = nextPage
                }
            } finally {
                // Cleared even when the result was dropped, since only loadMore sets this flag.
                _isLoadingMore.value = false
            }
        }
    }

    private companion object {
        /**
         * PAGE_SIZE is sent with every request and also passed to hasMore.
         */
        const val PAGE_SIZE = 10
        const val TAG = "MerchantCommentList"
    }
}
