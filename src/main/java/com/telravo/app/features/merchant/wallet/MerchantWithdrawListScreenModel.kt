/*
 * Pages through a merchant's withdrawal records filtered by a status key, and publishes the list,
 * total, loading flags and a session-expired flag as StateFlows for the screen. The first page
 * loads on construction. setStatus swaps the filter and reloads, and loadMore appends the next
 * page. Both loaders share currentPage and statusGeneration. A response is applied only if the
 * generation captured when it started still matches, so results fetched for an abandoned filter
 * are discarded.
 */
package com.telravo.app.features.merchant.wallet

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.MerchantApi
import com.telravo.app.api.model.MerchantWithdraw
import com.telravo.app.api.model.hasMore
import com.telravo.app.features.merchant.merchantCall
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** 商家提现记录：加载首页 / 加载更多 / 切换状态筛选。 */
class MerchantWithdrawListScreenModel : ScreenModel {
    private companion object {
        const val PAGE_SIZE = 15
    }

    internal val _status = MutableStateFlow("")
    val status: StateFlow<String> = _status.asStateFlow()

    private val _list = MutableStateFlow<List<MerchantWithdraw>>(emptyList())
    val list = _list.asStateFlow()

    private val _total = MutableStateFlow(0L)
    val total = _total.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading = _isLoading.asStateFlow()

    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore = _isLoadingMore.asStateFlow()

    private val _hasMore = MutableStateFlow(false)
    val hasMore = _hasMore.asStateFlow()

    private val _loaded = MutableStateFlow(false)
    val loaded = _loaded.asStateFlow()

    private val _sessionExpired = MutableStateFlow(false)
    val sessionExpired = _sessionExpired.asStateFlow()

    /**
     * Last page merged into _list. loadMore asks for currentPage + 1 and advances only when that
     * page returns rows.
     */
    private var currentPage = 1

    // Bumped on every status change; responses started under an older value are dropped.
    private var statusGeneration = 0

    init {
        loadFirstPage()
    }

    /**
     * An unchanged key returns early, so no reload happens. Bumping the generation first
     * invalidates any request already in flight. If a first-page load is running, the
     * loadFirstPage call below returns at its guard, and the running load's finally block starts
     * the reload.
     */
    fun setStatus(key: String) {
        if (_status.value == key) return
        _status.value = key
        statusGeneration++
        loadFirstPage()
    }

    fun loadFirstPage() {
        if (_isLoading.value) return
        _isLoading.value = true
        // Captured before launch so the response can be checked against later status changes.
        val generation = statusGeneration
        screenModelScope.launch {
            try {
                val res = merchantCall(
                    "加载提现记录",
                    { },
                    { _sessionExpired.value = true },
                ) {
                    // Reads _status at request time, so a retry started from the finally block
                    // uses the newest filter.
                    MerchantApi.listWithdraws(_status.value, 1, PAGE_SIZE)
                }
                // A null result or a stale generation leaves the list, total and page untouched.
                if (res != null && generation == statusGeneration) {
                    currentPage = 1
                    _list.value = res.list
                    _total.value = res.total
                    _hasMore.value = res.hasMore(1, PAGE_SIZE)
                }
            } finally {
                _isLoading.value = false
                // Set even when the request failed, so the screen can tell "not tried yet" apart
                // from "tried, nothing shown".
                _loaded.value = true
                // Example: the status changes from A to B while A's load runs. The generation goes
                // from 0 to 1, so the reload for B starts here. _isLoading must already be false
                // at this point, or the guard in loadFirstPage would return.
                if (generation != statusGeneration) loadFirstPage()
            }
        }
    }

    fun loadMore() {
        // No paging while either load runs or after the last page.
        if (_isLoadingMore.value || !_hasMore.value || _isLoading.value) return
        screenModelScope.launch {
            _isLoadingMore.value = true
            val next = currentPage + 1
            // Captured so a status switch during this request drops its rows instead of appending
            // them to the new filter's list.
            val generation = statusGeneration
            try {
                val res = merchantCall(
                    "加载提现记录下一页",
                    { },
                    { _sessionExpired.value = true },
                ) {
                    MerchantApi.listWithdraws(_status.value, next, PAGE_SIZE)
                }
                if (res != null && generation == statusGeneration) {
                    // An empty page ends paging without advancing currentPage.
                    if (res.list.isEmpty()) {
                        _hasMore.value = false
                    } else {
                        // Appends in order, e.g. 15 rows plus a page-2 result of 8 rows gives 23.
                        _list.value = _list.value + res.list
                        _total.value = res.total
                        _hasMore.value = res.hasMore(next, PAGE_SIZE)
                        currentPage = next
                    }
                }
            } finally {
                _isLoadingMore.value = false
            }
        }
    }
}
