/*
 * Holds the state for the after-sale list: the filter tab, the search keyword, the loaded items
 * and the paging flags, all exposed as read-only StateFlows. Changing the tab or keyword, or
 * calling refresh, runs loadFirstPage, which cancels any running request and replaces the list
 * with page 1. loadMore appends the page after currentPage while hasMore is true. The first page
 * is requested as soon as the model is created.
 */
package com.telravo.app.features.shop

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.ShopApi
import com.telravo.app.api.model.ShopAfterSale
import com.telravo.app.api.model.hasMore
import com.telravo.app.core.config.AppConfig
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * 售后列表 ScreenModel：tab / keyword / 分页；切换 tab 或搜索时从第一页重新拉取。
 */
class ShopAfterSaleListScreenModel(
    initialTab: String = "all",
) : ScreenModel {
    /**
     * A blank initial tab falls back to "all", but setTab stores whatever key it is given without
     * this fallback.
     */
    private val _tab = MutableStateFlow(initialTab.ifBlank { "all" })
    val tab: StateFlow<String> = _tab.asStateFlow()

    private val _keyword = MutableStateFlow("")
    val keyword: StateFlow<String> = _keyword.asStateFlow()

    private val _items = MutableStateFlow<List<ShopAfterSale>>(emptyList())
    val items: StateFlow<List<ShopAfterSale>> = _items.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore.asStateFlow()

    private val _hasMore = MutableStateFlow(false)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()

    /**
     * The last page that was loaded into items; it is reset to 1 by a first-page load and only
     * advances when loadMore gets a non-empty page.
     */
    private var currentPage = 1

    private var loadJob: Job? = null
    private var loadMoreJob: Job? = null

    init {
        loadFirstPage()
    }

    fun setTab(key: String) {
        if (_tab.value == key) return
        _tab.value = key
        loadFirstPage()
    }

    fun setKeyword(keyword: String) {
        // Trimming before the comparison means "abc " after "abc" counts as unchanged and sends no
        // new request.
        val trimmed = keyword.trim()
        if (_keyword.value == trimmed) return
        _keyword.value = trimmed
        loadFirstPage()
    }

    fun refresh() = loadFirstPage()

    fun loadFirstPage() {
        // Cancelling load-more first stops a page from the old tab or keyword from being appended
        // after the new first page replaces items.
        loadMoreJob?.cancel()
        loadJob?.cancel()
        loadJob = screenModelScope.launch {
            _isLoading.value = true
            currentPage = 1
            try {
                val resp = ShopApi.getAfterSales(
                    status = _tab.value,
                    keyword = _keyword.value,
                    page = 1,
                    pageSize = PAGE_SIZE,
                )
                // If a newer load cancelled this job while the request ran, this throws before any
                // write, so a stale response never overwrites newer results.
                ensureActive()
                _items.value = resp.list
                _hasMore.value = resp.hasMore(page = 1, pageSize = PAGE_SIZE)
                if (AppConfig.App.debug) {
                    println("🟢 [$TAG] tab=${_tab.value} keyword=${_keyword.value} 加载 ${resp.list.size} 条, total=${resp.total}")
                }
            } finally {
                // Only the job that is still current clears the spinner, so a superseded job's
                // finally cannot hide the loading state of the newer request.
                if (loadJob === coroutineContext[Job]) _isLoading.value = false
            }
        }
    }

    fun loadMore() {
        // This skips the call while an append is running or after the last page has been reached.
        if (_isLoadingMore.value || !_hasMore.value) return
        loadMoreJob = screenModelScope.launch {
            _isLoadingMore.value = true
            // For example, with currentPage 1 this asks for page 2, and on a non-empty result
            // currentPage becomes 2.
            val nextPage = currentPage + 1
            try {
                val resp = ShopApi.getAfterSales(
                    status = _tab.value,
                    keyword = _keyword.value,
                    page = nextPage,
                    pageSize = PAGE_SIZE,
                )
                ensureActive()
                // An empty page ends paging but leaves currentPage unchanged.
                if (resp.list.isEmpty()) {
                    _hasMore.value = false
                } else {
                    _items.value = _items.value + resp.list
                    _hasMore.value = resp.hasMore(page = nextPage, pageSize = PAGE_SIZE)
                    currentPage = nextPage
                }
            } finally {
                _isLoadingMore.value = false
            }
        }
    }

    companion object {
        private const val PAGE_SIZE = 10
        private const val TAG = "ShopAfterSaleList"
    }
}
