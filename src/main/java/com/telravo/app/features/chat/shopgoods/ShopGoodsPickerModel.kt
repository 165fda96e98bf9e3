/*
 * Backs a goods picker for one merchant: construction starts two coroutines on the screen model
 * scope, one for an optional pinned item and one for the first page of that merchant's goods. The
 * UI observes goods, pinned and the three loading flags as StateFlows, while loadMore appends
 * further pages. currentPage records the last page merged, so loadFirstPage resets it and loadMore
 * advances it only after a successful fetch. Failed requests leave state unchanged and are printed
 * only when debug is on.
 */
package com.telravo.app.features.chat.shopgoods

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.ShopApi
import com.telravo.app.api.model.ShopGoodsCard
import com.telravo.app.api.model.ShopGoodsDetail
import com.telravo.app.core.config.AppConfig
import com.telravo.app.features.shop.hasMore
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 商品选择器 ScreenModel：单独拉取的置顶商品 + 指定商家的分页商品列表。
 */
class ShopGoodsPickerModel(
    /** 商家 id（只拉这一家的商品）。 */
    private val merchantId: Long,
    /** 置顶商品 id；<= 0 = 无置顶。 */
    private val pinnedGoodsId: Long
) : ScreenModel {

    private val _goods = MutableStateFlow<List<ShopGoodsCard>>(emptyList())
    val goods: StateFlow<List<ShopGoodsCard>> = _goods.asStateFlow()

    /** 单独拉取的置顶商品；null = 无置顶 / 未拉到。 */
    private val _pinned = MutableStateFlow<ShopGoodsCard?>(null)
    val pinned: StateFlow<ShopGoodsCard?> = _pinned.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore.asStateFlow()

    private val _hasMore = MutableStateFlow(false)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()

    /**
     * Last page merged into goods; loadMore requests currentPage + 1.
     */
    private var currentPage = 1

    /**
     * Held so loadFirstPage can cancel an in-flight append; the cancelled job's finally still
     * clears isLoadingMore.
     */
    private var loadMoreJob: Job? = null

    init {
        // 置顶商品与首页并行单独拉取
        loadPinned()
        loadFirstPage()
    }

    private fun loadPinned() {
        // Ids of zero or below mean no pinned item, so pinned stays null and no request is made.
        if (pinnedGoodsId <= 0) return
        screenModelScope.launch {
            try {
                _pinned.value = ShopApi.getGoodsDetail(pinnedGoodsId).toPickerCard()
            } catch (e: Exception) {
                if (AppConfig.App.debug) println("🟡 [$TAG] 置顶商品获取失败 id=$pinnedGoodsId: ${e.message}")
            }
        }
    }

    /** 首页 */
    fun loadFirstPage() {
        // Cancel first so a stale later page cannot be appended onto the freshly loaded first
        // page.
        loadMoreJob?.cancel()
        screenModelScope.launch {
            _isLoading.value = true
            currentPage = 1
            try {
                ShopApi.getGoods(
                    merchantId = merchantId, page = 1, pageSize = PAGE_SIZE
                ).also {
                    // Replaces rather than appends, so a reload discards all earlier pages.
                    _goods.value = it.list
                    _hasMore.value = it.hasMore(1, PAGE_SIZE)
                }
            } catch (e: Exception) {
                if (AppConfig.App.debug) println("🟡 [$TAG] 商品首页异常 merchant=$merchantId: ${e.message}")
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun loadMore() {
        // Skips while either load runs or the last response reported nothing more, so the same
        // page is never requested twice at once.
        if (_isLoadingMore.value || !_hasMore.value || _isLoading.value) return
        loadMoreJob = screenModelScope.launch {
            _isLoadingMore.value = true
            val nextPage = currentPage + 1
            try {
                ShopApi.getGoods(
                    merchantId = merchantId, page = nextPage, pageSize = PAGE_SIZE
                ).also { result ->
                    // 去重：跳过 id 已在列表中的商品
                    val existingIds = _goods.value.mapTo(mutableSetOf()) { it.id }
                    // Keeps only unseen ids, e.g. if page 2 repeats id 7 already shown after the
                    // list shifted, that card is dropped.
                    _goods.value = _goods.value + result.list.filterNot { it.id in existingIds }
                    _hasMore.value = result.hasMore(nextPage, PAGE_SIZE)
                    // Advanced only on success, so after a failure the next loadMore retries the
                    // same page.
                    currentPage = nextPage
                }
            } catch (e: Exception) {
                if (AppConfig.App.debug) println("🟡 [$TAG] 商品加载更多异常 merchant=$merchantId page=$nextPage: ${e.message}")
            } finally {
                _isLoadingMore.value = false
            }
        }
    }

    private companion object {
        /**
         * Used both as the request size and by hasMore to judge whether another page exists.
         */
        const val PAGE_SIZE = 15
        const val TAG = "ShopGoodsPickerSM"
    }
}

/** 商品详情 → 选择器里的商品卡（价格取各 SKU 的最低 / 最高价，库存取合计）。 */
private fun ShopGoodsDetail.toPickerCard(): ShopGoodsCard = ShopGoodsCard(
    id = id,
    merchantId = merchant.id,
    merchantName = merchant.shopName,
    categoryId = categoryId,
    title = title,
    subtitle = subtitle,
    cover = cover,
    videoUrl = videoUrl,
    goodsType = goodsType,
    priceCents = skus.minOfOrNull { it.priceCents } ?: 0,
    maxPriceCents = skus.maxOfOrNull { it.priceCents } ?: 0,
    stock = skus.sumOf { it.stock },
    soldCount = soldCount,
    ratingAvgX10 = ratingAvgX10,
    ratingCount = ratingCount,
)
