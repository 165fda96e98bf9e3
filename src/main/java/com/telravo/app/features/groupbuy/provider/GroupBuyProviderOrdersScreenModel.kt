/*
 * Holds the provider's team order list as state flows and loads it page by page from
 * GroupBuyProviderApi.listOrders, using a status code and an optional order number read when each
 * request starts. The init block, typing and status changes all run refresh, which resets to page
 * 1 and clears loading so loadPage can start at once; loadMore requests the next page. Each
 * loadPage takes a new loadGen value, and any response, error or finally from an older load is
 * dropped. Overlapping requests are therefore not cancelled, but only the newest one writes state.
 */
package com.telravo.app.features.groupbuy.provider

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope

import com.telravo.app.api.GroupBuyProviderApi
import com.telravo.app.api.GroupBuyProviderSessionExpiredException
import com.telravo.app.api.model.GroupBuyProviderOrder
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ApiException
import com.telravo.app.features.groupbuy.merchant.gbMerchantErrorText

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 供应商后台 · 团队订单 Screen Model。
 *
 * 通过 [GroupBuyProviderApi.listOrders] 分页拉取订单列表，支持状态筛选与订单号搜索，
 * 会话过期时置 [expired]。
 */
class GroupBuyProviderOrdersScreenModel : ScreenModel {

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    /**
     * Rows of all pages loaded so far, in the order received; emptied on every refresh.
     */
    private val _list = MutableStateFlow<List<GroupBuyProviderOrder>>(emptyList())
    val list: StateFlow<List<GroupBuyProviderOrder>> = _list.asStateFlow()

    private val _total = MutableStateFlow(0L)
    val total: StateFlow<Long> = _total.asStateFlow()

    /**
     * Set from the last applied response; it is false before the first one, which blocks loadMore.
     */
    private val _hasMore = MutableStateFlow(false)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()

    /** 订单状态筛选（传给 API 的 status 查询条件）。null = 全部。 */
    private val _status = MutableStateFlow<Int?>(null)
    val status: StateFlow<Int?> = _status.asStateFlow()

    /** 按订单号搜索（去首尾空白、截 32 字；空白时不传）。 */
    private val _orderNo = MutableStateFlow("")
    val orderNo: StateFlow<String> = _orderNo.asStateFlow()

    private val _error = MutableStateFlow("")
    val error: StateFlow<String> = _error.asStateFlow()

    /** 401 / 会话过期时置 true。 */
    private val _expired = MutableStateFlow(false)
    val expired: StateFlow<Boolean> = _expired.asStateFlow()

    /**
     * 1-based page for the next request; refresh sets it to 1, and loadMore increments it before
     * loading.
     */
    private var page = 1

    /** Incremented per page load; only the latest load may write state. */
    private var loadGen = 0

    init {
        refresh()
    }

    /** 按订单号搜；重新拉第一页。 */
    fun onOrderNoChange(value: String) {
        // Trimmed, then cut to 32 characters, so "  A123 " is stored as "A123". Each call reloads
        // page 1, even if the stored value is unchanged.
        _orderNo.value = value.trim().take(32)
        refresh()
    }

    /** 切状态筛选（直接传 API 服务端过滤）；重新拉第一页。 */
    fun setStatus(value: Int?) {
        _status.value = value
        refresh()
    }

    /** 下拉刷新 / 重试：回到第一页重拉。 */
    fun refresh() {
        // No guard here, unlike loadMore: the loading reset below lets loadPage start even while
        // an older request is still running.
        page = 1
        _list.value = emptyList()
        _loading.value = false
        loadPage()
    }

    /** 加载下一页（未在加载且仍有更多时）。 */
    fun loadMore() {
        if (_loading.value || !_hasMore.value) return
        page += 1
        loadPage()
    }

    private fun loadPage() {
        // A call made while a request is in flight is ignored; refresh clears loading first, and
        // only the latest load's result is applied.
        if (_loading.value) return
        // Pre-increment gives each load its own number. If load 1 is overtaken by a refresh that
        // starts load 2, load 1 finds gen != loadGen when it returns and writes nothing.
        val gen = ++loadGen
        _loading.value = true
        _error.value = ""
        screenModelScope.launch {
            try {
                // A null status asks for all orders, and a blank order number is sent as null
                // rather than as an empty string.
                val pageData = GroupBuyProviderApi.listOrders(
                    status = _status.value,
                    orderNo = _orderNo.value.ifBlank { null },
                    page = page,
                )
                // Dropped if a newer load started while this one was waiting.
                if (gen != loadGen) return@launch
                // Page 1 replaces the list and later pages append: 20 rows plus a 20-row page 2
                // gives 40.
                _list.value = if (page == 1) pageData.list else _list.value + pageData.list
                _total.value = pageData.total
                _hasMore.value = pageData.hasMore
            } catch (e: Throwable) {
                // A stale load's failure is ignored as well, so it cannot show an error over newer
                // results.
                if (gen != loadGen) return@launch
                // An expired session raises expired instead of setting error text; error stays
                // empty, as loadPage cleared it.
                if (handleExpired(e)) return@launch
                _error.value = gbMerchantErrorText(e)
                if (AppConfig.App.debug) println("🟡 [$TAG] 加载订单失败: ${e.message}")
            } finally {
                // A stale load leaves loading alone, because the newer load now owns that flag.
                if (gen == loadGen) _loading.value = false
            }
        }
    }

    /**
     * True for the session-expired exception or for any ApiException with code 401. It sets
     * expired as a side effect, and nothing in this class sets it back to false.
     */
    private fun handleExpired(e: Throwable): Boolean {
        val expired = e is GroupBuyProviderSessionExpiredException ||
            (e is ApiException && e.code == 401)
        if (expired) _expired.value = true
        return expired
    }

    companion object {
        private const val TAG = "GroupBuyProviderOrders"
    }
}
