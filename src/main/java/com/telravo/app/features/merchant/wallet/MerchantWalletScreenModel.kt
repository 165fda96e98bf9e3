/*
 * Exposes a merchant wallet overview and a paged, type-filtered list of wallet records as
 * StateFlows for a screen to observe. Construction calls refresh, which loads the overview and
 * page 1 of the records in separate coroutines on screenModelScope. Changing the filter or
 * refreshing restarts paging at page 1, and loadMore appends later pages. A generation counter
 * shared by both record loaders drops responses from requests that a newer reload has replaced.
 * Any call that reports an expired session sets sessionExpired.
 */
package com.telravo.app.features.merchant.wallet

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.MerchantApi
import com.telravo.app.api.model.MerchantWalletOverview
import com.telravo.app.api.model.MerchantWalletRecord
import com.telravo.app.api.model.hasMore
import com.telravo.app.features.merchant.merchantCall
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 商户钱包 -- 概览 + 流水。
 * 流水按 actionType 分页拉取，初始展示全部（actionType = null）。
 */
class MerchantWalletScreenModel : ScreenModel {

    private companion object {
        /**
         * Used both as the request size and when asking each page whether more remain, so the two
         * always agree.
         */
        const val PAGE_SIZE = 15
    }

    private val _overview = MutableStateFlow<MerchantWalletOverview?>(null)
    val overview: StateFlow<MerchantWalletOverview?> = _overview.asStateFlow()

    private val _records = MutableStateFlow<List<MerchantWalletRecord>>(emptyList())
    val records: StateFlow<List<MerchantWalletRecord>> = _records.asStateFlow()

    private val _actionType = MutableStateFlow<Int?>(null)
    /** null=全部，Int=按类型筛选 */
    val actionType: StateFlow<Int?> = _actionType.asStateFlow()

    private val _total = MutableStateFlow(0L)
    val total: StateFlow<Long> = _total.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore.asStateFlow()

    private val _hasMore = MutableStateFlow(false)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()

    /** 流水至少加载完成过一次。用于区分「初始加载中」与「真无记录」。 */
    private val _loaded = MutableStateFlow(false)
    val loaded: StateFlow<Boolean> = _loaded.asStateFlow()

    private val _error = MutableStateFlow("")
    /** 概览加载的错误提示。 */
    val error: StateFlow<String> = _error.asStateFlow()

    private val _sessionExpired = MutableStateFlow(false)
    /** 登录态失效。 */
    val sessionExpired: StateFlow<Boolean> = _sessionExpired.asStateFlow()

    private var currentPage = 1
    /**
     * Bumped on each page-1 reload. A record response is applied only if the value it captured
     * still matches.
     */
    private var recordsGeneration = 0

    init {
        refresh()
    }

    /**
     * 切换流水筛选类型（null=全部）。切换后重新从第 1 页拉取。
     */
    fun setActionType(type: Int?) {
        // Reselecting the current filter is a no-op, so it does not fire a redundant reload.
        if (_actionType.value == type) return
        _actionType.value = type
        loadRecords()
    }

    fun refresh() {
        loadOverview()
        loadRecords()
    }

    fun loadOverview() {
        screenModelScope.launch {
            val p = merchantCall(
                "加载钱包概览",
                onError = { _error.value = it },
                onExpired = { _sessionExpired.value = true },
            ) { MerchantApi.getWallet() }
            if (p != null) {
                _overview.value = p
                _error.value = ""
            } else if (_overview.value == null && _error.value.isBlank()) {
                _error.value = "钱包信息加载失败"
            }
        }
    }

    private fun loadRecords() {
        // For example, after filter switches that start requests with gen 3 and then gen 4, a late
        // reply for gen 3 fails the equality check and is ignored.
        val gen = ++recordsGeneration
        _isLoading.value = true
        screenModelScope.launch {
            try {
                val p = merchantCall(
                    "加载钱包流水",
                    onError = {},
                    onExpired = { _sessionExpired.value = true },
                ) { MerchantApi.listWalletRecords(_actionType.value, 1, PAGE_SIZE) }
                // A failed call returns null, which leaves the previous list untouched.
                if (p != null && gen == recordsGeneration) {
                    currentPage = 1
                    _records.value = p.list
                    _total.value = p.total
                    _hasMore.value = p.hasMore(1, PAGE_SIZE)
                }
            } finally {
                // Only the latest request clears loading and marks loaded. An older one finishing
                // first cannot end the spinner early.
                if (gen == recordsGeneration) {
                    _isLoading.value = false
                    _loaded.value = true
                }
            }
        }
    }

    fun loadMore() {
        // Refuses to page while a page-1 reload is running, so an appended page cannot mix with a
        // list that is about to be replaced.
        if (_isLoadingMore.value || !_hasMore.value || _isLoading.value) return
        // Reads the generation without bumping it. A reload that starts mid-flight makes this
        // page's reply stale.
        val gen = recordsGeneration
        screenModelScope.launch {
            _isLoadingMore.value = true
            // currentPage advances only after a non-empty page is applied, so a failed fetch
            // retries the same page next time.
            val nextPage = currentPage + 1
            try {
                val p = merchantCall(
                    "加载流水下一页",
                    onError = {},
                    onExpired = { _sessionExpired.value = true },
                ) { MerchantApi.listWalletRecords(_actionType.value, nextPage, PAGE_SIZE) }
                if (p != null && gen == recordsGeneration) {
                    // An empty page ends paging without changing the list or total.
                    if (p.list.isEmpty()) {
                        _hasMore.value = false
                    } else {
                        _records.value = _records.value + p.list
                        _total.value = p.total
                        _hasMore.value = p.hasMore(nextPage, PAGE_SIZE)
                        currentPage = nextPage
                    }
                }
            } finally {
                // Cleared even for stale or failed replies, so later loadMore calls are not
                // blocked.
                _isLoadingMore.value = false
            }
        }
    }
}
