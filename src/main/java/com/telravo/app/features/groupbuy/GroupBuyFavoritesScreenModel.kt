/*
 * Keeps a paged favorites list for one tab and exposes it as read-only StateFlows. loadFirstPage
 * replaces the list with page 1, and loadMore appends the next page; both call
 * GroupBuyApi.getFavorites with the current tab as the target type. Each response compares its
 * captured sequence number with requestSeq. A request started before a tab switch or before a
 * newer first-page load therefore has its result, error and flag resets dropped.
 */
package com.telravo.app.features.groupbuy

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope

import com.telravo.app.api.GroupBuyApi
import com.telravo.app.api.model.GroupBuyFavoriteItem
import com.telravo.app.core.network.ApiException

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 我的收藏 ScreenModel：按当前 tab 分页加载收藏列表，初始 tab 由调用方 [initialTab] 指定。
 * 通过 requestSeq 作废过期请求的结果。
 */
class GroupBuyFavoritesScreenModel(initialTab: String = "") : ScreenModel {

    private val _tab = MutableStateFlow(initialTab)
    val tab: StateFlow<String> = _tab.asStateFlow()

    private val _items = MutableStateFlow<List<GroupBuyFavoriteItem>>(emptyList())
    val items: StateFlow<List<GroupBuyFavoriteItem>> = _items.asStateFlow()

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

    private var page = 1
    /**
     * Raised by selectTab and loadFirstPage but never by loadMore, so only a newer first-page load
     * invalidates a pending append.
     */
    private var requestSeq = 0

    private companion object {
        const val PAGE_SIZE = 15
    }

    init {
        loadFirstPage()
    }

    /**
     * 切换 tab。仅在不同时作废进行中的请求并清空列表重拉；
     * 重复选中同一 tab 直接短路。
     */
    fun selectTab(key: String) {
        if (_tab.value == key) return
        _tab.value = key
        // Voids the old tab's requests; loadFirstPage raises it again for its own request.
        requestSeq++
        _isLoading.value = false
        _isLoadingMore.value = false
        _items.value = emptyList()
        _hasMore.value = false
        _loaded.value = false
        _errorMessage.value = ""
        page = 1
        loadFirstPage()
    }

    fun loadFirstPage() {
        if (_isLoading.value) return
        val seq = ++requestSeq
        // A loadMore made stale here skips its own finally reset, so its flag is cleared now.
        _isLoadingMore.value = false
        val targetType = _tab.value
        screenModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = ""
            try {
                val result = GroupBuyApi.getFavorites(targetType = targetType, page = 1, pageSize = PAGE_SIZE)
                if (seq != requestSeq) return@launch
                page = 1
                _items.value = result.list
                _hasMore.value = result.hasMore
            } catch (e: CancellationException) {
                // Rethrown so the generic catch below does not swallow coroutine cancellation.
                throw e
            } catch (e: ApiException) {
                if (seq != requestSeq) return@launch
                _errorMessage.value = e.serverMessage.ifBlank { "收藏加载失败" }
            } catch (_: Exception) {
                if (seq != requestSeq) return@launch
                _errorMessage.value = "网络异常，请稍后重试"
            } finally {
                // Only the current request clears the spinner. loaded becomes true even after an
                // error.
                if (seq == requestSeq) {
                    _isLoading.value = false
                    _loaded.value = true
                }
            }
        }
    }

    fun loadMore() {
        if (_isLoading.value || _isLoadingMore.value || !_hasMore.value) return
        val seq = requestSeq
        val targetType = _tab.value
        // With pages 1 and 2 loaded, page is 2, so this requests page 3. If the request fails,
        // page stays 2 and the next call retries page 3.
        val nextPage = page + 1
        screenModelScope.launch {
            _isLoadingMore.value = true
            try {
                val result = GroupBuyApi.getFavorites(targetType = targetType, page = nextPage, pageSize = PAGE_SIZE)
                if (seq != requestSeq) return@launch
                page = nextPage
                _items.value = _items.value + result.list
                _hasMore.value = result.hasMore
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // 加载更多失败不打断列表
            } finally {
                if (seq == requestSeq) {
                    _isLoadingMore.value = false
                }
            }
        }
    }

    /** 静默刷新首页 */
    fun refreshSilently() {
        // Keeps the current items visible until page 1 replaces them. Does nothing while a
        // first-page load is running.
        loadFirstPage()
    }
}
