/*
 * Drives a merchant settlement screen: wallet info, a status filter and a paged list of
 * settlements, exposed as read-only StateFlows for the UI. Construction checks the merchant
 * session and either flags expiry or calls refreshAll, which fetches the wallet and the first page
 * in separate coroutines. Filter changes and refresh restart at page 1 and cancel the running list
 * load, while loadMore appends the next page. A counter shared by load and finishLoad lets only
 * the newest request write results and clear the loading flags. Expired-session errors set the
 * expired flag instead of an error message.
 */
package com.telravo.app.features.groupbuy.merchant

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope

import com.telravo.app.api.GroupBuyMerchantApi
import com.telravo.app.api.GroupBuyMerchantSessionExpiredException
import com.telravo.app.api.model.GroupBuyMerchantSettlement
import com.telravo.app.api.model.GroupBuyMerchantWalletInfo
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ApiException

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** 商家结算单列表状态机：钱包 + 状态筛选 + 分页列表。 */
class GroupBuyMerchantSettlementsScreenModel(initialStatus: Int? = null) : ScreenModel {
    private val _wallet = MutableStateFlow<GroupBuyMerchantWalletInfo?>(null)
    val wallet: StateFlow<GroupBuyMerchantWalletInfo?> = _wallet.asStateFlow()
    private val _settlements = MutableStateFlow<List<GroupBuyMerchantSettlement>>(emptyList())
    val settlements: StateFlow<List<GroupBuyMerchantSettlement>> = _settlements.asStateFlow()
    private val _total = MutableStateFlow(0L)
    val total: StateFlow<Long> = _total.asStateFlow()
    /**
     * Starts true so the first frame shows a spinner before init's load begins; init clears it
     * when the session is already invalid.
     */
    private val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()
    private val _loadingMore = MutableStateFlow(false)
    val loadingMore: StateFlow<Boolean> = _loadingMore.asStateFlow()
    private val _hasMore = MutableStateFlow(false)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()
    private val _status = MutableStateFlow<Int?>(initialStatus)
    val status: StateFlow<Int?> = _status.asStateFlow()
    /**
     * Empty means no error; load clears it before each request, and the wallet fetch writes only
     * into a blank value, so it never replaces a message already shown.
     */
    private val _error = MutableStateFlow("")
    val error: StateFlow<String> = _error.asStateFlow()
    private val _expired = MutableStateFlow(false)
    val expired: StateFlow<Boolean> = _expired.asStateFlow()

    /**
     * Page number requested by the next load, starting at 1; loadMore advances it before loading
     * and a failed append steps it back, never below 1.
     */
    private var page = 1
    private var loadJob: Job? = null
    /**
     * Bumped on every load; a coroutine whose captured token no longer matches has been superseded
     * and drops its result.
     */
    private var loadToken: Long = 0L

    init {
        if (!GroupBuyMerchantSession.isValid()) {
            _expired.value = true
            _loading.value = false
        } else {
            refreshAll()
        }
    }

    fun refreshAll() {
        refreshWallet()
        refresh()
    }

    fun onStatusChange(value: Int?) {
        // Choosing the current filter again is ignored, so no redundant reload happens.
        if (_status.value == value) return
        _status.value = value
        refresh()
    }

    fun refresh() {
        page = 1
        load(reset = true)
    }

    fun loadMore() {
        // Appending is blocked while a refresh or another append runs, and after a response
        // reported no more pages.
        if (_hasMore.value && !_loadingMore.value && !_loading.value) {
            page++
            load(reset = false)
        }
    }

    private fun refreshWallet() {
        if (!GroupBuyMerchantSession.isValid()) {
            _expired.value = true
            return
        }
        screenModelScope.launch {
            try {
                _wallet.value = GroupBuyMerchantApi.getWallet()
            } catch (e: Throwable) {
                if (handleExpired(e)) return@launch
                if (_error.value.isBlank()) {
                    _error.value = gbMerchantErrorText(e)
                }
                if (AppConfig.App.debug) println("🟡 [GBMerchantSettlements] 加载团购钱包失败: ${e.message}")
            }
        }
    }

    private fun load(reset: Boolean) {
        if (!GroupBuyMerchantSession.isValid()) {
            _expired.value = true
            _loading.value = false
            return
        }
        // reset = 首次加载或切筛选（全量刷新，走 _loading）；!reset = 加载更多（走 _loadingMore）。
        if (reset) {
            // Cancel the previous full load so a slower response for an old filter cannot arrive
            // after the new one.
            loadJob?.cancel()
            _loading.value = true
        } else {
            _loadingMore.value = true
        }
        _error.value = ""
        val token = ++loadToken
        loadJob = screenModelScope.launch {
            try {
                val result = GroupBuyMerchantApi.listSettlements(_status.value, page = page, pageSize = PAGE_SIZE)
                if (token != loadToken) return@launch
                _total.value = result.total
                // A refresh replaces the list; an append concatenates, e.g. 20 items plus a second
                // page of 20 gives 40.
                _settlements.value = if (reset) result.list else (_settlements.value + result.list)
                _hasMore.value = result.hasMore
            } catch (e: CancellationException) {
                finishLoad(token)
                throw e
            } catch (e: Throwable) {
                if (token != loadToken) return@launch
                if (!handleExpired(e)) {
                    // Undo loadMore's page step so a retry requests the same page; e.g. a failed
                    // page 3 leaves page at 2.
                    if (!reset) page = (page - 1).coerceAtLeast(1)
                    _error.value = gbMerchantErrorText(e)
                    if (AppConfig.App.debug) println("🟡 [GBMerchantSettlements] 加载结算单列表失败: ${e.message}")
                }
            }
            finishLoad(token)
        }
    }

    /**
     * Only the newest request may clear the spinners, so an older one finishing late cannot hide
     * the indicator of a request still running.
     */
    private fun finishLoad(token: Long) {
        if (token == loadToken) {
            _loading.value = false
            _loadingMore.value = false
        }
    }

    private fun handleExpired(e: Throwable): Boolean {
        // Counts the session exception or an ApiException with code 401 as expiry; returning true
        // tells callers to skip the error message.
        val isExpired = e is GroupBuyMerchantSessionExpiredException || (e is ApiException && e.code == 401)
        if (isExpired) _expired.value = true
        return isExpired
    }

    companion object {
        private const val TAG = "GBMerchantSettlements"
        private const val PAGE_SIZE = 20
    }
}
