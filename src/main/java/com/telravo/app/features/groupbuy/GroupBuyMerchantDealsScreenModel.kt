package com.telravo.app.features.groupbuy

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.GroupBuyApi
import com.telravo.app.api.model.GroupBuyDealCard
import com.telravo.app.core.config.AppConfig
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 商家套餐列表：按商家 ID 分页拉取团购套餐。
 */
class GroupBuyMerchantDealsScreenModel(
    private val merchantId: String,
    /** false 时仅由 [ensureLoaded] 触发首屏拉取 */
    autoLoad: Boolean = true,
) : ScreenModel {

    /**
     * Holds the visible list; a first-page load replaces it and loadMore appends to it.
     */
    private val _deals = MutableStateFlow<List<GroupBuyDealCard>>(emptyList())
    val deals: StateFlow<List<GroupBuyDealCard>> = _deals.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()

    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore.asStateFlow()

    /**
     * Starts false, so loadMore does nothing until a first-page load succeeds and reports more
     * pages.
     */
    private val _hasMore = MutableStateFlow(false)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()

    /** 至少完成过一次拉取，用于区分「尚未请求」与「已请求但列表为空」。 */
    private val _loaded = MutableStateFlow(false)
    val loaded: StateFlow<Boolean> = _loaded.asStateFlow()

    /**
     * The last page that loaded successfully. A first-page load resets it to 1, and loadMore
     * advances it only after a non-empty page arrives.
     */
    private var page = 1
    /**
     * Set by init when autoLoad is true, so a later ensureLoaded call cannot start a second
     * first-page load.
     */
    private var firstLoadRequested = false

    init {
        if (autoLoad) {
            firstLoadRequested = true
            loadFirstPage()
        }
    }

    /** 首次调用时触发首屏拉取，之后不再重复。 */
    fun ensureLoaded() {
        if (firstLoadRequested) return
        firstLoadRequested = true
        loadFirstPage()
    }

    /** 下拉刷新：重新拉取第一页 */
    fun refresh() {
        // Ignored while a first-page load or refresh is already running; the refresh flag set here
        // is cleared in loadFirstPage's finally block.
        if (_isRefreshing.value || _isLoading.value) return
        _isRefreshing.value = true
        loadFirstPage()
    }

    /** 失败后重试 */
    fun retry() {
        if (_isLoading.value || _isRefreshing.value) return
        loadFirstPage()
    }

    private fun loadFirstPage() {
        // A blank merchant ID sends no request but still marks the list as loaded, so the UI can
        // show its empty state.
        if (merchantId.isBlank()) {
            _isLoading.value = false
            _isRefreshing.value = false
            _loaded.value = true
            return
        }
        screenModelScope.launch {
            _isLoading.value = true
            page = 1
            try {
                val first =
                    GroupBuyApi.getDeals(
                        merchantId = merchantId,
                        page = 1,
                        pageSize = 15,
                    )
                _deals.value = first.list
                _hasMore.value = first.hasMore
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (AppConfig.App.debug) {
                    println("🟡 [GroupBuyMerchantDeals] 商家套餐加载失败 merchant=$merchantId: ${e.message}")
                }
                // A failed first page clears the list and hasMore, which blocks loadMore until
                // refresh or retry succeeds.
                _deals.value = emptyList()
                _hasMore.value = false
            } finally {
                _isLoading.value = false
                _isRefreshing.value = false
                _loaded.value = true
            }
        }
    }

    /** 加载下一页，追加到列表末尾 */
    fun loadMore() {
        // Skipped during a first-page load, while another loadMore is running, or when no further
        // page is known.
        if (_isLoading.value || _isLoadingMore.value || !_hasMore.value) return
        screenModelScope.launch {
            _isLoadingMore.value = true
            try {
                val next = page + 1
                val resp =
                    GroupBuyApi.getDeals(
                        merchantId = merchantId,
                        page = next,
                        pageSize = 15,
                    )
                // An empty page ends paging without advancing page; the finally block still clears
                // isLoadingMore.
                if (resp.list.isEmpty()) {
                    _hasMore.value = false
                    return@launch
                }
                // For example, with page = 1 and 15 items shown, page 2 is requested; if it
                // returns 15 items, the list grows to 30 and page becomes 2.
                _deals.value = _deals.value + resp.list
                _hasMore.value = resp.hasMore
                page = next
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // On failure the list, page and hasMore stay unchanged, so the next loadMore asks
                // for the same page again.
                if (AppConfig.App.debug) {
                    println("🟡 [GroupBuyMerchantDeals] 商家套餐加载更多失败 merchant=$merchantId: ${e.message}")
                }
            } finally {
                _isLoadingMore.value = false
            }
        }
    }
}
