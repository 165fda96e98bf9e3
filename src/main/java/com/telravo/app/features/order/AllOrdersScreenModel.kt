package com.telravo.app.features.order

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope

import com.telravo.app.api.GroupBuyApi
import com.telravo.app.api.ShopApi
import com.telravo.app.api.model.GroupBuyOrder
import com.telravo.app.api.model.ShopOrder
import com.telravo.app.api.model.hasMore

import java.util.concurrent.CancellationException

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Combines shop orders (`ShopApi.getOrders`) and group-buy orders
 * (`GroupBuyApi.getOrders`) into one paged list, sorted by creation time.
 *
 * Each source keeps its own page and has-more state. Every load is versioned
 * with `requestSeq`, and a response whose seq has been superseded (for example
 * by a tab switch) is discarded.
 *
 * The two sources are fetched concurrently with `coroutineScope` + `async`.
 */
class AllOrdersScreenModel(initialTab: String = "all") : ScreenModel {

    private val _tab = MutableStateFlow(allOrderTabSpec(initialTab).key)
    val tab: StateFlow<String> = _tab.asStateFlow()

    private val _orders = MutableStateFlow<List<AllOrderEntry>>(emptyList())
    val orders: StateFlow<List<AllOrderEntry>> = _orders.asStateFlow()
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore.asStateFlow()
    private val _hasMore = MutableStateFlow(false)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()
    private val _errorMessage = MutableStateFlow("")
    /**
     * Empty unless loading failed: `reset()` clears it, and `loadFirstPage`
     * sets it when every requested source came back non-success or the load threw.
     */
    val errorMessage: StateFlow<String> = _errorMessage.asStateFlow()

    private var requestSeq = 0
    private var shopOrders: List<ShopOrder> = emptyList(); private var shopPage = 0; private var shopHasMore = false
    private var gbOrders: List<GroupBuyOrder> = emptyList(); private var gbPage = 0; private var gbHasMore = false

    init { loadFirstPage() }

    fun setTab(key: String) {
        // The key is normalised through allOrderTabSpec before comparing, so a key that maps to
        // the current tab triggers no reload.
        val spec = allOrderTabSpec(key); if (_tab.value == spec.key) return
        _tab.value = spec.key; reset(); loadFirstPage()
    }
    fun refresh() = loadFirstPage()

    fun loadFirstPage() {
        // A second refresh is dropped while a first-page load runs, but setTab still reloads
        // because reset() clears this flag first.
        if (_isLoading.value) return
        val spec = allOrderTabSpec(_tab.value); val seq = ++requestSeq
        _isLoading.value = true; _isLoadingMore.value = false; _errorMessage.value = ""
        screenModelScope.launch {
            try {
                // Fetch the first page of both sources concurrently, then check
                // the request guard — a superseded seq discards both results.
                val (shop, gb) = coroutineScope {
                    val s = spec.shopStatus?.let { async { fetchShop(it, 1) } }
                    val g = spec.gbStatus?.let { async { fetchGroupBuy(it, 1) } }
                    s?.await() to g?.await()
                }
                if (seq != requestSeq) return@launch                  // superseded — discard wholesale
                // A null result means the tab requests no shop orders, so stale state is cleared.
                // A failed result leaves the previous list and page as they were.
                if (shop == null) { shopOrders = emptyList(); shopPage = 0; shopHasMore = false }
                else if (shop.success) { shopOrders = shop.orders; shopPage = 1; shopHasMore = shop.hasMore }
                if (gb == null) { gbOrders = emptyList(); gbPage = 0; gbHasMore = false }
                else if (gb.success) { gbOrders = gb.orders; gbPage = 1; gbHasMore = gb.hasMore }
                // Show a load error only when no requested source succeeded,
                // so a failure is not mistaken for an empty list.
                val results = listOfNotNull(shop, gb)
                if (results.isNotEmpty() && results.none { it.success }) {
                    _errorMessage.value = "订单加载失败，请稍后重试"
                }
                publish()
            } catch (t: CancellationException) { throw t } catch (_: Exception) {
                // Only the current load reports its failure, so a superseded load cannot put an
                // error on a newer tab.
                if (seq == requestSeq) _errorMessage.value = "订单加载失败，请稍后重试"
            } finally { if (seq == requestSeq) _isLoading.value = false }
        }
    }

