/*
 * Holds a paged list of shop notices as StateFlows for a screen to observe. Creating the model
 * starts loadFirstPage, which awaits ShopNoticeManager.markReadAwait(), fetches page 1 and
 * replaces the list. loadMore then appends later pages while hasMore is true. currentPage links
 * the two calls, and the loading flags keep requests from overlapping.
 */
package com.telravo.app.features.shopnotice

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.ShopApi
import com.telravo.app.api.model.ShopNotice
import com.telravo.app.api.model.ShopNoticePage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ShopNoticeListScreenModel : ScreenModel {

    private val _list = MutableStateFlow<List<ShopNotice>>(emptyList())
    val list: StateFlow<List<ShopNotice>> = _list.asStateFlow()

    private val _total = MutableStateFlow(0L)
    val total: StateFlow<Long> = _total.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore.asStateFlow()

    private val _hasMore = MutableStateFlow(false)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()

    private val _loaded = MutableStateFlow(false)
    val loaded: StateFlow<Boolean> = _loaded.asStateFlow()

    private val _error = MutableStateFlow("")
    val error: StateFlow<String> = _error.asStateFlow()

    /**
     * This is the last page merged into _list. loadMore asks for currentPage + 1 and moves it
     * forward only after a non-empty page is appended.
     */
    private var currentPage = 1

    init {
        loadFirstPage()
    }

    fun loadFirstPage() {
        // The flag is checked and set before launch, so a second call made while a first-page
        // fetch runs returns at once.
        if (_isLoading.value) return
        _isLoading.value = true
        screenModelScope.launch {
            try {
                ShopNoticeManager.markReadAwait()
                val page = ShopApi.getNotices(page = 1, pageSize = PAGE_SIZE)
                if (page != null) {
                    _error.value = ""
                    currentPage = 1
                    _list.value = page.list
                    _total.value = page.total
                    _hasMore.value = page.hasMore(1, PAGE_SIZE)
                } else if (_list.value.isEmpty()) {
                    _error.value = "通知加载失败"
                }
            } finally {
                _isLoading.value = false
                // loaded turns true after the first attempt ends, whether it succeeded, returned
                // null or threw.
                _loaded.value = true
            }
        }
    }

    fun loadMore() {
        // Paging is skipped while page 1 reloads, so an appended page can't mix with the list
        // being replaced and currentPage being reset.
        if (_isLoadingMore.value || !_hasMore.value || _isLoading.value) return
        screenModelScope.launch {
            _isLoadingMore.value = true
            try {
                val next = currentPage + 1
                val page = ShopApi.getNotices(page = next, pageSize = PAGE_SIZE)
                // A failed fetch leaves hasMore and currentPage unchanged, so the next call asks
                // for the same page again.
                if (page == null) return@launch
                if (page.list.isEmpty()) {
                    _hasMore.value = false
                    return@launch
                }
                _list.value = _list.value + page.list
                _total.value = page.total
                // hasMore is recomputed from the server page, using the page number just
                // requested.
                _hasMore.value = page.hasMore(next, PAGE_SIZE)
                currentPage = next
            } finally {
                _isLoadingMore.value = false
            }
        }
    }

    private companion object {
        const val PAGE_SIZE = 20
    }
}
