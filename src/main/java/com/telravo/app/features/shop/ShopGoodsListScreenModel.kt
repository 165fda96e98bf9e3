/*
 * Pages shop goods from ShopApi, filtered by category, merchant, keyword and sort, and exposes the
 * list and loading flags as StateFlows for the UI. setKeyword, setSort and refresh all restart
 * from page one through loadFirstPage, while loadMore appends the following page. A generation
 * counter ties each response to the reset that started it, so replies from an older query are
 * dropped. In search mode with no starting keyword, nothing loads until a keyword arrives.
 */
package com.telravo.app.features.shop

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope

import com.telravo.app.api.ShopApi
import com.telravo.app.api.model.ShopGoodsCard
import com.telravo.app.core.util.AppLogger

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 商品列表加载（分类 / 商家 / 搜索三种使用场景共用）。
 *
 * @param categoryId 当前分类（Tab 维度）
 * @param merchantId 商家页使用
 * @param initialKeyword 搜索页入参；普通分类页为 null
 * @param searchMode 搜索页 `true`：搜索态默认无商品、未搜索时空列表
 */
class ShopGoodsListScreenModel(
    private val categoryId: Long? = null,
    private val merchantId: Long? = null,
    initialKeyword: String? = null,
    private val searchMode: Boolean = false,
) : ScreenModel {

    private val _goods = MutableStateFlow<List<ShopGoodsCard>>(emptyList())
    val goods: StateFlow<List<ShopGoodsCard>> = _goods.asStateFlow()

    /**
     * The initial keyword is stored without trimming; only setKeyword trims.
     */
    private val _keyword = MutableStateFlow(initialKeyword.orEmpty())
    val keyword: StateFlow<String> = _keyword.asStateFlow()

    private val _sort = MutableStateFlow(ShopSort.DEFAULT)
    val sort: StateFlow<ShopSort> = _sort.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore.asStateFlow()

    private val _hasMore = MutableStateFlow(false)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()

    /** 是否已经至少拉过一次列表。 */
    private val _loaded = MutableStateFlow(false)
    val loaded: StateFlow<Boolean> = _loaded.asStateFlow()

    /**
     * The last page merged into goods; loadMore requests the page after it.
     */
    private var currentPage = 1

    /** Incremented whenever the list is reset; responses from an older value are ignored. */
    private var loadGeneration = 0

    init {
        // 普通分类/商家：首页立即载入；搜索页：有初始词才载入
        if (!searchMode || !initialKeyword.isNullOrBlank()) {
            loadFirstPage()
        }
    }

    /** 搜索页：外部 TextField 变化时同步；空串且 [searchMode] 为 true 时清空结果。 */
    fun setKeyword(value: String) {
        val v = value.trim()
        // Skipping requires a prior load, so the same keyword still triggers a fetch before the
        // first load has finished.
        if (_keyword.value == v && _loaded.value) return
        _keyword.value = v
        if (searchMode && v.isEmpty()) {
            // Bumping the generation makes any in-flight response, and its finally block, leave
            // this cleared state alone.
            loadGeneration++
            _goods.value = emptyList()
            _hasMore.value = false
            _isLoading.value = false
            _loaded.value = false
            return
        }
        loadFirstPage()
    }

    fun setSort(value: ShopSort) {
        if (_sort.value == value) return
        _sort.value = value
        loadFirstPage()
    }

    fun refresh() {
        loadFirstPage()
    }

    fun loadFirstPage() {
        // Each reset takes a new generation, so an earlier first-page or loadMore request that is
        // still running no longer matches.
        val gen = ++loadGeneration
        screenModelScope.launch {
            _isLoading.value = true
            currentPage = 1
            try {
                // A blank keyword is sent as null rather than an empty string.
                val kw = _keyword.value.takeIf { it.isNotBlank() }
                val result = ShopApi.getGoods(
                    categoryId = categoryId,
                    merchantId = merchantId,
                    keyword = kw,
                    sort = _sort.value.key,
                    page = 1,
                    pageSize = PAGE_SIZE,
                )
                // A newer reset owns the state, so this result is dropped.
                if (gen != loadGeneration) return@launch
                _goods.value = result.list
                _hasMore.value = result.hasMore(1, PAGE_SIZE)
                AppLogger.d(TAG) { "首页加载: ${result.list.size} 条, total=${result.total}" }
            } finally {
                // Only the latest load clears the flags; because this is in finally, loaded
                // becomes true even if the request threw.
                if (gen == loadGeneration) {
                    _isLoading.value = false
                    _loaded.value = true
                }
            }
        }
    }

    fun loadMore() {
        // Allows only one loadMore at a time and stops once the last page is reached.
        if (_isLoadingMore.value || !_hasMore.value) return
        // Reads the generation without bumping it, so an append never cancels a reset.
        val gen = loadGeneration
        screenModelScope.launch {
            _isLoadingMore.value = true
            // Right after a first page, currentPage is 1, so this requests page 2 of size 15.
            val next = currentPage + 1
            try {
                val kw = _keyword.value.takeIf { it.isNotBlank() }
                val result = ShopApi.getGoods(
                    categoryId = categoryId,
                    merchantId = merchantId,
                    keyword = kw,
                    sort = _sort.value.key,
                    page = next,
                    pageSize = PAGE_SIZE,
                )
                if (gen != loadGeneration) return@launch
                // An empty page ends paging without advancing currentPage.
                if (result.list.isEmpty()) {
                    _hasMore.value = false
                } else {
                    _goods.value = _goods.value + result.list
                    _hasMore.value = result.hasMore(next, PAGE_SIZE)
                    currentPage = next
                }
            } finally {
                // Cleared regardless of generation so a later loadMore is never blocked.
                _isLoadingMore.value = false
            }
        }
    }

    companion object {
        private const val PAGE_SIZE = 15
        private const val TAG = "ShopList"
    }
}
