/*
 * Holds the goods detail screen's state as read-only flows and fills it from shop API calls.
 * Construction starts two separate coroutines: one loads the detail, picks a default SKU and
 * resets quantity to 1, and the other loads the first page of comments. Selecting a SKU or setting
 * the quantity keeps the quantity at least 1 and no higher than the selected SKU's stock when that
 * stock is positive. retry reloads only the parts that are still empty, and addToCart posts the
 * current SKU and quantity.
 */
package com.telravo.app.features.shop

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope

import com.telravo.app.api.ShopApi
import com.telravo.app.api.model.ShopComment
import com.telravo.app.api.model.ShopGoodsDetail
import com.telravo.app.api.model.ShopSku
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ApiException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 商品详情状态与交互。
 */
class ShopGoodsDetailScreenModel(private val goodsId: Long) : ScreenModel {

    private val _detail = MutableStateFlow<ShopGoodsDetail?>(null)
    val detail: StateFlow<ShopGoodsDetail?> = _detail.asStateFlow()

    /**
     * Set to 0 after a detail load that has no SKUs.
     */
    private val _selectedSkuId = MutableStateFlow(0L)
    val selectedSkuId: StateFlow<Long> = _selectedSkuId.asStateFlow()

    private val _comments = MutableStateFlow<List<ShopComment>>(emptyList())
    val comments: StateFlow<List<ShopComment>> = _comments.asStateFlow()

    private val _quantity = MutableStateFlow(1)
    val quantity: StateFlow<Int> = _quantity.asStateFlow()

    /**
     * Starts true because init launches loadDetail at once; only the detail load changes it, not
     * the comment load.
     */
    private val _isLoading = MutableStateFlow(true)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _errorMessage = MutableStateFlow("")
    val errorMessage: StateFlow<String> = _errorMessage.asStateFlow()

    init {
        loadDetail()
        loadComments()
    }

    /**
     * Computed from the current flow values on each read, so it is not observable by itself.
     */
    val selectedSku: ShopSku?
        get() {
            val d = _detail.value ?: return null
            return d.skus.firstOrNull { it.id == _selectedSkuId.value }
        }

    /**
     * Zero when no SKU is selected; setQuantity and clampQuantityToStock then apply no upper
     * bound.
     */
    val quantityMax: Int
        get() = selectedSku?.stock ?: 0

    fun selectSku(skuId: Long) {
        if (_selectedSkuId.value == skuId) return
        _selectedSkuId.value = skuId
        clampQuantityToStock()
    }

    fun setQuantity(value: Int) {
        val max = quantityMax
        // Example: stock 5 and value 8 gives 5; stock 0 and value 8 gives 8; value 0 or below
        // becomes 1.
        val next = if (max > 0 && value > max) max else value
        _quantity.value = next.coerceAtLeast(1)
    }

    fun addToCart(onAdded: () -> Unit = {}) {
        // Returns without a call when no SKU is selected.
        val sku = selectedSku ?: return
        screenModelScope.launch {
            val value = ShopApi.addCart(
                goodsId,
                sku.id,
                _quantity.value,
                true,
            )
            // onAdded runs only when addCart returns a non-null value.
            if (value != null) {
                if (AppConfig.App.debug) {
                    println("🟢 [$TAG] 已加入购物车: sku=${sku.id} x${_quantity.value}")
                }
                onAdded()
            }
        }
    }

    fun retry() {
        // A failed detail load leaves detail null, so it is fetched again; comments are refetched
        // only while the list is empty.
        if (_detail.value == null) loadDetail()
        if (_comments.value.isEmpty()) loadComments()
    }

    private fun loadDetail() {
        screenModelScope.launch {
            _isLoading.value = true
            try {
                val value = ShopApi.getGoodsDetail(goodsId)
                _detail.value = value
                _errorMessage.value = ""
                // Example: SKU stocks [0, 3, 2] select the second SKU; if every stock is 0, the
                // first SKU is selected.
                val defaultSku = pickDefaultSku(value)
                _selectedSkuId.value = defaultSku?.id ?: 0L
                _quantity.value = 1
                if (AppConfig.App.debug) {
                    println("🟢 [$TAG] 详情加载完成: ${value.title}, ${value.skus.size} 个规格")
                }
            } catch (e: ApiException) {
                // A null or blank server message falls back to the fixed text.
                _errorMessage.value = e.serverMessage?.ifBlank { null } ?: "商品加载失败"
                if (AppConfig.App.debug) {
                    println("🟡 [$TAG] 详情失败: code=${e.code}, msg=${e.serverMessage}")
                }
            } catch (e: Exception) {
                _errorMessage.value = "网络异常，请稍后重试"
                if (AppConfig.App.debug) {
                    println("🟡 [$TAG] 详情异常: ${e.message}")
                }
            } finally {
                _isLoading.value = false
            }
        }
    }

    private fun loadComments() {
        screenModelScope.launch {
            val paged = ShopApi.getComments(
                goodsId,
                page = 1,
                pageSize = COMMENT_PAGE_SIZE,
            )
            _comments.value = paged.list
        }
    }

    private fun pickDefaultSku(value: ShopGoodsDetail): ShopSku? {
        if (value.skus.isEmpty()) return null
        return value.skus.firstOrNull { it.stock > 0 } ?: value.skus.first()
    }

    private fun clampQuantityToStock() {
        val max = quantityMax
        // Example: quantity 4 with stock 2 becomes 2; stock 0 leaves the quantity at 4.
        if (max in 1 until _quantity.value) {
            _quantity.value = max
        }
    }

    companion object {
        private const val TAG = "ShopDetail"
        private const val COMMENT_PAGE_SIZE = 10
    }
}
