/*
 * Holds the state of a paged, filterable settlement list and exposes it as read-only flows for the
 * UI. Any change to the status filter or keyword, a refresh, or construction itself reloads page 1
 * and replaces the list. loadMore appends the next page. A generation counter, bumped by every
 * page-1 request, lets both paths discard responses that arrive after a newer page-1 request has
 * started.
 */
package com.telravo.app.features.merchant.settle

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.MerchantApi
import com.telravo.app.api.model.MerchantSettlement
import com.telravo.app.api.model.MerchantSettlementSummary
import com.telravo.app.api.model.hasMore
import com.telravo.app.features.merchant.merchantCall
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 结算单页 ScreenModel。
 *
 * 负责结算列表的加载、分页、筛选与关键词搜索。
 */
class MerchantSettlementScreenModel : ScreenModel {

    /**
     * Status filter key, passed unchanged to listSettlements on every request.
     */
    private val _status = MutableStateFlow("")
    val status: StateFlow<String> = _status.asStateFlow()

    private val _keyword = MutableStateFlow("")
    val keyword: StateFlow<String> = _keyword.asStateFlow()

    private val _settlements = MutableStateFlow<List<MerchantSettlement>>(emptyList())
    val settlements: StateFlow<List<MerchantSettlement>> = _settlements.asStateFlow()

    private val _summary = MutableStateFlow(MerchantSettlementSummary())
    val summary: StateFlow<MerchantSettlementSummary> = _summary.asStateFlow()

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
     * Last page applied to the list: reset to 1 by a page-1 load and advanced only after a
     * non-empty next page.
     */
    private var currentPage = 1

    /**
     * Bumped on every first-page request; results from an older request are discarded.
     */
    private var generation = 0

    init {
        loadFirstPage()
    }

    fun setStatus(key: String) {
        // Setting the same key again returns early, so no reload is triggered.
        if (_status.value == key) return
        _status.value = key
        loadFirstPage()
    }

    fun setKeyword(value: String) {
        // Trimming means input that differs only in surrounding whitespace counts as unchanged and
        // does not reload.
        val normalized = value.trim()
        if (_keyword.value == normalized) return
        _keyword.value = normalized
        loadFirstPage()
    }

    /** 重新加载第一页。 */
    fun refresh() = loadFirstPage()

    fun loadFirstPage() {
        // A newer first-page request supersedes any one still in flight.
        val gen = ++generation
        _isLoading.value = true
        screenModelScope.launch {
            try {
                val page = merchantCall(
                    what = "加载结算列表",
                    onError = { },
                    onExpired = { _sessionExpired.value = true },
                ) {
                    MerchantApi.listSettlements(
                        status = _status.value,
                        keyword = _keyword.value,
                        page = 1,
                        pageSize = PAGE_SIZE,
                    )
                } ?: return@launch
                // Stale check: if another page-1 request began while this one was in flight, its
                // result must not overwrite the newer one.
                if (gen != generation) return@launch
                currentPage = 1
                _settlements.value = page.list
                _summary.value = page.summary
                _total.value = page.total
                _hasMore.value = page.hasMore(currentPage, PAGE_SIZE)
            } finally {
                // Only the newest request clears the loading flag, so an older request that
                // finishes late cannot hide the spinner of a newer one. loaded becomes true even
                // after a failed or stale request.
                if (gen == generation) _isLoading.value = false
                _loaded.value = true
            }
        }
    }

    fun loadMore() {
        // Skips the call if a next page is already loading, if no more pages are expected, or
        // while page 1 is loading.
        if (_isLoadingMore.value || !_hasMore.value || _isLoading.value) return
        screenModelScope.launch {
            _isLoadingMore.value = true
            try {
                // Captured before the request so that a page-1 reload started in the meantime
                // causes this page to be dropped instead of appended.
                val gen = generation
                val nextPage = currentPage + 1
                val page = merchantCall(
                    what = "加载结算下一页",
                    onError = { },
                    onExpired = { _sessionExpired.value = true },
                ) {
                    MerchantApi.listSettlements(
                        status = _status.value,
                        keyword = _keyword.value,
                        page = nextPage,
                        pageSize = PAGE_SIZE,
                    )
                } ?: return@launch
                if (gen != generation) return@launch
                // An empty page stops further paging and leaves currentPage unchanged.
                if (page.list.isEmpty()) {
                    _hasMore.value = false
                } else {
                    // For example, with currentPage 2 and 30 items shown, page 3 appends up to 15
                    // more items (45 in total), and currentPage then becomes 3.
                    _settlements.value = _settlements.value + page.list
                    _summary.value = page.summary
                    _total.value = page.total
                    _hasMore.value = page.hasMore(nextPage, PAGE_SIZE)
                    currentPage = nextPage
                }
            } finally {
                _isLoadingMore.value = false
            }
        }
    }

    private companion object {
        const val PAGE_SIZE = 15
    }
}
