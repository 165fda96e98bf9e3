/*
 * Holds a paged after-sale list and reloads it whenever the status filter or search keyword
 * changes. Every reload goes through loadFirstPage, which replaces the list with page 1, while
 * loadMore appends later pages. Both fetch through merchantCall and read the current filters at
 * request time. A shared generation counter makes the newest first-page load win, so responses
 * from requests begun before it are dropped. Either fetch raises sessionExpired through its
 * callback.
 */
package com.telravo.app.features.merchant.aftersale

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.MerchantApi
import com.telravo.app.api.model.MerchantAfterSale
import com.telravo.app.api.model.hasMore
import com.telravo.app.features.merchant.merchantCall
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 商户后台：售后列表 ScreenModel。
 *
 * 按状态 / 搜索词筛选，分页加载。
 */
class MerchantAfterSaleListScreenModel(
    initialStatus: String = "",
) : ScreenModel {

    private companion object {
        const val PAGE_SIZE = 15
    }

    private val _status = MutableStateFlow(initialStatus)
    val status: StateFlow<String> = _status.asStateFlow()

    private val _keyword = MutableStateFlow("")
    val keyword: StateFlow<String> = _keyword.asStateFlow()

    private val _list = MutableStateFlow<List<MerchantAfterSale>>(emptyList())
    val list: StateFlow<List<MerchantAfterSale>> = _list.asStateFlow()

    private val _pendingCount = MutableStateFlow(0L)
    val pendingCount: StateFlow<Long> = _pendingCount.asStateFlow()

    private val _total = MutableStateFlow(0L)
    val total: StateFlow<Long> = _total.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore.asStateFlow()

    private val _hasMore = MutableStateFlow(false)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()

    private val _loaded = MutableStateFlow(false)
    val loaded: StateFlow<Boolean> = _loaded.asStateFlow()

    private val _sessionExpired = MutableStateFlow(false)
    val sessionExpired: StateFlow<Boolean> = _sessionExpired.asStateFlow()

    /**
     * Last page merged into the list; set to 1 by each applied first-page result and advanced only
     * when a non-empty next page is appended.
     */
    private var currentPage = 1

    /**
     * Bumped by every loadFirstPage; a response is applied only if this still equals the value
     * captured when its request began.
     */
    private var loadGeneration = 0

    init {
        loadFirstPage()
    }

    fun setStatus(key: String) {
        if (_status.value == key) return
        _status.value = key
        loadFirstPage()
    }

    fun setKeyword(value: String) {
        // Trimmed before comparing, so "abc " after "abc" causes no reload.
        val v = value.trim()
        if (_keyword.value == v) return
        _keyword.value = v
        loadFirstPage()
    }

    fun refresh() { loadFirstPage() }

    fun loadFirstPage() {
        // A call made while a first-page load is running starts a new request; the earlier
        // request's result is discarded.
        val gen = ++loadGeneration
        _isLoading.value = true
        screenModelScope.launch {
            try {
                val result = merchantCall(
                    "加载售后列表",
                    { },
                    { _sessionExpired.value = true },
                ) {
                    MerchantApi.listAfterSales(
                        _status.value,
                        _keyword.value,
                        1, PAGE_SIZE,
                    )
                }
                // A null result or a newer generation leaves the list and counters untouched.
                if (result != null && gen == loadGeneration) {
                    currentPage = 1
                    _list.value = result.list
                    _pendingCount.value = result.pendingCount
                    _total.value = result.total
                    _hasMore.value = result.hasMore(1, PAGE_SIZE)
                }
            } finally {
                // Only the newest load clears the flag, so an older load finishing first cannot
                // clear it while a newer one runs.
                if (gen == loadGeneration) _isLoading.value = false
                // Set even on failure or a stale result, marking that at least one load attempt
                // has finished.
                _loaded.value = true
            }
        }
    }

    fun loadMore() {
        // Skips when a next page is already loading, no pages remain, or a first-page load will
        // replace the list anyway.
        if (_isLoadingMore.value || !_hasMore.value || _isLoading.value) return
        screenModelScope.launch {
            _isLoadingMore.value = true
            val next = currentPage + 1
            // Captured so that a first-page load started during this request causes its page to be
            // dropped instead of appended to the new list.
            val gen = loadGeneration
            try {
                val result = merchantCall(
                    "加载售后下一页",
                    { },
                    { _sessionExpired.value = true },
                ) {
                    MerchantApi.listAfterSales(
                        _status.value,
                        _keyword.value,
                        next, PAGE_SIZE,
                    )
                }
                if (result != null && gen == loadGeneration) {
                    // An empty page ends paging without advancing currentPage.
                    if (result.list.isEmpty()) {
                        _hasMore.value = false
                    } else {
                        // With 15 items from page 1, a full page 2 gives 30 items and currentPage
                        // 2.
                        _list.value = _list.value + result.list
                        _pendingCount.value = result.pendingCount
                        _total.value = result.total
                        _hasMore.value = result.hasMore(next, PAGE_SIZE)
                        currentPage = next
                    }
                }
            } finally {
                _isLoadingMore.value = false
            }
        }
    }
}
