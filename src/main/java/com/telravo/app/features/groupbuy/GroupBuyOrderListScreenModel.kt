/*
 * Drives a paged, tab-filtered list of group-buy orders as state flows for the UI. The first page
 * loads on construction, and each tab key is sent as the order status. loadFirstPage, loadMore and
 * selectTab share the page counter and a request sequence number. A coroutine writes its result
 * only while its captured sequence still matches the current one, so a response from an older tab
 * or an older reload is dropped. Cancelling an order triggers a first-page reload rather than
 * editing the local list.
 */
package com.telravo.app.features.groupbuy

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.GroupBuyApi
import com.telravo.app.api.model.GroupBuyOrder
import com.telravo.app.core.network.ApiException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 拼团订单列表屏。tab 切换 + 分页 + 取消。
 *
 *  - tab key 空串为默认值，其余作为 status 传给后端。
 *  - 分页：每页 10 条，`hasMore` 取自响应。
 *  - 取消：走 [GroupBuyApi.cancelOrder]，成功后静默刷新首页确认服务端状态（不主动改本地 status）。
 */
class GroupBuyOrderListScreenModel(
    initialTab: String = "",
) : ScreenModel {

    private val _tab = MutableStateFlow(initialTab)
    val tab: StateFlow<String> = _tab.asStateFlow()

    private val _orders = MutableStateFlow<List<GroupBuyOrder>>(emptyList())
    val orders: StateFlow<List<GroupBuyOrder>> = _orders.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore.asStateFlow()

    private val _hasMore = MutableStateFlow(false)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()

    /** 首页请求是否已完成（无论成败） */
    private val _loaded = MutableStateFlow(false)
    val loaded: StateFlow<Boolean> = _loaded.asStateFlow()

    private val _errorMessage = MutableStateFlow("")
    val errorMessage: StateFlow<String> = _errorMessage.asStateFlow()

    /**
     * Number of the last page merged into orders. loadMore asks for page + 1 and advances this
     * only after a current response arrives.
     */
    private var page: Int = 1

    /**
     * 请求版本号。切 tab / 重拉首页都会递增，in-flight 请求回来时
     * 比对自己启动时的 seq，不一致则丢弃结果。
     */
    private var requestSeq: Int = 0

    init {
        loadFirstPage()
    }

    fun selectTab(key: String) {
        if (_tab.value == key) return
        _tab.value = key
        // 清掉旧数据并递增 seq —— 只允许最新一次触发的请求写回
        requestSeq++
        _isLoading.value = false
        _isLoadingMore.value = false
        _orders.value = emptyList()
        _hasMore.value = false
        _loaded.value = false
        _errorMessage.value = ""
        page = 1
        // The old request's flags were cleared above, so this call passes its guard. The old
        // coroutine's sequence no longer matches, so its finally block leaves the new request's
        // flags alone.
        loadFirstPage()
    }

    fun loadFirstPage() {
        // A call made while a first-page load is running is ignored. This also makes
        // refreshSilently do nothing during that load.
        if (_isLoading.value) return
        // Incrementing here also invalidates any loadMore in flight, since that coroutine holds
        // the older value.
        val seq = ++requestSeq
        // The stale loadMore will never clear this flag in its finally block, so it is cleared
        // here.
        _isLoadingMore.value = false
        val status = _tab.value
        screenModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = ""
            try {
                val result = GroupBuyApi.getOrders(status = status, page = 1, pageSize = PAGE_SIZE)
                // Returning here still runs the finally block below, but the same sequence check
                // keeps it from touching the flags.
                if (seq != requestSeq) return@launch // 已过期，丢弃
                page = 1
                _orders.value = result.list
                _hasMore.value = result.hasMore
            } catch (e: CancellationException) {
                // 协程取消必须 rethrow，不能吞掉。
                throw e
            } catch (e: ApiException) {
                if (seq != requestSeq) return@launch
                _errorMessage.value = e.serverMessage.ifBlank { "订单加载失败" }
            } catch (e: Exception) {
                if (seq != requestSeq) return@launch
                _errorMessage.value = "网络异常，请稍后重试"
            } finally {
                if (seq == requestSeq) {
                    _isLoading.value = false
                    _loaded.value = true
                }
            }
        }
    }

    fun loadMore() {
        if (_isLoading.value || _isLoadingMore.value || !_hasMore.value) return
        // The value is read but not incremented, so loading more never invalidates other requests.
        // Only a tab switch or a first-page reload does.
        val seq = requestSeq
        val status = _tab.value
        // This is fixed when the call is made. For example, with page at 2 the request is for page
        // 3.
        val nextPage = page + 1
        screenModelScope.launch {
            _isLoadingMore.value = true
            try {
                val result = GroupBuyApi.getOrders(status = status, page = nextPage, pageSize = PAGE_SIZE)
                if (seq != requestSeq) return@launch
                page = nextPage
                // 按 id 去重拼接：LinkedHashMap 保留首次出现顺序，
                // 新页数据覆盖同 id 的老数据（取最新值）。
                val merged = LinkedHashMap<String, GroupBuyOrder>().apply {
                    // Suppose the existing ids are a, b and the new page holds b, c. The result is
                    // a, b, c, with b at its original position but carrying the new page's data.
                    _orders.value.forEach { put(it.id, it) }
                    result.list.forEach { put(it.id, it) }
                }
                _orders.value = merged.values.toList()
                _hasMore.value = result.hasMore
            } catch (e: CancellationException) {
                // 同 loadFirstPage：协程取消必须 rethrow 以保持结构化并发。
                throw e
            } catch (e: ApiException) {
                // 加载更多失败保持现有列表不动，仅在列表为空时提示错误。
                if (seq != requestSeq) return@launch
                // Showing the message only when the list is empty leaves the rows that already
                // loaded on screen without an error.
                if (_orders.value.isEmpty()) {
                    _errorMessage.value = e.serverMessage.ifBlank { "订单加载失败" }
                }
            } catch (e: Exception) {
                if (seq != requestSeq) return@launch
                if (_orders.value.isEmpty()) {
                    _errorMessage.value = "网络异常，请稍后重试"
                }
            } finally {
                if (seq == requestSeq) {
                    _isLoadingMore.value = false
                }
            }
        }
    }

    /**
     * 保持当前 tab，重拉第一页。
     */
    fun refreshSilently() {
        loadFirstPage()
    }

    /**
     * 取消订单：成功后静默刷新一次以确认服务端状态（不主动改本地数据）。
     * 失败时返回 false。
     */
    suspend fun cancel(orderId: String): Boolean {
        return try {
            val ok = GroupBuyApi.cancelOrder(orderId, true)
            // The refresh is launched, not awaited, so this returns before the list updates. It is
            // also skipped if a first-page load is already running.
            if (ok) refreshSilently()
            ok
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other failure, including an ApiException, is reported only as false. No error
            // message is set.
            false
        }
    }

    private companion object {
        const val PAGE_SIZE = 10
    }
}
