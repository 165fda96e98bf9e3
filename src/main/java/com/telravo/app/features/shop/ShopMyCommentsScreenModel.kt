/*
 * Keeps a keyword-filtered, page-by-page list of the user's shop comments as observable state for
 * a screen. Construction, refresh and every keyword change run loadFirstPage, which cancels
 * running page jobs, resets to page 1 and replaces the list. loadMore then appends the following
 * page and advances currentPage only when rows arrive.
 */
package com.telravo.app.features.shop

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.ShopApi
import com.telravo.app.api.model.ShopMyComment
import com.telravo.app.api.model.hasMore
import com.telravo.app.core.config.AppConfig
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class ShopMyCommentsScreenModel : ScreenModel {
    private val _comments = MutableStateFlow<List<ShopMyComment>>(emptyList())
    val comments: StateFlow<List<ShopMyComment>> = _comments.asStateFlow()

    private val _keyword = MutableStateFlow("")
    val keyword: StateFlow<String> = _keyword.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore.asStateFlow()

    private val _hasMore = MutableStateFlow(false)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()

    /**
     * This is the last page merged into comments; each first-page load resets it to 1 and only a
     * non-empty loadMore advances it.
     */
    private var currentPage = 1

    private var firstPageJob: Job? = null
    private var loadMoreJob: Job? = null

    init {
        loadFirstPage()
    }

    override fun onDispose() {
        super.onDispose()
    }

    fun refresh() {
        loadFirstPage()
    }

    fun setKeyword(keyword: String) {
        // Trimming means "  shoes " and "shoes" count as the same keyword, so whitespace-only
        // edits cause no reload.
        val trimmed = keyword.trim()
        if (_keyword.value == trimmed) return
        _keyword.value = trimmed
        loadFirstPage()
    }

    fun loadFirstPage() {
        // Cancelling loadMoreJob as well stops a page fetched under the old keyword from being
        // appended after the list is replaced.
        firstPageJob?.cancel()
        loadMoreJob?.cancel()
        firstPageJob = screenModelScope.launch {
            _isLoading.value = true
            currentPage = 1
            try {
                val result = ShopApi.getMyComments(
                    keyword = _keyword.value,
                    page = 1,
                    pageSize = PAGE_SIZE,
                )
                _comments.value = result.list
                _hasMore.value = result.hasMore(1, PAGE_SIZE)
                if (AppConfig.App.debug) {
                    println(
                        "🟢 [$TAG] keyword=${_keyword.value} 加载 ${result.list.size} 条, total=${result.total}",
                    )
                }
            } finally {
                // A job cancelled by a newer loadFirstPage leaves the flag alone, so it stays true
                // while the replacing job runs.
                if (isActive) _isLoading.value = false
            }
        }
    }

    fun loadMore() {
        // This skips while a page is already being fetched or when the last result reported no
        // further pages.
        if (_isLoadingMore.value || !_hasMore.value) return
        loadMoreJob = screenModelScope.launch {
            _isLoadingMore.value = true
            val nextPage = currentPage + 1
            try {
                val result = ShopApi.getMyComments(
                    keyword = _keyword.value,
                    page = nextPage,
                    pageSize = PAGE_SIZE,
                )
                // An empty page ends paging without moving currentPage, so page 3 returning
                // nothing keeps currentPage at 2.
                if (result.list.isEmpty()) {
                    _hasMore.value = false
                } else {
                    _comments.value = _comments.value + result.list
                    _hasMore.value = result.hasMore(nextPage, PAGE_SIZE)
                    currentPage = nextPage
                }
            } finally {
                // The flag is reset even on cancellation; otherwise a loadMore cancelled by
                // loadFirstPage would block every later loadMore.
                _isLoadingMore.value = false
            }
        }
    }

    companion object {
        private const val TAG = "ShopMyComments"
        private const val PAGE_SIZE = 10
    }
}
