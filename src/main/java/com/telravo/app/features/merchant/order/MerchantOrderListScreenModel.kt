/*
 * Holds the status filter, search keyword and paged order list for the merchant order screen as
 * StateFlows, and loads page 1 from init. Changing the status or keyword calls loadFirstPage. Each
 * request snapshots both filters and drops its result if they changed meanwhile, and
 * loadFirstPage's finally block starts a fresh load in that case, so a change made during a load
 * is not lost. loadMore appends the next page using currentPage. Session expiry reported by
 * merchantCall only raises sessionExpired for the screen to act on.
 */
package com.telravo.app.features.merchant.order

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.MerchantApi
import com.telravo.app.api.model.MerchantSubOrder
import com.telravo.app.api.model.hasMore
import com.telravo.app.features.merchant.merchantCall
import com.telravo.app.features.merchant.merchantOrderBadgeKey
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 商户后台：订单列表 ScreenModel。
 *
 * 按状态 / 搜索词筛选，分页加载；切到带角标的 Tab 时标记该 Tab 已读。
 */
class MerchantOrderListScreenModel(
    initialStatus: String = "",
) : ScreenModel {

    private companion object {
        /**
         * Used both as the request size and in hasMore, so the two must agree.
         */
        const val PAGE_SIZE = 15
    }

    private val _status = MutableStateFlow(initialStatus)
    val status: StateFlow<String> = _status.asStateFlow()

    private val _keyword = MutableStateFlow("")
    val keyword: StateFlow<String> = _keyword.asStateFlow()

    private val _orders = MutableStateFlow<List<MerchantSubOrder>>(emptyList())
    val orders: StateFlow<List<MerchantSubOrder>> = _orders.asStateFlow()

    /** Tab 未读数：key 见 [merchantOrderBadgeKey] */
    private val _unreadCounts = MutableStateFlow<Map<String, Long>>(emptyMap())
    val unreadCounts: StateFlow<Map<String, Long>> = _unreadCounts.asStateFlow()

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
     * The last page merged into _orders; a successful first-page load resets it to 1, and loadMore
     * advances it only on a non-empty page.
     */
    private var currentPage = 1

    init {
        loadFirstPage()
    }

    fun setStatus(key: String) {
        // Re-selecting the current tab does nothing, so there is no reload.
        if (_status.value == key) return
        _status.value = key
        loadFirstPage()
    }

    fun setKeyword(value: String) {
        // Trimmed before comparing, so " abc " after "abc" causes no reload.
        val v = value.trim()
        if (_keyword.value == v) return
        _keyword.value = v
        loadFirstPage()
    }

    fun refresh() { loadFirstPage() }

    fun loadFirstPage() {
        // Only one first-page load runs at a time. A call made during a load returns here, and the
        // finally re-check below picks up any filter change.
        if (_isLoading.value) return
        _isLoading.value = true
        screenModelScope.launch {
            // Filters are snapshotted so the result can be matched against the filters that were
            // current when it arrives.
            val status = _status.value
            val keyword = _keyword.value
            try {
                val result = merchantCall(
                    "加载订单列表",
                    { },
                    { _sessionExpired.value = true },
                ) {
                    MerchantApi.listOrders(status = status, keyword = keyword, page = 1, pageSize = PAGE_SIZE)
                }
                // A result for outdated filters is dropped. A null result (failed call) also
                // leaves the list as it was.
                if (result != null && status == _status.value && keyword == _keyword.value) {
                    currentPage = 1
                    _orders.value = result.list
                    _unreadCounts.value = result.unreadCounts
                    _total.value = result.total
                    _hasMore.value = result.hasMore(1, PAGE_SIZE)
                    // Runs after _unreadCounts is updated because markTabRead reads the fresh
                    // counts.
                    markTabRead(status)
                }
            } finally {
                _isLoading.value = false
                _loaded.value = true
                // _isLoading is lowered first so this call gets past the guard. For example,
                // switching status from "" to another key mid-load makes setStatus's call return
                // early, then this line loads the new key.
                if (status != _status.value || keyword != _keyword.value) loadFirstPage()
            }
        }
    }

    fun loadMore() {
        // Paging is blocked while a first-page load runs, so pages of old and new filters cannot
        // mix.
        if (_isLoadingMore.value || !_hasMore.value || _isLoading.value) return
        screenModelScope.launch {
            _isLoadingMore.value = true
            val next = currentPage + 1
            val status = _status.value
            val keyword = _keyword.value
            try {
                val result = merchantCall(
                    "加载订单下一页",
                    { },
                    { _sessionExpired.value = true },
                ) {
                    MerchantApi.listOrders(status = status, keyword = keyword, page = next, pageSize = PAGE_SIZE)
                }
                if (result != null && status == _status.value && keyword == _keyword.value) {
                    // An empty page ends paging without touching the list, total or currentPage.
                    if (result.list.isEmpty()) {
                        _hasMore.value = false
                    } else {
                        // The new page is appended, and currentPage moves only after a non-empty
                        // page arrives.
                        _orders.value = _orders.value + result.list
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

    /** 当前 Tab 有未读时标记已读，并在本地清零角标 */
    private suspend fun markTabRead(status: String) {
        // A status with no badge key, or one whose count is zero or missing, makes no request.
        val key = merchantOrderBadgeKey(status) ?: return
        if ((_unreadCounts.value[key] ?: 0L) <= 0L) return
        // If the call returns null, the local badge stays. On success the key is removed from the
        // map, not set to 0.
        merchantCall("标记订单 Tab 已读", { }, { _sessionExpired.value = true }) {
            MerchantApi.markOrderTabRead(key)
        } ?: return
        _unreadCounts.value = _unreadCounts.value - key
    }
}
