/*
 * Screen model that pages through the merchant's store list from GroupBuyMerchantApi and exposes
 * the list, total, loading, error, expiry and busy flags as StateFlows. refresh restarts at page 1
 * and loadMore appends the next page; both go through load, which tags each request with a token
 * so only the newest request writes results or clears spinners. toggleBusinessStatus and
 * deleteStore share the acting flag, so only one of them runs at a time, and on success both call
 * reloadQuietly to replace the list with page 1 without showing the loading state. Failures that
 * handleExpired recognises set expired rather than showing an error.
 */
package com.telravo.app.features.groupbuy.merchant

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope

import com.telravo.app.api.GroupBuyMerchantApi
import com.telravo.app.api.GroupBuyMerchantSessionExpiredException
import com.telravo.app.api.model.GroupBuyMerchantStore
import com.telravo.app.core.network.ApiException
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.util.AppLogger

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class GroupBuyMerchantStoresScreenModel : ScreenModel {
    private val _stores = MutableStateFlow<List<GroupBuyMerchantStore>>(emptyList())
    val stores: StateFlow<List<GroupBuyMerchantStore>> = _stores.asStateFlow()
    private val _total = MutableStateFlow(0L)
    val total: StateFlow<Long> = _total.asStateFlow()
    /**
     * Starts true so the first frame shows a spinner before init runs; init clears it when the
     * session is already invalid.
     */
    private val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()
    private val _loadingMore = MutableStateFlow(false)
    val loadingMore: StateFlow<Boolean> = _loadingMore.asStateFlow()
    private val _hasMore = MutableStateFlow(false)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()
    private val _error = MutableStateFlow("")
    val error: StateFlow<String> = _error.asStateFlow()
    private val _expired = MutableStateFlow(false)
    val expired: StateFlow<Boolean> = _expired.asStateFlow()
    private val _acting = MutableStateFlow(false)
    val acting: StateFlow<Boolean> = _acting.asStateFlow()

    private var page = 1
    /**
     * Bumped by every load and by reloadQuietly; a coroutine whose captured token no longer
     * matches drops its result and leaves the loading flags alone.
     */
    private var loadToken = 0L
    private var loadJob: Job? = null

    companion object {
        private const val PAGE_SIZE = 20
        private const val TAG = "GroupBuyMerchantStores"
    }

    init {
        if (!GroupBuyMerchantSession.isValid()) {
            _expired.value = true
            _loading.value = false
        } else {
            refresh()
        }
    }

    fun refresh() {
        page = 1
        load(reset = true)
    }

    fun loadMore() {
        // Skips the call while any load is running or once everything is loaded, so page can't
        // advance twice for one fetch.
        if (!_hasMore.value || _loadingMore.value || _loading.value) return
        page += 1
        load(reset = false)
    }

    private fun load(reset: Boolean) {
        if (!GroupBuyMerchantSession.isValid()) {
            _expired.value = true
            _loading.value = false
            _loadingMore.value = false
            return
        }
        if (reset) {
            // Only a reset cancels the running job; an earlier append isn't cancelled, but the
            // token bump below makes its result ignored.
            loadJob?.cancel()
            _loading.value = true
        } else {
            _loadingMore.value = true
        }
        _error.value = ""

        // Results of superseded loads are discarded by comparing against the latest token
        val token = ++loadToken
        loadJob = screenModelScope.launch {
            try {
                val response = GroupBuyMerchantApi.listStores(page = page, pageSize = PAGE_SIZE)
                if (token != loadToken) return@launch
                _total.value = response.total
                // With total 35, the first page of 20 gives hasMore true; appending the next 15
                // gives 35 < 35, so hasMore turns false.
                _stores.value = if (reset) response.list else _stores.value + response.list
                _hasMore.value = _stores.value.size < response.total
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                if (token != loadToken) return@launch
                if (handleExpired(e)) return@launch
                // Steps page back after a failed append, so the next loadMore asks for the same
                // page again; the page never drops below 1.
                if (!reset) page = (page - 1).coerceAtLeast(1)
                _error.value = e.gbMerchantErrorText()
                AppLogger.w(TAG, "加载门店列表失败: ${e.message}")
            } finally {
                // Only the newest request clears the flags, so a cancelled or superseded request
                // can't hide the spinner of the one that replaced it.
                if (token == loadToken) {
                    _loading.value = false
                    _loadingMore.value = false
                }
            }
        }
    }

    fun toggleBusinessStatus(store: GroupBuyMerchantStore) {
        if (_acting.value) return
        _acting.value = true
        // A status of 1 becomes 2, and any other value becomes 1.
        val nextStatus = if (store.businessStatus == 1) 2 else 1
        screenModelScope.launch {
            try {
                GroupBuyMerchantApi.setStoreBusinessStatus(store.id, nextStatus)
                AppToast.show(if (nextStatus == 1) "已恢复营业" else "已暂停营业")
                reloadQuietly()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                if (handleExpired(e)) return@launch
                AppToast.show(e.gbMerchantErrorText())
                AppLogger.w(TAG, "更新门店营业状态失败: ${e.message}")
            } finally {
                _acting.value = false
            }
        }
    }

    fun deleteStore(store: GroupBuyMerchantStore, onDone: () -> Unit) {
        if (_acting.value) return
        _acting.value = true
        screenModelScope.launch {
            try {
                GroupBuyMerchantApi.deleteStore(store.id)
                AppToast.show("门店已删除")
                // Runs only after the delete succeeds, and before the list reloads.
                onDone()
                reloadQuietly()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                if (handleExpired(e)) return@launch
                AppToast.show(e.gbMerchantErrorText())
                AppLogger.w(TAG, "删除门店失败: ${e.message}")
            } finally {
                _acting.value = false
            }
        }
    }

    internal fun reloadQuietly() {
        screenModelScope.launch {
            try {
                // Fetches before cancelling and bumping the token, so a pending load is replaced
                // only once fresh data has arrived; on failure the current list stays as it is.
                val response = GroupBuyMerchantApi.listStores(page = 1, pageSize = PAGE_SIZE)
                page = 1
                loadJob?.cancel()
                loadToken++
                _loading.value = false
                _loadingMore.value = false
                _total.value = response.total
                _stores.value = response.list
                _hasMore.value = response.list.size < response.total
            } catch (e: Throwable) {
                if (handleExpired(e)) return@launch
                AppLogger.w(TAG, "刷新门店列表失败: ${e.message}")
            }
        }
    }

    internal fun handleExpired(e: Throwable): Boolean {
        // Either the session-expired exception or an ApiException with code 401 counts as expiry.
        val expired = e is GroupBuyMerchantSessionExpiredException || (e is ApiException && e.code == 401)
        if (expired) _expired.value = true
        return expired
    }
}
