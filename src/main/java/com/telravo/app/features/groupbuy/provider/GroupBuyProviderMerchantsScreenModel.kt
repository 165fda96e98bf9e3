/*
 * Holds the provider's read-only merchant list as state flows and fills it page by page from
 * GroupBuyProviderApi.listMerchants, reading the current keyword and audit filter when each
 * request starts. The init block, keyword changes and filter changes all go through refresh, which
 * cancels the running job, bumps loadGen and restarts at page 1. loadMore appends the next page.
 * loadPage is the only method here that calls the API, and a 401 or session-expired error raises
 * expired instead of setting error text.
 */
package com.telravo.app.features.groupbuy.provider

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope

import com.telravo.app.api.GroupBuyProviderApi
import com.telravo.app.api.GroupBuyProviderSessionExpiredException
import com.telravo.app.api.model.GroupBuyProviderMerchant
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ApiException
import com.telravo.app.features.groupbuy.merchant.gbMerchantErrorText

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 供应商后台 · 我的联盟商家 Screen Model（只读）。
 *
 * 通过 [GroupBuyProviderApi.listMerchants] 分页拉取商家列表，支持关键词与审核状态筛选，
 * 会话过期时置 [expired]。
 */
class GroupBuyProviderMerchantsScreenModel : ScreenModel {

    /**
     * True from loadPage until its job finishes; loadMore and loadPage both check it so that only
     * one request is in flight at a time.
     */
    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _list = MutableStateFlow<List<GroupBuyProviderMerchant>>(emptyList())
    val list: StateFlow<List<GroupBuyProviderMerchant>> = _list.asStateFlow()

    /**
     * Count reported by the last page response for the current filters, not the size of list.
     */
    private val _total = MutableStateFlow(0L)
    val total: StateFlow<Long> = _total.asStateFlow()

    /**
     * Copied from the last successful page; it stays false until the first response arrives, so
     * loadMore does nothing before then.
     */
    private val _hasMore = MutableStateFlow(false)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()

    /** 关键词搜索（截 30 字）。 */
    private val _keyword = MutableStateFlow("")
    val keyword: StateFlow<String> = _keyword.asStateFlow()

    /** 审核状态筛选：null=全部。 */
    private val _auditFilter = MutableStateFlow<Int?>(null)
    val auditFilter: StateFlow<Int?> = _auditFilter.asStateFlow()

    private val _error = MutableStateFlow("")
    val error: StateFlow<String> = _error.asStateFlow()

    /** 401 / 会话过期时置 true。 */
    private val _expired = MutableStateFlow(false)
    val expired: StateFlow<Boolean> = _expired.asStateFlow()

    /**
     * 1-based page sent with the next request; refresh resets it to 1, and loadMore increments it
     * before loading.
     */
    private var page = 1

    /**
     * Handle of the running request, kept only so that refresh can cancel it.
     */
    private var loadJob: Job? = null
    /**
     * Bumped by each refresh. A job captures it at launch and clears loading in finally only if no
     * refresh came since, so a cancelled job cannot switch off the newer request's loading flag.
     */
    private var loadGen = 0

    init {
        refresh()
    }

    /** 搜关键词；重新拉第一页。 */
    fun onKeywordChange(value: String) {
        // Input is cut to 30 characters before it is stored, so a 35-character paste keeps its
        // first 30. Every call refetches page 1, even when the text is unchanged.
        _keyword.value = value.take(30)
        refresh()
    }

    /** 切审核筛选；重新拉第一页。 */
    fun setAuditFilter(value: Int?) {
        _auditFilter.value = value
        refresh()
    }

    /** 下拉刷新 / 重试：回到第一页重拉。 */
    fun refresh() {
        // Cancel first, then clear loading: loadPage returns early while loading is true, so
        // without this reset a refresh during a slow request would be dropped.
        loadJob?.cancel()
        loadGen += 1
        _loading.value = false
        page = 1
        // Emptied at once so that rows from the old query are not kept while page 1 loads.
        _list.value = emptyList()
        loadPage()
    }

    /** 加载下一页（未在加载且仍有更多时）。 */
    fun loadMore() {
        // Skipped while a request runs or after the server reports no more pages, so page advances
        // only once per completed load.
        if (_loading.value || !_hasMore.value) return
        page += 1
        loadPage()
    }

    private fun loadPage() {
        // Only one request runs at a time. A refresh cancels the running request; any other call
        // made while loading is dropped, not queued.
        if (_loading.value) return
        _loading.value = true
        _error.value = ""
        // Captured before the coroutine starts, so the finally block can tell whether a refresh
        // happened in the meantime.
        val gen = loadGen
        loadJob = screenModelScope.launch {
            try {
                val pageData = GroupBuyProviderApi.listMerchants(
                    keyword = _keyword.value,
                    auditStatus = _auditFilter.value,
                    page = page,
                )
                // Page 1 replaces the list and later pages append to it: with 20 rows loaded, a
                // 20-row page 2 gives 40.
                _list.value = if (page == 1) pageData.list else _list.value + pageData.list
                _total.value = pageData.total
                _hasMore.value = pageData.hasMore
            } catch (e: Throwable) {
                // Cancellation caused by refresh is rethrown so that it is not reported as a load
                // error.
                if (e is CancellationException) throw e
                // An expired session sets expired and leaves error empty, since loadPage cleared
                // it before the request.
                if (handleExpired(e)) return@launch
                _error.value = gbMerchantErrorText(e)
                if (AppConfig.App.debug) println("🟡 [$TAG] 加载商家失败: ${e.message}")
            } finally {
                // Only the current generation clears loading; a stale job leaves the flag to the
                // newer request.
                if (gen == loadGen) _loading.value = false
            }
        }
    }

    private fun handleExpired(e: Throwable): Boolean {
        val expired = e is GroupBuyProviderSessionExpiredException ||
            (e is ApiException && e.code == 401)
        if (expired) _expired.value = true
        return expired
    }

    companion object {
        private const val TAG = "GroupBuyProviderMerchants"
    }
}
