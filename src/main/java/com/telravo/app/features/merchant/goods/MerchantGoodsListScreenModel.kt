/*
 * Holds the state of a merchant's goods list screen as read-only StateFlows, backed by private
 * mutable flows that only this class writes. Changing a filter or calling refresh starts a
 * first-page request, and loadMore appends later pages. Every first-page load bumps a sequence
 * number, and any response tagged with an older number is discarded. Toggling sale status and
 * deleting share a single busy id, so only one such operation runs at a time, and each success
 * ends in a fresh first-page load.
 */
package com.telravo.app.features.merchant.goods

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.MerchantApi
import com.telravo.app.api.model.MerchantGoods
import com.telravo.app.api.model.hasMore
import com.telravo.app.core.config.AppConfig
import com.telravo.app.features.merchant.merchantCall
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 商户端「商品列表」ScreenModel。
 *
 * - 改 status / goodsType / keyword 触发重新拉取
 * - 刷新 + 加载下一页
 * - 上下架：成功后刷新列表
 * - 删除：成功后刷新列表
 */
class MerchantGoodsListScreenModel : ScreenModel {

    /**
     * An empty string is the starting value of each filter and is passed to listGoods unchanged.
     */
    private val _status = MutableStateFlow("")
    val status: StateFlow<String> = _status.asStateFlow()

    private val _goodsType = MutableStateFlow("")
    val goodsType: StateFlow<String> = _goodsType.asStateFlow()

    private val _keyword = MutableStateFlow("")
    val keyword: StateFlow<String> = _keyword.asStateFlow()

    private val _goods = MutableStateFlow<List<MerchantGoods>>(emptyList())
    val goods: StateFlow<List<MerchantGoods>> = _goods.asStateFlow()

    private val _total = MutableStateFlow(0L)
    val total: StateFlow<Long> = _total.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore.asStateFlow()

    private val _hasMore = MutableStateFlow(false)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()

    /**
     * Set true once the newest first-page load finishes, even if it failed, and never set back to
     * false.
     */
    private val _loaded = MutableStateFlow(false)
    val loaded: StateFlow<Boolean> = _loaded.asStateFlow()

    private val _sessionExpired = MutableStateFlow(false)
    val sessionExpired: StateFlow<Boolean> = _sessionExpired.asStateFlow()

    private val _toast = MutableStateFlow("")
    val toast: StateFlow<String> = _toast.asStateFlow()

    /** 上下架 / 删除操作的 busy id（0 = 空闲） */
    private val _busyId = MutableStateFlow(0L)
    val busyId: StateFlow<Long> = _busyId.asStateFlow()

    /**
     * Advances only when a later page loads successfully, so a failed loadMore retries the same
     * page number.
     */
    private var currentPage = 1

    /** 首页加载序号；只有最新一次首页加载及其后的翻页结果会被采用。 */
    private var firstPageSeq = 0

    /**
     * Loading starts as soon as the model is created, before any filter is set.
     */
    init {
        loadFirstPage()
    }

    /** 设置状态 Tab。 */
    fun setStatus(key: String) {
        if (_status.value == key) return
        _status.value = key
        loadFirstPage()
    }

    /** 设置商品类型。 */
    fun setGoodsType(key: String) {
        if (_goodsType.value == key) return
        _goodsType.value = key
        loadFirstPage()
    }

    /** 设置搜索关键字。 */
    fun setKeyword(value: String) {
        val trimmed = value.trim()
        // Comparing the trimmed text means input that differs only in surrounding spaces does not
        // trigger a reload.
        if (_keyword.value == trimmed) return
        _keyword.value = trimmed
        loadFirstPage()
    }

    /** 刷新。 */
    fun refresh() = loadFirstPage()

    /** 清除 Toast（消费一次）。 */
    fun consumeToast() {
        _toast.value = ""
    }

    /** 切换上/下架，成功后刷新列表。 */
    fun toggleStatus(item: MerchantGoods) {
        // The busy id is set before launch, so a second tap on any item is ignored until the first
        // operation's finally block clears it.
        if (_busyId.value != 0L) return
        // An item on sale gets target 0, which takes it off sale; any other item gets 1.
        val target = if (item.isOnSale) 0 else 1
        _busyId.value = item.id
        screenModelScope.launch {
            try {
                val done = merchantCall(
                    what = "修改商品上架状态",
                    onError = { _toast.value = it },
                    onExpired = { _sessionExpired.value = true },
                ) { MerchantApi.updateGoodsStatus(goodsId = item.id, status = target) }
                if (done != null) {
                    // The server message is used unless it is blank or the generic success text;
                    // otherwise the toast text is picked from the target, with 1 giving the
                    // on-sale text.
                    _toast.value = done.message.takeIf { it.isNotBlank() && it != "操作成功" }
                        ?: if (target == 1) "商品已上架" else "商品已下架"
                    // This refresh supersedes a first-page load that is already running.
                    refresh()
                }
            } finally {
                // Runs on failure or cancellation as well, so the busy slot is always released.
                _busyId.value = 0L
            }
        }
    }

