/*
 * Holds a paged list of group-buy refund records filtered by the selected tab, and exposes the
 * list, loading, paging and error state as StateFlows. loadFirstPage replaces the list with page
 * 1. loadMore appends the next page. selectTab resets everything and then reloads. Each request
 * captures the shared requestSeq counter, so a response that arrives after a tab change or a newer
 * first-page load is dropped. cancel and retry call the API and reload the first page on success.
 */
package com.telravo.app.features.groupbuy

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.GroupBuyApi
import com.telravo.app.api.model.GroupBuyRefund
import com.telravo.app.core.network.ApiException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 拼团退款记录 ScreenModel。
 */
class GroupBuyRefundListScreenModel(initialTab: String = "") : ScreenModel {

    private val _tab = MutableStateFlow(initialTab)
    val tab: StateFlow<String> = _tab.asStateFlow()

    private val _refunds = MutableStateFlow<List<GroupBuyRefund>>(emptyList())
    val refunds: StateFlow<List<GroupBuyRefund>> = _refunds.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore.asStateFlow()

    private val _hasMore = MutableStateFlow(false)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()

    private val _loaded = MutableStateFlow(false)
    val loaded: StateFlow<Boolean> = _loaded.asStateFlow()

    private val _errorMessage = MutableStateFlow("")
    val errorMessage: StateFlow<String> = _errorMessage.asStateFlow()

    /**
     * Advanced only when a loadMore response still matches requestSeq.
     */
    private var page = 1
    private var requestSeq: Int = 0

    private companion object {
        const val PAGE_SIZE = 10
    }

    init { loadFirstPage() }

    fun selectTab(key: String) {
        if (_tab.value == key) return
        _tab.value = key
        // Bumping the counter makes any in-flight response stale. Clearing _isLoading lets the
        // loadFirstPage call below pass its guard even while an old request is still running.
        requestSeq += 1
        _isLoading.value = false
        _isLoadingMore.value = false
        _refunds.value = emptyList()
        _hasMore.value = false
        _loaded.value = false
        _errorMessage.value = ""
        page = 1
        loadFirstPage()
    }

    fun loadFirstPage() {
        // A call made while a first-page load runs is ignored, so the refresh after cancel or
        // retry can be skipped.
        if (_isLoading.value) return
        val seq = ++requestSeq
        _isLoadingMore.value = false
        val status = _tab.value
        screenModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = ""
            try {
                val r = GroupBuyApi.getRefunds(status, page = 1, pageSize = PAGE_SIZE)
                // A stale response leaves all state, including the loading flags, to the newer
                // request.
                if (seq != requestSeq) return@launch
                page = 1
                _refunds.value = r.list
                _hasMore.value = r.hasMore
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiException) {
                if (seq != requestSeq) return@launch
                _errorMessage.value = e.serverMessage.ifBlank { "退款记录加载失败" }
            } catch (_: Exception) {
                if (seq != requestSeq) return@launch
                _errorMessage.value = "网络异常，请稍后重试"
            } finally {
                if (seq == requestSeq) {
                    _isLoading.value = false
                    // Set after success and after failure, so the screen can tell "not loaded yet"
                    // from "loaded but empty".
                    _loaded.value = true
                }
            }
        }
    }

    fun loadMore() {
        if (_isLoading.value || _isLoadingMore.value || !_hasMore.value) return
        // This call does not increment the counter, so a later first-page load or tab change
        // invalidates this request.
        val seq = requestSeq
        val status = _tab.value
        val nextPage = page + 1
        screenModelScope.launch {
            _isLoadingMore.value = true
            try {
                val r = GroupBuyApi.getRefunds(status, page = nextPage, pageSize = PAGE_SIZE)
                if (seq != requestSeq) return@launch
                page = nextPage
                // 按 id 合并：新数据覆盖旧数据，保留首次出现的位置
                _refunds.value = (_refunds.value + r.list).associateBy { it.id }.values.toList()
                _hasMore.value = r.hasMore
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // 加载更多失败时保留已有列表
            } finally {
                // A failure leaves page and hasMore unchanged, so the next loadMore asks for the
                // same page again.
                if (seq == requestSeq) _isLoadingMore.value = false
            }
        }
    }

    fun refreshSilently() { loadFirstPage() }

    /**
     * Returns the API result, or false for any exception other than cancellation. On success it
     * reloads page 1.
     */
    suspend fun cancel(refundId: String): Boolean {
        return try {
            val ok = GroupBuyApi.cancelRefund(refundId)
            if (ok) refreshSilently()
            ok
        } catch (e: CancellationException) { throw e }
        catch (_: Exception) { false }
    }

    suspend fun retry(refundId: String): Boolean {
        return try {
            val ok = GroupBuyApi.retryRefund(refundId)
            if (ok) refreshSilently()
            ok
        } catch (e: CancellationException) { throw e }
        catch (_: Exception) { false }
    }
}
