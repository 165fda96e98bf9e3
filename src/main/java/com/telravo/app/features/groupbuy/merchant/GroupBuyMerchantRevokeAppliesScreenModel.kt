/*
 * Loads the merchant's verify-revoke applications page by page and publishes the list, total,
 * loading flags, filter, error text and session-expired flag as read-only state flows for a screen
 * to observe. On creation it either marks the session expired or starts a first load. Each load
 * either restarts at page 1 or appends the next page. A shared sequence counter drops results from
 * requests that a newer load has replaced. Failures become either the expired flag or error text.
 */
package com.telravo.app.features.groupbuy.merchant

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.GroupBuyMerchantApi
import com.telravo.app.api.GroupBuyMerchantSessionExpiredException
import com.telravo.app.api.model.GroupBuyMerchantVerifyRevokeApply
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ApiException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class GroupBuyMerchantRevokeAppliesScreenModel : ScreenModel {

    private val _applies = MutableStateFlow<List<GroupBuyMerchantVerifyRevokeApply>>(emptyList())
    val applies: StateFlow<List<GroupBuyMerchantVerifyRevokeApply>> = _applies.asStateFlow()

    private val _total = MutableStateFlow(0L)
    val total: StateFlow<Long> = _total.asStateFlow()

    private val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _loadingMore = MutableStateFlow(false)
    val loadingMore: StateFlow<Boolean> = _loadingMore.asStateFlow()

    private val _hasMore = MutableStateFlow(false)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()

    /**
     * A value of -1 means no status filter, and the request then sends a null status.
     */
    private val _filter = MutableStateFlow(-1) // -1全部
    val filter: StateFlow<Int> = _filter.asStateFlow()

    private val _error = MutableStateFlow("")
    val error: StateFlow<String> = _error.asStateFlow()

    private val _expired = MutableStateFlow(false)
    val expired: StateFlow<Boolean> = _expired.asStateFlow()

    /**
     * The next page to request; it moves forward only when the server reports more pages.
     */
    private var page = 1
    /**
     * Each call to load takes the next number, and only the coroutine holding the latest number
     * may write state.
     */
    private var loadSeq = 0

    init {
        if (!GroupBuyMerchantSession.isValid()) {
            _expired.value = true
            _loading.value = false
        } else {
            load(reset = true)
        }
    }

    fun setFilter(status: Int) {
        if (_filter.value == status) return
        _filter.value = status
        load(reset = true)
    }

    fun load(reset: Boolean) {
        // Appending is refused while any load is running or once no pages remain; a reset always
        // proceeds.
        if (!reset && (_loading.value || _loadingMore.value || !_hasMore.value)) return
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
                val result = GroupBuyMerchantApi.listVerifyRevokeApplies(
                    status = _filter.value.takeIf { it != -1 },
                    page = page,
                    pageSize = PAGE_SIZE,
                )
                // Example: if a filter change starts load 2 while load 1 is still in flight, load
                // 1's response arrives with seq 1 against loadSeq 2 and is discarded.
                if (seq != loadSeq) return@launch
                _applies.value = if (reset) result.list else _applies.value + result.list
                _total.value = result.total
                _hasMore.value = result.hasMore
                if (result.hasMore) page++
            } catch (e: Throwable) {
                if (seq != loadSeq) return@launch
                if (handleExpired(e)) return@launch
                _error.value = e.gbMerchantErrorText()
                if (AppConfig.App.debug) {
                    println("\uD83D\uDFE1 [$TAG] 加载撤销申请失败: ${e.message}")
                }
            } finally {
                // A replaced request must not clear the spinners that belong to the newer load.
                if (seq == loadSeq) {
                    _loading.value = false
                    _loadingMore.value = false
                }
            }
        }
    }

    /**
     * Returns true and raises the expired flag for a session-expired exception or an API error
     * with code 401.
     */
    private fun handleExpired(e: Throwable): Boolean {
        if (e is GroupBuyMerchantSessionExpiredException ||
            (e is ApiException && e.code == 401)
        ) {
            _expired.value = true
            return true
        }
        return false
    }

    companion object {
        private const val PAGE_SIZE = 15
        private const val TAG = "GBMerchantRevokeApplies"
    }
}
