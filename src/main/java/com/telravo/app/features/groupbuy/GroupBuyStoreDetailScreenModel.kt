/*
 * Loads one store's details and its deals for a screen, exposing each piece of state as a
 * read-only StateFlow over a private MutableStateFlow. Construction calls load, which resolves the
 * user location, fetches the detail, then either uses the deals embedded in it or starts a
 * separate first-page request. loadMore appends later pages and stops once the server reports no
 * more or returns an empty page. Detail failures become user-facing messages, while loadMore
 * failures are only logged in debug builds.
 */
package com.telravo.app.features.groupbuy

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.GroupBuyApi
import com.telravo.app.api.model.GroupBuyDealCard
import com.telravo.app.api.model.GroupBuyStore
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ApiException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 门店详情 VM：加载门店详情及其套餐。
 *
 * 详情接口已带套餐时直接使用（hasMore=false）；否则按 15 条一页分页拉取套餐。
 */
class GroupBuyStoreDetailScreenModel(private val storeId: String) : ScreenModel {

    private val _store = MutableStateFlow<GroupBuyStore?>(null)
    val store: StateFlow<GroupBuyStore?> = _store.asStateFlow()

    private val _deals = MutableStateFlow<List<GroupBuyDealCard>>(emptyList())
    val deals: StateFlow<List<GroupBuyDealCard>> = _deals.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _isLoadingDeals = MutableStateFlow(false)
    val isLoadingDeals: StateFlow<Boolean> = _isLoadingDeals.asStateFlow()

    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore.asStateFlow()

    private val _hasMore = MutableStateFlow(false)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()

    /**
     * An empty string means no error, and load clears it before each attempt.
     */
    private val _errorMessage = MutableStateFlow("")
    val errorMessage: StateFlow<String> = _errorMessage.asStateFlow()

    /** 当前已加载的 deals 页码。 */
    private var dealsPage: Int = 1

    init { load() }

    fun load() {
        // Returns early while a detail load is already running.
        if (_isLoading.value) return
        screenModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = ""
            try {
                // When no location is available, both coordinates are sent as null.
                val loc = GroupBuyLocationStore.ensureLoaded()
                val store = GroupBuyApi.getStoreDetail(
                    storeId,
                    loc?.latitude,
                    loc?.longitude,
                    false,
                )
                // A store whose id and name are both blank counts as not found; returning here
                // still runs the finally block, so isLoading resets.
                if (store.id.isBlank() && store.name.isBlank()) {
                    _errorMessage.value = "门店不存在或已停业"
                    return@launch
                }
                _store.value = store
                if (store.deals.isNotEmpty()) {
                    // 详情已带套餐时直接使用，不再分页
                    _deals.value = store.deals
                    _hasMore.value = false
                } else {
                    // This runs in its own coroutine, so isLoading clears before the deals arrive,
                    // and isLoadingDeals tracks this request instead.
                    loadDealsFirstPage()
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so that cancelling the scope is not shown to the user
                // as an error.
                if (e is CancellationException) throw e
                // For an ApiException the server's message is shown, falling back to a fixed text
                // when it is blank; any other exception gets a generic network message.
                _errorMessage.value = if (e is ApiException) {
                    e.serverMessage.ifBlank { "门店加载失败" }
                } else {
                    "网络异常，请稍后重试"
                }
                if (AppConfig.App.debug) {
                    println("🟡 [$TAG] " + "门店加载失败: ${e.message}")
                }
            } finally {
                _isLoading.value = false
            }
        }
    }

    private fun loadDealsFirstPage() {
        screenModelScope.launch {
            _isLoadingDeals.value = true
            // Resetting to 1 makes the next loadMore request page 2.
            dealsPage = 1
            try {
                val page = GroupBuyApi.getStoreDeals(storeId, 1, PAGE_SIZE, false)
                _deals.value = page.list
                _hasMore.value = page.hasMore
            } finally {
                _isLoadingDeals.value = false
            }
        }
    }

    fun loadMore() {
        // Skips the call while a page request is in flight or when no further pages are expected.
        if (_isLoadingMore.value || !_hasMore.value) return
        screenModelScope.launch {
            _isLoadingMore.value = true
            try {
                val nextPage = dealsPage + 1
                val page = GroupBuyApi.getStoreDeals(storeId, nextPage, PAGE_SIZE, false)
                // An empty page ends paging without advancing dealsPage.
                if (page.list.isEmpty()) {
                    _hasMore.value = false
                } else {
                    _deals.value = _deals.value + page.list
                    _hasMore.value = page.hasMore
                    // The page number advances only on success, so a failed request retries the
                    // same page. For example, after page 1 the next call requests page 2, and
                    // dealsPage becomes 2 once it arrives.
                    dealsPage = nextPage
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                if (AppConfig.App.debug) {
                    println("🟡 [$TAG] " + "门店套餐加载更多失败: ${e.message}")
                }
            } finally {
                _isLoadingMore.value = false
            }
        }
    }

    override fun onDispose() { super.onDispose() }

    companion object {
        private const val TAG = "GroupBuyStore"
        private const val PAGE_SIZE = 15
    }
}
