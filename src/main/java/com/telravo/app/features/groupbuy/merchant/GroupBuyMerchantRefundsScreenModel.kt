/*
 * Holds a paged list of merchant after-sales refunds, filtered by status and by a keyword that
 * applies only when search is tapped, and fetches pages from GroupBuyMerchantApi.listRefunds in
 * screenModelScope. Every fetch goes through load: a reset starts at page 1 and replaces the list,
 * while a non-reset call appends the next page. A non-reset call is refused while any load runs or
 * when no pages remain. The loadSeq counter lets only the newest request write results, errors or
 * loading flags. An expired session sets expired instead of an error text.
 */
package com.telravo.app.features.groupbuy.merchant

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.GroupBuyMerchantApi
import com.telravo.app.api.GroupBuyMerchantSessionExpiredException
import com.telravo.app.api.model.GroupBuyMerchantRefund
import com.telravo.app.core.network.ApiException
import com.telravo.app.core.util.AppLogger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 商家端团购 · 售后退款 ViewModel。
 *
 * - 支持按 status 筛选。
 */
class GroupBuyMerchantRefundsScreenModel(initialKeyword: String = "") : ScreenModel {

    private val _refunds = MutableStateFlow<List<GroupBuyMerchantRefund>>(emptyList())
    val refunds: StateFlow<List<GroupBuyMerchantRefund>> = _refunds.asStateFlow()

    private val _total = MutableStateFlow(0L)
    val total: StateFlow<Long> = _total.asStateFlow()

    /**
     * Starts true because init runs a reset load at once, so the first frame shows loading rather
     * than an empty list.
     */
    private val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _loadingMore = MutableStateFlow(false)
    val loadingMore: StateFlow<Boolean> = _loadingMore.asStateFlow()

    private val _hasMore = MutableStateFlow(false)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()

    private val _statusFilter = MutableStateFlow("")
    val statusFilter: StateFlow<String> = _statusFilter.asStateFlow()

    /** 关键字搜索词（输入框绑定） */
    private val _keyword = MutableStateFlow(initialKeyword.trim())
    val keyword: StateFlow<String> = _keyword.asStateFlow()

    /** 已生效的筛选关键字（点搜索才更新） */
    private var appliedKeyword: String = initialKeyword.trim()

    private val _error = MutableStateFlow("")
    val error: StateFlow<String> = _error.asStateFlow()

    private val _expired = MutableStateFlow(false)
    val expired: StateFlow<Boolean> = _expired.asStateFlow()

    /**
     * Page number for the next request; set back to 1 on each reset and advanced only after a
     * successful page that reports more.
     */
    private var page = 1

    /**
     * Each accepted load increments this and keeps its own copy, so a response whose copy no
     * longer matches has been superseded and is dropped.
     */
    private var loadSeq = 0

    init {
        load(reset = true)
    }

    fun onKeywordChange(value: String) {
        // Keeps at most the first 64 characters, so a 70-character paste is stored as 64; this
        // only updates the input and does not fetch.
        _keyword.value = value.take(64)
    }

    /** 点击搜索：把当前输入词作为生效关键字重新拉列表 */
    fun search() {
        // Trimming means "  tea " is sent as "tea"; a blank result becomes null below, so no
        // keyword is sent at all.
        appliedKeyword = _keyword.value.trim()
        load(reset = true)
    }

    fun setFilter(value: String) {
        // Tapping the current status again returns here without refetching.
        if (_statusFilter.value == value) return
        _statusFilter.value = value
        load(reset = true)
    }

    fun load(reset: Boolean) {
        // Only load-more is guarded; a reset skips the guard, so a filter change or search always
        // refetches even while another request is in flight.
        if (!reset && (_loading.value || _loadingMore.value || !_hasMore.value)) return
        val seq = ++loadSeq
        if (reset) {
            page = 1
            _loading.value = true
        } else {
            _loadingMore.value = true
        }
        // Clears the previous failure text before each attempt so a stale message does not linger
        // over new results.
        _error.value = ""
        screenModelScope.launch {
            try {
                // Blank status and keyword are sent as null. page is read inside the coroutine,
                // after a reset has already set it to 1.
                val data = GroupBuyMerchantApi.listRefunds(
                    status = _statusFilter.value.ifBlank { null },
                    keyword = appliedKeyword.ifBlank { null },
                    page = page,
                    pageSize = PAGE_SIZE,
                )
                // A filter change during this request bumps loadSeq, so this older response must
                // not overwrite the newer list.
                if (seq != loadSeq) return@launch
                _refunds.value = if (reset) data.list else _refunds.value + data.list
                _total.value = data.total
                _hasMore.value = data.hasMore
                // For example, after page 1 returns hasMore = true the next load-more asks for
                // page 2; once hasMore is false page stays put and the guard blocks further loads.
                if (data.hasMore) page += 1
            } catch (e: Throwable) {
                if (seq != loadSeq) return@launch
                // An expired session only sets expired, with no error text or log line.
                if (!handleExpired(e)) {
                    _error.value = e.gbMerchantErrorText()
                    AppLogger.w(TAG, "加载退款列表失败: ${e.message}")
                }
            } finally {
                // A superseded request leaves the flags alone, so the newer request still shows as
                // loading until it finishes itself.
                if (seq == loadSeq) {
                    _loading.value = false
                    _loadingMore.value = false
                }
            }
        }
    }

    private fun handleExpired(e: Throwable): Boolean {
        // Counts as expired for the dedicated session exception or any ApiException with code 401;
        // other failures return false and become error text.
        val expired = e is GroupBuyMerchantSessionExpiredException ||
            (e is ApiException && e.code == 401)
        if (expired) _expired.value = true
        return expired
    }

    companion object {
        private const val TAG = "GroupBuyMerchantRefunds"
        private const val PAGE_SIZE = 15
    }
}
