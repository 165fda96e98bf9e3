/*
 * Loads one goods item's comments page by page, filtered by the current rating key, and exposes
 * the list and loading flags as StateFlows. loadFirstPage replaces the list from page 1, and
 * loadMore appends the next page. Both share currentPage and the rating value. loadFirstPage
 * cancels both jobs, so only the latest filter's results land.
 */
package com.telravo.app.features.shop

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope

import com.telravo.app.api.ShopApi
import com.telravo.app.api.model.ShopComment
import com.telravo.app.api.model.hasMore
import com.telravo.app.core.config.AppConfig

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 商品评论列表 ScreenModel。
 *
 *  - [setRating] 切换筛选。切换时立即清空 list + loading。
 *  - [loadMore] 追加下一页；hasMore=false 后停止请求。
 */
class ShopGoodsCommentsScreenModel(
    private val goodsId: Long,
) : ScreenModel {

    private val _comments = MutableStateFlow<List<ShopComment>>(emptyList())
    val comments: StateFlow<List<ShopComment>> = _comments.asStateFlow()

    private val _rating = MutableStateFlow("")
    val rating: StateFlow<String> = _rating.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore.asStateFlow()

    private val _hasMore = MutableStateFlow(false)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()

    private val _loaded = MutableStateFlow(false)
    val loaded: StateFlow<Boolean> = _loaded.asStateFlow()

    /**
     * The last page that was merged into the list. It is reset to 1 by a first-page load and
     * advanced only when a non-empty page is appended.
     */
    private var currentPage = 1

    private var firstPageJob: Job? = null
    private var loadMoreJob: Job? = null

    init {
        loadFirstPage()
    }

    fun refresh() = loadFirstPage()

    fun setRating(key: String) {
        // Selecting the same key again returns early, so the list is not cleared and reloaded.
        if (_rating.value == key) return
        _rating.value = key
        // 切 tab 时清空列表和 hasMore，显示 loading 过渡。
        _comments.value = emptyList()
        _hasMore.value = false
        _isLoading.value = true
        loadFirstPage()
    }

    fun loadFirstPage() {
        // Cancelling both jobs stops an older request, such as one for the previous rating, from
        // overwriting or appending to the new list.
        firstPageJob?.cancel()
        loadMoreJob?.cancel()
        firstPageJob = screenModelScope.launch {
            _isLoading.value = true
            currentPage = 1
            try {
                val result = ShopApi.getComments(goodsId, _rating.value, 1, PAGE_SIZE)
                _comments.value = result.list
                _hasMore.value = result.hasMore(1, PAGE_SIZE)
                if (AppConfig.App.debug) println("\uD83D\uDFE2 [$TAG] goodsId=$goodsId rating=${_rating.value} 加载 ${result.list.size} 条, total=${result.total}")
            } finally {
                _isLoading.value = false
                _loaded.value = true
            }
        }
    }

    fun loadMore() {
        // This guard blocks parallel page requests and any request after the last page.
        if (_isLoadingMore.value || !_hasMore.value) return
        loadMoreJob = screenModelScope.launch {
            _isLoadingMore.value = true
            try {
                val next = currentPage + 1
                val result = ShopApi.getComments(goodsId, _rating.value, next, PAGE_SIZE)
                // An empty page ends paging without advancing currentPage.
                if (result.list.isEmpty()) {
                    _hasMore.value = false
                } else {
                    // For example, 15 items plus a full page 2 gives 30 items, with currentPage
                    // set to 2.
                    _comments.value = _comments.value + result.list
                    _hasMore.value = result.hasMore(next, PAGE_SIZE)
                    currentPage = next
                }
            } finally {
                _isLoadingMore.value = false
            }
        }
    }

    companion object {
        private const val TAG = "ShopGoodsComments"
        private const val PAGE_SIZE = 15
    }
}
