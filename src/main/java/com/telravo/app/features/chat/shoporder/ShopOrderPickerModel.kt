package com.telravo.app.features.chat.shoporder

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.ShopApi
import com.telravo.app.api.model.ShopOrder
import com.telravo.app.api.model.hasMore
import com.telravo.app.core.config.AppConfig
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 订单选择 ScreenModel：按商户分页加载订单列表。
 */
internal class ShopOrderPickerModel(
    private val merchantId: Long,
) : ScreenModel {

    private companion object {
        const val TAG = "ShopOrderPickerSM"
        const val PAGE_SIZE = 10
    }

    private val _orders = MutableStateFlow<List<ShopOrder>>(emptyList())
    val orders: StateFlow<List<ShopOrder>> = _orders.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore.asStateFlow()

    private val _hasMore = MutableStateFlow(false)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()

    private var currentPage = 1

    init {
        loadFirstPage()
    }

    fun loadFirstPage() {
        screenModelScope.launch {
            _isLoading.value = true
            // Reset before the request, so a later loadMore continues from page 2 after a refresh.
            currentPage = 1
            try {
                val response = ShopApi.getOrders(
                    status = "all",
                    merchantId = merchantId,
                    page = 1,
                    pageSize = PAGE_SIZE,
                )
                _orders.value = response.list
                _hasMore.value = response.hasMore(page = 1, pageSize = PAGE_SIZE)
            } catch (e: Exception) {
                // On failure the previous list and hasMore are kept unchanged.
                if (AppConfig.App.debug) println("🟡 [$TAG] 订单首页异常 merchant=$merchantId: ${e.message}")
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun loadMore() {
        // Skipped while either load runs or no more pages are known; since hasMore starts false,
        // nothing loads until the first page succeeds.
        if (_isLoadingMore.value || !_hasMore.value || _isLoading.value) return
        screenModelScope.launch {
            _isLoadingMore.value = true
            val nextPage = currentPage + 1
            try {
                val response = ShopApi.getOrders(
                    status = "all",
                    merchantId = merchantId,
                    page = nextPage,
                    pageSize = PAGE_SIZE,
                )
                // 去重：用已有 id 集过滤掉已加载的订单
                val existingIds = _orders.value.map { it.id }.toSet()
                // Orders whose id is already listed are dropped, so overlap between pages never
                // shows twice.
                _orders.value = _orders.value + response.list.filter { it.id !in existingIds }
                _hasMore.value = response.hasMore(page = nextPage, pageSize = PAGE_SIZE)
                // The page counter advances only after a successful load, so a failed request
                // retries the same page next time.
                currentPage = nextPage
            } finally {
                _isLoadingMore.value = false
            }
        }
    }
}