    fun loadMore() {
        // Paging is blocked during a first-page load, whose results would replace the pages being
        // appended to.
        if (_isLoading.value || _isLoadingMore.value) return
        val spec = allOrderTabSpec(_tab.value); val ss = spec.shopStatus; val gs = spec.gbStatus
        // Each source loads its next page only if it has more; nothing is
        // fetched when neither does.
        val doShop = ss != null && shopHasMore
        val doGb = gs != null && gbHasMore
        if (!doShop && !doGb) return
        // The current seq is reused, not bumped, so a later loadFirstPage or reset supersedes this
        // page load, but this load never supersedes a first-page load.
        val seq = requestSeq
        _isLoadingMore.value = true
        screenModelScope.launch {
            try {
                // Fetch the due sources' next pages concurrently.
                val (shop, gb) = coroutineScope {
                    // The repeated null check lets the compiler smart-cast ss, which doShop alone
                    // does not prove.
                    val s = if (doShop && ss != null) async { fetchShop(ss, shopPage + 1) } else null
                    val g = if (doGb && gs != null) async { fetchGroupBuy(gs, gbPage + 1) } else null
                    s?.await() to g?.await()
                }
                if (seq != requestSeq) return@launch                  // superseded — discard
                if (shop != null && shop.success) {
                    // A successful but empty page stops paging for that source without advancing
                    // its page number.
                    if (shop.orders.isEmpty()) shopHasMore = false
                    else { shopPage++; shopOrders = (shopOrders + shop.orders).distinctBy { it.id }; shopHasMore = shop.hasMore }
                }
                if (gb != null && gb.success) {
                    if (gb.orders.isEmpty()) gbHasMore = false
                    else { gbPage++; gbOrders = (gbOrders + gb.orders).distinctBy { it.id }; gbHasMore = gb.hasMore }
                }
                publish()
            } catch (t: CancellationException) { throw t } catch (_: Exception) {
                // keep the loaded pages and paging state unchanged so the user can retry
            } finally { if (seq == requestSeq) _isLoadingMore.value = false }
        }
    }

    fun reset() {
        // Bumping the seq makes every in-flight load discard its result and skip clearing the
        // loading flags in its finally block.
        requestSeq++; _isLoading.value = false; _isLoadingMore.value = false
        shopOrders = emptyList(); gbOrders = emptyList(); shopPage=0; gbPage=0; shopHasMore=false; gbHasMore=false
        _orders.value = emptyList(); _hasMore.value = false; _errorMessage.value = ""
    }
    private fun publish() {
        // sortedByDescending is stable, so orders with equal createTime keep shop entries ahead of
        // group-buy entries.
        _orders.value = (shopOrders.map(AllOrderEntry::Shop) + gbOrders.map(AllOrderEntry::GroupBuy)).sortedByDescending { it.createTime }
        // With a shop source exhausted and a group-buy source not, loadMore still fetches
        // group-buy pages only.
        _hasMore.value = shopHasMore || gbHasMore
    }

    // A failed fetch returns success=false rather than an empty success, so the
    // caller leaves that source's state unchanged.
    private suspend fun fetchShop(status: String, page: Int): SourceResult<ShopOrder> =
        try { val r = ShopApi.getOrders(status = status, page = page, pageSize = PAGE_SIZE); SourceResult(r.list, r.hasMore(page, PAGE_SIZE), true) }
        catch (t: CancellationException) { throw t }
        catch (_: Exception) { SourceResult(emptyList(), false, false) }
    private suspend fun fetchGroupBuy(status: String, page: Int): SourceResult<GroupBuyOrder> =
        try { val r = GroupBuyApi.getOrders(status = status, page = page, pageSize = PAGE_SIZE); SourceResult(r.list, r.hasMore, true) }
        catch (t: CancellationException) { throw t }
        catch (_: Exception) { SourceResult(emptyList(), false, false) }
    /**
     * Both sources use the same page size, so each load adds at most 10 orders per source.
     */
    private companion object { const val PAGE_SIZE = 10 }
}
