/*
 * Holds the shop home state as StateFlows and fills it from ShopApi inside screenModelScope.
 * Categories and search hints are each requested at most once per model, guarded by flags. Goods
 * are paged with PAGE_SIZE items per page: loadFirstPage replaces the list and resets currentPage,
 * and loadMore appends the next page. Both loaders drop a response when the selected category
 * changed while the request was in flight. The shown search hint is derived by combining the hint
 * list with a rotating index. Top-level helpers choose the sort key and rotation from whether a
 * category is selected.
 */
package com.telravo.app.features.shop

import com.telravo.app.api.model.ShopGoodsList
import com.telravo.app.api.model.ShopMerchantPage
import com.telravo.app.api.model.ShopUserGoods
import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.ShopApi
import com.telravo.app.api.model.ShopCategory
import com.telravo.app.api.model.ShopGoodsCard
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.storage.AccountManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** Sort key for the home list: HOT when no category is selected, DEFAULT otherwise. */
internal fun shopHomeSortKey(categoryId: Long?): String =
    if (categoryId == null) ShopSort.HOT.key else ShopSort.DEFAULT.key

/** True while the items loaded up to [page] (1-based) are fewer than the total. */
fun ShopGoodsList.hasMore(page: Int, pageSize: Int): Boolean =
    page * pageSize < total

/**
 * Uses the same rule as ShopGoodsList.hasMore. For example, page 2 with size 10 and total 25 gives
 * 20 < 25, which is true; with total 20 it is false.
 */
fun ShopMerchantPage.hasMore(page: Int, pageSize: Int): Boolean =
    page * pageSize < total

fun ShopUserGoods.hasMore(page: Int, pageSize: Int): Boolean =
    page * pageSize < total

/** The home list rotates only when no category is selected. */
internal fun shopHomeRotates(categoryId: Long?): Boolean = categoryId == null

class ShopHomeScreenModel : ScreenModel {
    private val _selectedCategoryId = MutableStateFlow<Long?>(null)
    val selectedCategoryId: StateFlow<Long?> = _selectedCategoryId.asStateFlow()

    private val _categories = MutableStateFlow<List<ShopCategory>>(emptyList())
    val categories: StateFlow<List<ShopCategory>> = _categories.asStateFlow()

    private val _goods = MutableStateFlow<List<ShopGoodsCard>>(emptyList())
    val goods: StateFlow<List<ShopGoodsCard>> = _goods.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore.asStateFlow()

    private val _hasMore = MutableStateFlow(false)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()

    /**
     * Set to true after every first-page attempt, because it is written in a finally block.
     */
    private val _loaded = MutableStateFlow(false)
    val loaded: StateFlow<Boolean> = _loaded.asStateFlow()

    private val _cartCount = MutableStateFlow(0)
    val cartCount: StateFlow<Int> = _cartCount.asStateFlow()

    /** 搜索框轮播提示词 */
    private val _searchHints = MutableStateFlow<List<String>>(emptyList())
    val searchHints: StateFlow<List<String>> = _searchHints.asStateFlow()

    /**
     * currentSearchHint wraps the index with modulo. For example, index 5 with three hints shows
     * hint 2, and an empty list shows DEFAULT_SEARCH_HINT.
     */
    private val _searchHintIndex = MutableStateFlow(0)
    val searchHintIndex: StateFlow<Int> = _searchHintIndex.asStateFlow()

    /** 当前应展示在搜索框的文案（无提示词时为默认「搜索商品」） */
    val currentSearchHint: StateFlow<String> = combine(
        _searchHints,
        _searchHintIndex,
    ) { hints, idx ->
        if (hints.isEmpty()) DEFAULT_SEARCH_HINT else hints.getOrNull(idx % hints.size) ?: DEFAULT_SEARCH_HINT
    }.stateIn(screenModelScope, SharingStarted.Eagerly, DEFAULT_SEARCH_HINT)

    /**
     * The last page merged into goods. loadFirstPage resets it to 1, and loadMore advances it only
     * after a page is applied.
     */
    private var currentPage = 1

    /** 分类、提示词只拉一次 */
    private var categoriesRequested = false

    /**
     * Both flags are set before the request is launched and are never cleared. Later calls to
     * ensureLoaded therefore never request categories or hints again.
     */
    private var searchHintsRequested = false

    companion object {
        private const val TAG = "ShopHome"

        /** 搜索提示词轮播间隔 */
        const val SEARCH_HINT_INTERVAL_MS = 4000L

        /** 首屏商品轮询间隔 */
        const val GOODS_POLL_INTERVAL_MS = 30_000L

        private const val DEFAULT_SEARCH_HINT = "搜索商品"

        private const val PAGE_SIZE = 10
    }

    /**
     * Runs each time a pending refresh fires. Categories and hints load only on the first call,
     * while goods are reloaded silently and the cart count is refreshed on every call.
     */
    fun ensureLoaded() {
        loadCategories()
        loadSearchHints()
        loadFirstPage(silent = true)
        refreshCartCount()
    }

