/*
 * Holds one user's shop goods as paged StateFlows for a screen. loadFirstPage resets to page 1 and
 * replaces the list, shop name, shop flag and hasMore. loadMore requests currentPage + 1 and
 * appends only items whose id is not already listed. ensureLoaded runs the first fetch at most
 * once, and init calls it when autoLoad is set.
 */
package com.telravo.app.features.profile

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope

import com.telravo.app.api.ShopApi
import com.telravo.app.api.model.ShopGoodsCard
import com.telravo.app.core.config.AppConfig
import com.telravo.app.features.shop.hasMore

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class FriendShopGoodsScreenModel(
    private val ownerUserID: String,
    private val autoLoad: Boolean = false,
) : ScreenModel {
    private companion object {
        const val TAG = "FriendShopGoodsSM"
        const val PAGE_SIZE = 15
    }

    private val _goods = MutableStateFlow<List<ShopGoodsCard>>(emptyList())
    val goods: StateFlow<List<ShopGoodsCard>> = _goods.asStateFlow()

    private val _shopName = MutableStateFlow("")
    val shopName: StateFlow<String> = _shopName.asStateFlow()

    private val _hasShop = MutableStateFlow(false)
    val hasShop: StateFlow<Boolean> = _hasShop.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _loaded = MutableStateFlow(false)
    val loaded: StateFlow<Boolean> = _loaded.asStateFlow()

    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore.asStateFlow()

    private val _hasMore = MutableStateFlow(false)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()

    private var currentPage = 1
    /**
     * Set before the launch, so repeated ensureLoaded calls start only one request; calling
     * loadFirstPage directly skips this guard and refreshes.
     */
    private var firstPageRequested = false

    init {
        if (autoLoad) {
            ensureLoaded()
        }
    }

    /**
     * 只在第一次调用时拉取第一页商品。
     */
    fun ensureLoaded() {
        if (firstPageRequested) return
        firstPageRequested = true
        loadFirstPage()
    }

    /**
     * 首次加载 / 刷新第一页。
     */
    fun loadFirstPage() {
        screenModelScope.launch {
            _isLoading.value = true
            currentPage = 1
            try {
                val data = ShopApi.getUserGoods(ownerUserID, page = 1, pageSize = PAGE_SIZE)
                _goods.value = data.list
                _shopName.value = data.shopName
                // A shopId of zero or less means the user has no shop.
                _hasShop.value = data.shopId > 0
                _hasMore.value = data.hasMore(page = 1, pageSize = PAGE_SIZE)
            } catch (e: Exception) {
                if (AppConfig.App.debug) println("🟡 [$TAG] 商品首页异常 user=$ownerUserID: ${e.message}")
            } finally {
                // Set even after a failure, so loaded means the first attempt has finished; on a
                // first failure goods stays empty.
                _loaded.value = true
                _isLoading.value = false
            }
        }
    }

    /**
     * 触底加载下一页商品，按 id 去重后追加到现有列表。
     */
    fun loadMore() {
        // hasMore starts false, so this returns early until a first page reports more items. It
        // also returns early while a first-page or next-page request is running.
        if (_isLoadingMore.value || !_hasMore.value || _isLoading.value) return
        screenModelScope.launch {
            _isLoadingMore.value = true
            val nextPage = currentPage + 1
            try {
                val data = ShopApi.getUserGoods(
                    userId = ownerUserID,
                    page = nextPage,
                    pageSize = PAGE_SIZE,
                )
                // With listed ids {1, 2} and returned ids {2, 3}, only item 3 is appended.
                val seenIds = _goods.value.mapTo(mutableSetOf()) { it.id }
                val incoming = data.list.filter { it.id !in seenIds }
                _goods.value = _goods.value + incoming
                _hasMore.value = data.hasMore(page = nextPage, pageSize = PAGE_SIZE)
                // 店铺名跟随最新一次返回刷新，空白时保留原值
                if (data.shopName.isNotBlank()) _shopName.value = data.shopName
                // Advanced only after a successful response, so after a thrown request the next
                // call asks for the same page again.
                currentPage = nextPage
            } finally {
                _isLoadingMore.value = false
            }
        }
    }
}