    /** 删除商品，成功后刷新列表。 */
    fun deleteGoods(item: MerchantGoods) {
        if (_busyId.value != 0L) return
        _busyId.value = item.id
        screenModelScope.launch {
            try {
                val done = merchantCall(
                    what = "删除商品",
                    onError = { _toast.value = it },
                    onExpired = { _sessionExpired.value = true },
                ) { MerchantApi.deleteGoods(goodsId = item.id) }
                if (done != null) {
                    _toast.value = done.message.takeIf { it.isNotBlank() && it != "操作成功" } ?: "已删除"
                    refresh()
                }
            } finally {
                _busyId.value = 0L
            }
        }
    }

    /** 加载下一页。 */
    fun loadMore() {
        // Paging is skipped during any load, or once the last response showed no more pages.
        if (_isLoadingMore.value || !_hasMore.value || _isLoading.value) return
        // If a first-page load starts while this request is running, the sequence no longer
        // matches and this page is dropped.
        val seq = firstPageSeq
        screenModelScope.launch {
            _isLoadingMore.value = true
            val nextPage = currentPage + 1
            try {
                val page = merchantCall(
                    what = "加载商品下一页",
                    onError = {
                        if (AppConfig.App.debug) println("🟡 [$TAG] 下一页失败：$it")
                    },
                    onExpired = { _sessionExpired.value = true },
                ) {
                    MerchantApi.listGoods(
                        status = _status.value,
                        goodsType = _goodsType.value,
                        keyword = _keyword.value,
                        page = nextPage,
                        pageSize = PAGE_SIZE,
                    )
                }
                if (page != null && seq == firstPageSeq) {
                    // An empty page stops paging but leaves the list, total and currentPage as
                    // they were.
                    if (page.list.isEmpty()) {
                        _hasMore.value = false
                    } else {
                        // New items are appended without removing duplicates.
                        _goods.value = _goods.value + page.list
                        _total.value = page.total
                        // With PAGE_SIZE 10, hasMore is worked out from page 2 and size 10 on the
                        // first loadMore call.
                        _hasMore.value = page.hasMore(page = nextPage, pageSize = PAGE_SIZE)
                        currentPage = nextPage
                    }
                }
            } finally {
                _isLoadingMore.value = false
            }
        }
    }

    fun loadFirstPage() {
        // A call while a first-page load is in flight supersedes it; the older result is dropped.
        // The filters are read when the request is built inside the coroutine, not when this
        // method was called.
        val seq = ++firstPageSeq
        // Set before the coroutine starts, so a loadMore call that comes right after this one is
        // rejected.
        _isLoading.value = true
        screenModelScope.launch {
            try {
                val page = merchantCall(
                    what = "加载商品列表",
                    onError = {
                        if (AppConfig.App.debug) println("🟡 [$TAG] 商品列表降级为空：$it")
                    },
                    onExpired = { _sessionExpired.value = true },
                ) {
                    MerchantApi.listGoods(
                        status = _status.value,
                        goodsType = _goodsType.value,
                        keyword = _keyword.value,
                        page = 1,
                        pageSize = PAGE_SIZE,
                    )
                }
                // A null result, or one from a superseded load, leaves the current list and paging
                // state unchanged.
                if (page != null && seq == firstPageSeq) {
                    currentPage = 1
                    _goods.value = page.list
                    _total.value = page.total
                    _hasMore.value = page.hasMore(page = 1, pageSize = PAGE_SIZE)
                    if (AppConfig.App.debug) println(
                        "🟢 [$TAG] status=${_status.value} type=${_goodsType.value} kw=${_keyword.value} 加载 ${page.list.size} 条, total=${page.total}",
                    )
                }
            } finally {
                // Only the newest load clears the loading flag, so the spinner stays up until the
                // latest request ends.
                if (seq == firstPageSeq) {
                    _isLoading.value = false
                    _loaded.value = true
                }
            }
        }
    }

    private companion object {
        const val TAG = "MerchantGoodsList"
        /**
         * The same size is used for each request and for the hasMore check.
         */
        const val PAGE_SIZE = 10
    }
}