    /** 静默轮询首屏商品：仅在第一页且未在加载时刷新 */
    fun pollFirstPage() {
        // Skipped once more pages have been loaded, so a poll never collapses an appended list
        // back to page 1. It is also skipped while any load is in flight.
        if (currentPage != 1 || _isLoading.value || _isLoadingMore.value) return
        loadFirstPage(silent = true)
    }

    fun loadSearchHints() {
        if (searchHintsRequested) return
        searchHintsRequested = true
        screenModelScope.launch {
            val hints = ShopApi.getSearchHints()
            _searchHints.value = hints
            // The index goes back to 0 so that rotation starts at the first entry of the new list.
            _searchHintIndex.value = 0
            if (AppConfig.App.debug) {
                println("🟢 [$TAG] 搜索提示词: ${hints.size} 条")
            }
        }
    }

    fun advanceSearchHint() {
        // With fewer than two hints there is nothing to rotate. The index is left unchanged, which
        // also ends the screen's timer chain. With three hints, index 2 advances to 0.
        if (_searchHints.value.size < 2) return
        _searchHintIndex.value = (_searchHintIndex.value + 1) % _searchHints.value.size
    }

    fun loadCategories() {
        if (categoriesRequested) return
        categoriesRequested = true
        screenModelScope.launch {
            _categories.value = ShopApi.getCategories().list
        }
    }

    fun refreshCartCount() {
        // When logged out, the count is zeroed without making a request.
        if (!AccountManager.isLoggedIn()) {
            _cartCount.value = 0
            return
        }
        screenModelScope.launch {
            val cart = ShopApi.getCart()
            _cartCount.value = cart.totalCount
        }
    }

    fun selectCategory(categoryId: Long?) {
        // Re-selecting the same category does nothing. Otherwise the old list is cleared and
        // isLoading is set before the request, so the grid shows loading instead of goods from the
        // previous category.
        if (_selectedCategoryId.value == categoryId) return
        _selectedCategoryId.value = categoryId
        _goods.value = emptyList()
        _hasMore.value = false
        _isLoading.value = true
        loadFirstPage()
    }

    fun loadFirstPage(silent: Boolean = false) {
        screenModelScope.launch {
            // A silent load leaves isLoading alone, so polls and ensureLoaded do not show the
            // refreshing indicator.
            if (!silent) _isLoading.value = true
            currentPage = 1
            try {
                val categoryId = _selectedCategoryId.value
                val result = ShopApi.getGoods(
                    categoryId = categoryId,
                    sort = shopHomeSortKey(_selectedCategoryId.value),
                    rotate = shopHomeRotates(_selectedCategoryId.value),
                    page = 1,
                    pageSize = PAGE_SIZE,
                )
                // Drops the result if the user switched categories during the request. The finally
                // block still runs.
                if (categoryId != _selectedCategoryId.value) return@launch
                // This keeps the list only when goods are already shown. After selectCategory has
                // cleared the list, an empty result is applied and hasMore becomes false.
                if (result.list.isEmpty() && _goods.value.isNotEmpty()) {
                    // 拿到空列表时保持原有列表
                    if (AppConfig.App.debug) {
                        println("🟡 [$TAG] 第一页返回空列表，保持原列表（${_goods.value.size} 件）")
                    }
                } else {
                    _goods.value = result.list
                    _hasMore.value = result.hasMore(1, PAGE_SIZE)
                }
            } finally {
                if (!silent) _isLoading.value = false
                _loaded.value = true
            }
        }
    }

    fun loadMore() {
        // Prevents overlapping page loads, and does nothing once paging has ended.
        if (_isLoadingMore.value || !_hasMore.value) return
        screenModelScope.launch {
            _isLoadingMore.value = true
            try {
                // currentPage is not advanced when a request fails, so the next loadMore asks for
                // the same page again.
                val nextPage = currentPage + 1
                try {
                    val categoryId = _selectedCategoryId.value
                    val result = ShopApi.getGoods(
                        categoryId = categoryId,
                        sort = shopHomeSortKey(_selectedCategoryId.value),
                        rotate = shopHomeRotates(_selectedCategoryId.value),
                        page = nextPage,
                        pageSize = PAGE_SIZE,
                    )
                    if (categoryId != _selectedCategoryId.value) return@launch
                    // 空页时停止分页
                    if (result.list.isEmpty()) {
                        // An empty page ends paging even when the total would allow more pages.
                        _hasMore.value = false
                        if (AppConfig.App.debug) {
                            println("🟡 [$TAG] 第 $nextPage 页返回空列表，停止分页")
                        }
                        return@launch
                    }
                    // The new page is appended to the current list. For example, after page 2 with
                    // total 25, hasMore is 20 < 25, which is true.
                    _goods.value = _goods.value + result.list
                    _hasMore.value = result.hasMore(nextPage, PAGE_SIZE)
                    currentPage = nextPage
                } catch (e: Exception) {
                    if (AppConfig.App.debug) {
                        println("🟡 [$TAG] 加载更多失败: ${e.message}")
                    }
                }
            } finally {
                _isLoadingMore.value = false
            }
        }
    }
}
