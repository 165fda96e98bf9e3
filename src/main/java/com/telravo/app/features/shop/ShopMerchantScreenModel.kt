/*
 * Loads one merchant's page, meaning the merchant brief plus a paged goods list filtered by a
 * trimmed keyword, and exposes it to the UI as read-only StateFlows. Construction starts the first
 * load, setKeyword and retry restart it, and loadMore appends later pages. A counter bumped on
 * every first-page load lets responses from superseded loads be dropped, so goods fetched for an
 * old keyword never reach the current list. Only first-page failures reach errorMessage; load-more
 * failures are just logged.
 */
package com.telravo.app.features.shop

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.ShopApi
import com.telravo.app.api.model.ShopGoodsCard
import com.telravo.app.api.model.ShopMerchantBrief
import com.telravo.app.core.network.ApiException
import com.telravo.app.core.util.AppLogger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 店铺店页 ViewModel
 *
 * 单一 merchantPage 接口同时返回 merchant 信息和 goods 列表
 */
class ShopMerchantScreenModel(
    private val merchantId: Long
) : ScreenModel {

    companion object {
        private const val TAG = "ShopMerchant"
        private const val PAGE_SIZE = 15
    }

    private val _merchant = MutableStateFlow<ShopMerchantBrief?>(null)
    val merchant: StateFlow<ShopMerchantBrief?> = _merchant.asStateFlow()

    private val _goods = MutableStateFlow<List<ShopGoodsCard>>(emptyList())
    val goods: StateFlow<List<ShopGoodsCard>> = _goods.asStateFlow()

    private val _keyword = MutableStateFlow("")
    val keyword: StateFlow<String> = _keyword.asStateFlow()

    /**
     * Starts true because init launches a load at once, so the first frame shows loading instead
     * of an empty shop.
     */
    private val _isLoading = MutableStateFlow(true)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore.asStateFlow()

    private val _hasMore = MutableStateFlow(false)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()

    private val _errorMessage = MutableStateFlow("")
    val errorMessage: StateFlow<String> = _errorMessage.asStateFlow()

    /**
     * Highest page merged into goods; each first-page load resets it to 1, and it advances only
     * after a non-empty later page is appended.
     */
    private var currentPage = 1

    /** Incremented on each first-page load; responses from older loads are ignored. */
    private var firstPageRequest = 0

    init {
        loadFirstPage()
    }

    /** 重试 */
    fun retry() {
        // Only reloads when no merchant has loaded yet; after one success, a failed keyword reload
        // keeps the old data and retry does nothing.
        if (_merchant.value == null) {
            loadFirstPage()
        }
    }

    /** 关键词搜索 */
    fun setKeyword(keyword: String) {
        val trimmed = keyword.trim()
        // For example "  tea " after "tea" trims to the same value and triggers no request.
        if (_keyword.value == trimmed) return  // 相同关键词不重新加载
        _keyword.value = trimmed
        loadFirstPage()
    }

    fun loadFirstPage() {
        val req = ++firstPageRequest
        screenModelScope.launch {
            _isLoading.value = true
            currentPage = 1
            try {
                val page = ShopApi.getMerchantPage(
                    merchantId = merchantId,
                    keyword = _keyword.value,
                    page = 1,
                    pageSize = PAGE_SIZE
                )
                // If another first-page load started while this one awaited, its number is now
                // higher, so this stale page is discarded and the newer load owns isLoading and
                // errors.
                if (req != firstPageRequest) return@launch
                _merchant.value = page.merchant
                _goods.value = page.list
                _hasMore.value = page.hasMore(1, PAGE_SIZE)
                _errorMessage.value = ""

                AppLogger.d(TAG) {
                    "店铺加载完成: ${page.merchant.shopName}, keyword=${_keyword.value}, ${page.list.size} 个商品"
                }
            } catch (e: ApiException) {
                if (req == firstPageRequest) _errorMessage.value = e.serverMessage.ifBlank { "店铺加载失败" }
                AppLogger.w(TAG) { "店铺失败: code=${e.code}, msg=${e.serverMessage}" }
            } catch (e: Exception) {
                if (req == firstPageRequest) _errorMessage.value = "网络异常，请稍后重试"
                AppLogger.w(TAG) { "店铺异常: ${e.message}" }
            } finally {
                if (req == firstPageRequest) _isLoading.value = false
            }
        }
    }

    fun loadMore() {
        // Blocks overlapping appends; hasMore stays false until a first page reports more data.
        if (_isLoadingMore.value || !_hasMore.value) return
        // Reads the current load number without bumping it, so a first-page load started meanwhile
        // voids this append.
        val req = firstPageRequest
        screenModelScope.launch {
            _isLoadingMore.value = true
            try {
                val np = currentPage + 1
                val page = ShopApi.getMerchantPage(
                    merchantId = merchantId,
                    keyword = _keyword.value,
                    page = np,
                    pageSize = PAGE_SIZE
                )
                if (req != firstPageRequest) return@launch
                // An empty page ends paging without advancing currentPage.
                if (page.list.isEmpty()) { _hasMore.value = false; return@launch }
                _goods.value = _goods.value + page.list
                _hasMore.value = page.hasMore(np, PAGE_SIZE)
                currentPage = np
            } catch (e: Exception) {
                AppLogger.w(TAG) { "加载更多失败: ${e.message}" }
            } finally { _isLoadingMore.value = false }
        }
    }
}
