/*
 * Holds the state of a paged, filterable list of merchant orders as StateFlows for a Compose
 * screen. Filter fields are edited through the on*Change methods, but only search() copies them
 * into the applied* fields, and only resetFilters() clears them. Every request reads those applied
 * values, so typing alone never triggers a fetch. load(reset) fetches one page in
 * screenModelScope: a reset starts again at page 1 and replaces the list, while a non-reset call
 * appends the next page. A sequence counter drops the results of superseded requests, and a
 * session-expiry error sets expired instead of error text.
 */
package com.telravo.app.features.groupbuy.merchant

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.GroupBuyMerchantApi
import com.telravo.app.api.GroupBuyMerchantSessionExpiredException
import com.telravo.app.api.model.GroupBuyMerchantOrder
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ApiException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class GroupBuyMerchantOrdersScreenModel : ScreenModel {

    companion object {
        private const val TAG = "GroupBuyMerchantOrders"
        private const val PAGE_SIZE = 15
    }

    private val _orders = MutableStateFlow<List<GroupBuyMerchantOrder>>(emptyList())
    val orders: StateFlow<List<GroupBuyMerchantOrder>> = _orders.asStateFlow()

    private val _total = MutableStateFlow(0L)
    val total: StateFlow<Long> = _total.asStateFlow()

    /**
     * Starts true because init immediately begins the first load.
     */
    private val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _loadingMore = MutableStateFlow(false)
    val loadingMore: StateFlow<Boolean> = _loadingMore.asStateFlow()

    private val _hasMore = MutableStateFlow(false)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()

    private val _status = MutableStateFlow<Int?>(null)
    val status: StateFlow<Int?> = _status.asStateFlow()

    private val _keyword = MutableStateFlow("")
    val keyword: StateFlow<String> = _keyword.asStateFlow()
    private val _dealId = MutableStateFlow("")
    val dealId: StateFlow<String> = _dealId.asStateFlow()
    private val _storeId = MutableStateFlow("")
    val storeId: StateFlow<String> = _storeId.asStateFlow()
    private val _voucherCode = MutableStateFlow("")
    val voucherCode: StateFlow<String> = _voucherCode.asStateFlow()
    private val _userKeyword = MutableStateFlow("")
    val userKeyword: StateFlow<String> = _userKeyword.asStateFlow()
    private val _showFilters = MutableStateFlow(false)
    val showFilters: StateFlow<Boolean> = _showFilters.asStateFlow()
    private val _filterActive = MutableStateFlow(false)
    val filterActive: StateFlow<Boolean> = _filterActive.asStateFlow()
    /**
     * Snapshot of the filters used by load; it changes only in search() or resetFilters().
     */
    private var appliedKeyword = ""
    private var appliedDealId = ""
    private var appliedStoreId = ""
    private var appliedVoucherCode = ""
    private var appliedUserKeyword = ""

    fun onKeywordChange(value: String) {
        _keyword.value = value.take(64)
    }

    fun onDealIdChange(value: String) {
        // Keeps digits only, capped at 20 characters, so "12a-34" becomes "1234".
        _dealId.value = value.filter { it.isDigit() }.take(20)
    }

    fun onStoreIdChange(value: String) {
        _storeId.value = value.filter { it.isDigit() }.take(20)
    }

    fun onVoucherCodeChange(value: String) {
        // Trimmed on every keystroke, unlike keyword and userKeyword, which are only trimmed in
        // search().
        _voucherCode.value = value.trim().take(64)
    }

    fun onUserKeywordChange(value: String) {
        _userKeyword.value = value.take(64)
    }

    fun toggleFilters() {
        _showFilters.value = !_showFilters.value
    }

    fun search() {
        appliedKeyword = _keyword.value.trim()
        appliedDealId = _dealId.value.trim()
        appliedStoreId = _storeId.value.trim()
        appliedVoucherCode = _voucherCode.value.trim()
        appliedUserKeyword = _userKeyword.value.trim()
        // The flag counts only the four extra filter fields; a non-blank keyword alone leaves it
        // false.
        _filterActive.value =
            appliedDealId.isNotBlank() ||
                appliedStoreId.isNotBlank() ||
                appliedVoucherCode.isNotBlank() ||
                appliedUserKeyword.isNotBlank()
        load(reset = true)
    }

    /**
     * Keyword and status are left unchanged; only the four extra filters are cleared.
     */
    fun resetFilters() {
        _dealId.value = ""
        _storeId.value = ""
        _voucherCode.value = ""
        _userKeyword.value = ""
        appliedDealId = ""
        appliedStoreId = ""
        appliedVoucherCode = ""
        appliedUserKeyword = ""
        _filterActive.value = false
        load(reset = true)
    }
    /**
     * An empty string means no error; each load clears it before requesting.
     */
    private val _error = MutableStateFlow("")
    val error: StateFlow<String> = _error.asStateFlow()

    private val _expired = MutableStateFlow(false)
    val expired: StateFlow<Boolean> = _expired.asStateFlow()

    private var page = 1
    private var loadSeq = 0

    init {
        load(reset = true)
    }

    fun setStatus(status: Int?) {
        // Selecting the status that is already active skips a redundant reload.
        if (_status.value == status) return
        _status.value = status
        load(reset = true)
    }

    fun load(reset: Boolean) {
        // An append is skipped while any load is running or no further page exists. A reset always
        // proceeds, even mid-request, and supersedes the request in flight.
        if (!reset && (_loading.value || _loadingMore.value || !_hasMore.value)) return
        // Each call takes a new number, and only the response whose number still equals loadSeq
        // may update state.
        val seq = ++loadSeq
        if (reset) {
            page = 1
            _loading.value = true
        } else {
            _loadingMore.value = true
        }
        _error.value = ""
        screenModelScope.launch {
            try {
                // For a reset, page was set to 1 before launch, so the first page is always
                // requested.
                val currentPage = page
                val result = GroupBuyMerchantApi.listOrders(
                    status = _status.value,
                    storeId = appliedStoreId.ifBlank { null },
                    dealId = appliedDealId.ifBlank { null },
                    voucherCode = appliedVoucherCode.ifBlank { null },
                    userKeyword = appliedUserKeyword.ifBlank { null },
                    keyword = appliedKeyword.ifBlank { null },
                    page = currentPage,
                    pageSize = PAGE_SIZE,
                )
                // A newer load, for example after a status change, began during this request, so
                // this stale page must not overwrite or extend the newer list.
                if (seq != loadSeq) return@launch
                _orders.value = if (reset) result.list else _orders.value + result.list
                _total.value = result.total
                _hasMore.value = result.hasMore
                // Page advances only when more pages are reported. After page 1 returns hasMore,
                // page becomes 2, and the next load(false) requests orders 16–30.
                if (result.hasMore) page++
            } catch (e: Throwable) {
                if (seq != loadSeq) return@launch
                if (!handleExpired(e)) {
                    _error.value = gbMerchantErrorText(e)
                    if (AppConfig.App.debug) {
                        println("\uD83D\uDFE1 [$TAG] " + "加载订单失败: ${e.message}")
                    }
                }
            } finally {
                // Only the latest request clears the spinners, so an older request that finishes
                // late cannot hide the indicator of a newer one.
                if (seq == loadSeq) {
                    _loading.value = false
                    _loadingMore.value = false
                }
            }
        }
    }

    private fun handleExpired(e: Throwable): Boolean {
        // Returning true suppresses the error text and raises expired instead.
        if (e is GroupBuyMerchantSessionExpiredException || (e is ApiException && e.code == 401)) {
            _expired.value = true
            return true
        }
        return false
    }
}
