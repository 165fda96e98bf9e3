/*
 * Holds the state of a paged order list that is filtered by a tab status and a trimmed keyword,
 * and exposes each piece as a read-only StateFlow. Building the model starts the first page. A tab
 * or keyword change, or refresh, cancels any running load and starts again from page 1, replacing
 * the list. loadMore appends the next page while hasMore is true and no append is running. Both
 * loads share currentPage and read the filters when the request runs.
 */
package com.telravo.app.features.shop

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.ShopApi
import com.telravo.app.api.model.ShopOrder
import com.telravo.app.api.model.hasMore
import com.telravo.app.core.config.AppConfig
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.Job

/**
 * 商城订单列表：
 *  - Tab 切换重置
 *  - 关键字搜索
 *  - 简易分页（hasMore 通过 list+page+pageSize 计算）
 */
class ShopOrderListScreenModel(
    initialTab: String = "all",
) : ScreenModel {

    /**
     * A blank initial tab falls back to "all", so "  " becomes "all".
     */
    private val _tab = MutableStateFlow(initialTab.ifBlank { "all" })
    val tab: StateFlow<String> = _tab.asStateFlow()

    private val _keyword = MutableStateFlow("")
    val keyword: StateFlow<String> = _keyword.asStateFlow()

    private val _orders = MutableStateFlow<List<ShopOrder>>(emptyList())
    val orders: StateFlow<List<ShopOrder>> = _orders.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore.asStateFlow()

    private val _hasMore = MutableStateFlow(false)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()

    private val _loaded = MutableStateFlow(false)
    val loaded: StateFlow<Boolean> = _loaded.asStateFlow()

    /**
     * The last page merged into orders. Each first-page load resets it to 1, and only a non-empty
     * append moves it forward.
     */
    private var currentPage = 1

    /**
     * Kept so a new first-page load can cancel the earlier request before it writes results for an
     * old filter.
     */
    private var firstPageJob: Job? = null
    private var loadMoreJob: Job? = null

    init {
        loadFirstPage()
    }

    fun setTab(key: String) {
        // Picking the tab that is already selected does not fetch again.
        if (_tab.value == key) return
        _tab.value = key
        loadFirstPage()
    }

    fun setKeyword(keyword: String) {
        // The comparison uses the trimmed text, so "abc " after "abc" does nothing.
        val trimmed = keyword.trim()
        if (_keyword.value == trimmed) return
        _keyword.value = trimmed
        loadFirstPage()
    }

    fun refresh() {
        loadFirstPage()
    }

    fun loadFirstPage() {
        firstPageJob?.cancel()
        // Cancelling the append as well stops a page fetched under the old filter from being added
        // to the new list.
        loadMoreJob?.cancel()
        firstPageJob = screenModelScope.launch {
            _isLoading.value = true
            currentPage = 1
            try {
                val result = ShopApi.getOrders(
                    status = _tab.value,
                    keyword = _keyword.value,
                    page = 1,
                    pageSize = PAGE_SIZE,
                )
                _orders.value = result.list
                _hasMore.value = result.hasMore(page = 1, pageSize = PAGE_SIZE)
                if (AppConfig.App.debug) {
                    println("🟢 [$TAG] tab=${_tab.value} keyword=${_keyword.value} 加载 ${result.list.size} 条, total=${result.total}")
                }
            } finally {
                // The finally block also runs on failure or cancellation, so the spinner clears
                // and loaded turns true. The exception is not caught here.
                _isLoading.value = false
                _loaded.value = true
            }
        }
    }

    fun loadMore() {
        // Blocks a second append at the same time and stops paging past the end.
        if (_isLoadingMore.value || !_hasMore.value) return
        loadMoreJob = screenModelScope.launch {
            _isLoadingMore.value = true
            try {
                // After page 2 has merged, next is 3.
                val next = currentPage + 1
                val result = ShopApi.getOrders(
                    status = _tab.value,
                    keyword = _keyword.value,
                    page = next,
                    pageSize = PAGE_SIZE,
                )
                // An empty page ends paging and leaves the list and currentPage unchanged.
                if (result.list.isEmpty()) {
                    _hasMore.value = false
                } else {
                    _orders.value = _orders.value + result.list
                    _hasMore.value = result.hasMore(page = next, pageSize = PAGE_SIZE)
                    currentPage = next
                }
            } finally {
                _isLoadingMore.value = false
            }
        }
    }

    companion object {
        private const val TAG = "ShopOrderList"
        /**
         * Used for both the request size and the hasMore check, so the two always agree.
         */
        private const val PAGE_SIZE = 10
    }
}
