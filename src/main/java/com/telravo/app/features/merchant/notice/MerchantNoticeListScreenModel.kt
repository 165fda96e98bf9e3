/*
 * Holds the paged state of the merchant notice list and exposes each piece as a read-only flow for
 * the screen. Creating the model starts the first-page load. That load awaits the mark-read call
 * before it fetches page 1, then replaces the whole list. loadMore appends the next page only when
 * no load of either kind is running and hasMore is true. currentPage moves forward only after a
 * page has been applied, so a failed request leaves the paging position unchanged.
 */
package com.telravo.app.features.merchant.notice

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.ShopMerchantApi
import com.telravo.app.api.model.MerchantNotice
import com.telravo.app.api.model.hasMore
import com.telravo.app.features.merchant.MerchantNoticeManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 通知中心列表页 ScreenModel。
 *
 * 进页即 markReadAwait（先于 fetch）。
 */
class MerchantNoticeListScreenModel : ScreenModel {

    private val _list = MutableStateFlow<List<MerchantNotice>>(emptyList())
    val list: StateFlow<List<MerchantNotice>> = _list.asStateFlow()

    private val _total = MutableStateFlow(0L)
    val total: StateFlow<Long> = _total.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore.asStateFlow()

    private val _hasMore = MutableStateFlow(false)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()

    /** 首屏请求是否已结束（无论成败） */
    private val _loaded = MutableStateFlow(false)
    val loaded: StateFlow<Boolean> = _loaded.asStateFlow()

    /** 首屏加载错误消息，"" = 无错 */
    private val _error = MutableStateFlow("")
    val error: StateFlow<String> = _error.asStateFlow()

    /**
     * Number of the last page merged into the list. The first-page load resets it to 1.
     */
    private var currentPage = 1

    init { loadFirstPage() }

    fun loadFirstPage() {
        // isLoading is set synchronously, before the coroutine launches, so a second call that
        // arrives before the first request starts is also rejected.
        if (_isLoading.value) return
        _isLoading.value = true
        screenModelScope.launch {
            try {
                // 拉列表前先 await markRead
                MerchantNoticeManager.markReadAwait()
                val page = ShopMerchantApi.getNotices(page = 1, pageSize = PAGE_SIZE)
                // On a null page the list, total, hasMore and currentPage stay as they were, and
                // the finally block still sets loaded to true.
                if (page == null) {
                    // 列表为空时才显示错误；已有数据时静默
                    if (_list.value.isEmpty()) _error.value = "通知加载失败"
                    return@launch
                }
                _error.value = ""
                currentPage = 1
                _list.value = page.list
                _total.value = page.total
                // Whether more pages exist is derived by the hasMore helper from page 1 and the
                // page size, not from the length of the returned list.
                _hasMore.value = page.hasMore(currentPage, PAGE_SIZE)
            } finally {
                _isLoading.value = false
                _loaded.value = true
            }
        }
    }

    fun loadMore() {
        // Refusing to run during a first-page load keeps an append from mixing with a list
        // replacement that has not finished.
        if (_isLoadingMore.value || !_hasMore.value || _isLoading.value) return
        screenModelScope.launch {
            _isLoadingMore.value = true
            val target = currentPage + 1
            try {
                // A null page returns without changing hasMore or currentPage, so the next call
                // asks for the same page again. For example, if currentPage is 2 and page 3 fails,
                // the retry requests 3.
                val page = ShopMerchantApi.getNotices(page = target, pageSize = PAGE_SIZE) ?: return@launch
                // An empty page ends paging even if the helper would still report more.
                if (page.list.isEmpty()) { _hasMore.value = false; return@launch }
                _list.value = _list.value + page.list
                _total.value = page.total
                _hasMore.value = page.hasMore(target, PAGE_SIZE)
                currentPage = target
            } finally { _isLoadingMore.value = false }
        }
    }

    private companion object {
        const val PAGE_SIZE: Int = 20
    }
}
