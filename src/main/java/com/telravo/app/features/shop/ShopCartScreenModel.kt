/*
 * Holds the shop cart screen's state in StateFlows and changes it from coroutines in
 * screenModelScope. reload fetches the cart from ShopApi, publishes the groups and total count,
 * and reconciles the selection with the items not marked invalid. removeItem and removeSelected
 * call reload again after a successful delete. The selection toggles change only local state,
 * while setQuantity edits the line through mutateItem before the remote call and restores it if
 * that call fails. The _loaded flag decides whether reload selects every valid item or keeps the
 * earlier selection.
 */
package com.telravo.app.features.shop

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope

import com.telravo.app.api.ShopApi
import com.telravo.app.api.model.ShopCartGroup
import com.telravo.app.api.model.ShopCartItem
import com.telravo.app.core.config.AppConfig

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 购物车屏共享状态 `ScreenModel`。
 *
 * - `groups`：按商家分组的商品；`selectedIds`：勾选的 cartId。
 * - 创建时由 `init` 拉取一次；之后每次重新拉取，勾选集合与最新有效项求交集。
 * - 改数量本地先行，远程失败时 warn 日志 + 回滚；删除成功后重新拉取。
 */
class ShopCartScreenModel : ScreenModel {

    private val _groups = MutableStateFlow<List<ShopCartGroup>>(emptyList())
    val groups: StateFlow<List<ShopCartGroup>> = _groups.asStateFlow()

    private val _selectedIds = MutableStateFlow<Set<Long>>(emptySet())
    val selectedIds: StateFlow<Set<Long>> = _selectedIds.asStateFlow()

    /**
     * Starts true because init calls reload at once, so the first frame already shows loading.
     */
    private val _isLoading = MutableStateFlow(true)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /** 已完成过一次拉取（区分“加载中”与“真的空购物车”）。 */
    private val _loaded = MutableStateFlow(false)
    val loaded: StateFlow<Boolean> = _loaded.asStateFlow()

    private val _totalCount = MutableStateFlow(0)
    val totalCount: StateFlow<Int> = _totalCount.asStateFlow()

    init {
        reload()
    }

    /** 拉取购物车；首次默认全选有效项，之后勾选集合与最新有效项求交集（失效项自动取消勾选）。 */
    fun reload() {
        screenModelScope.launch {
            _isLoading.value = true
            try {
                val data = ShopApi.getCart()
                _groups.value = data.groups
                _totalCount.value = data.totalCount
                // Ids of all non-invalid items across every group; only these may stay or become
                // selected.
                val validNow = data.groups
                    .asSequence()
                    .flatMap { it.items.asSequence() }
                    .filter { !it.invalid }
                    .map { it.id }
                    .toSet()
                // Example: earlier selection {1,2,3} and valid now {2,3,4} gives {2,3}. Item 4 is
                // not selected automatically after the first load.
                _selectedIds.value = if (_loaded.value) {
                    _selectedIds.value.intersect(validNow)
                } else {
                    validNow       // 首次进入：默认全选所有有效项
                }
                AppConfig.App.debug.also { debug ->
                    if (debug) println("🟢 [$TAG] ${"购物车加载: ${data.groups.size} 组, total=${data.totalCount}, 选中=${_selectedIds.value.size}"}")
                }
                _isLoading.value = false
                _loaded.value = true
            } catch (e: Throwable) {
                _isLoading.value = false
                _loaded.value = true
                throw e
            }
        }
    }

    // —— 勾选 ——

    fun toggleItem(itemId: Long) {
        val item = findItem(itemId) ?: return
        // Invalid items can never enter the selection, which matches the filter used in reload.
        if (item.invalid) return
        val set = _selectedIds.value
        _selectedIds.value = if (itemId in set) set - itemId else set + itemId
    }

    fun toggleGroup(merchantId: Long) {
        val ids = validIdsOf(merchantId)
        if (ids.isEmpty()) return
        val set = _selectedIds.value
        // A group that is only partly selected becomes fully selected. Example: valid {1,2} with
        // {1} selected gives {1,2}, and toggling again gives {}.
        _selectedIds.value = if (set.containsAll(ids)) set - ids else set + ids
    }

    /** 全选/全不选：仅作用于有效项。 */
    fun toggleAll() {
        val ids = validIds()
        if (ids.isEmpty()) return
        val set = _selectedIds.value
        _selectedIds.value = if (set.containsAll(ids)) set - ids else set + ids
    }

    // —— 数量 ——

    /**
     * 改数量：限库存夹紧；相同值不发请求；
     * 行金额本地同步 × quantity；远程失败回滚到改动前行。
     */
    fun setQuantity(itemId: Long, quantity: Int) {
        val item = findItem(itemId) ?: return
        if (item.invalid) return
        // A stock of zero or less is treated as no upper limit rather than as blocking the change.
        val upper = if (item.stock > 0) item.stock else Int.MAX_VALUE
        // Example: with stock 5, a request of 8 becomes 5 and a request of 0 becomes 1.
        val clamped = quantity.coerceIn(1, upper)
        // Skips both the local edit and the network call when clamping leaves the quantity
        // unchanged.
        if (clamped == item.quantity) return

        mutateItem(itemId) {
            // Line amount is recomputed locally, e.g. priceCents 250 × 4 = 1000.
            it.copy(quantity = clamped, lineAmountCents = it.priceCents * clamped)
        }
        screenModelScope.launch {
            val ok = try {
                ShopApi.updateCartQuantity(itemId, clamped)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AppConfig.App.debug.also { debug ->
                    if (debug) println("🟡 [$TAG] ${"改数量失败: cartId=$itemId, ${e.message}"}")
                }
                false
            }
            // False covers both a false reply from the API and an exception caught above.
            // Cancellation is rethrown and never rolls back.
            if (!ok) {
                // 回滚到改动前的行
                mutateItem(itemId) {
                    // Restores the quantity and amount captured when this call started, only while
                    // the line still holds this call's quantity, so a later change is kept.
                    if (it.quantity != clamped) it
                    else it.copy(quantity = item.quantity, lineAmountCents = item.lineAmountCents)
                }
            }
        }
    }

    // —— 删除 ——

    /** 删单条：调接口成功后重新拉取回流。 */
    fun removeItem(itemId: Long) {
        screenModelScope.launch {
            val ok = try {
                ShopApi.deleteCart(itemId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AppConfig.App.debug.also { debug ->
                    if (debug) println("🟡 [$TAG] ${"删除失败: cartId=$itemId, ${e.message}"}")
                }
                false
            }
            // Nothing is changed locally on failure; the row disappears only through the refetch.
            if (ok) reload()
        }
    }

    /** 删除所选：批量清理后重新拉取回流；选中集合清空。 */
    fun removeSelected() {
        // Snapshot taken before launching, so toggles made during the request do not change which
        // ids are sent.
        val ids = _selectedIds.value.toList()
        if (ids.isEmpty()) return
        screenModelScope.launch {
            val ok = try {
                ShopApi.clearCart(ids)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AppConfig.App.debug.also { debug ->
                    if (debug) println("🟡 [$TAG] ${"批量删除失败: ${ids.size} 条, ${e.message}"}")
                }
                false
            }
            if (ok) {
                // Cleared before reload so the intersection there starts from an empty set.
                _selectedIds.value = emptySet()
                reload()
            }
        }
    }

    /** 结算入参：所选有效项 `[skuId, quantity]`。 */
    fun checkoutItems(): List<Pair<Long, Int>> =
        allItems()
            .filter { !it.invalid && it.id in _selectedIds.value }
            .map { it.skuId to it.quantity }

    // —— helpers ——

    private fun allItems(): List<ShopCartItem> =
        _groups.value.flatMap { it.items }

    /**
     * Linear scan over all groups that returns the first match.
     */
    private fun findItem(itemId: Long): ShopCartItem? =
        allItems().firstOrNull { it.id == itemId }

    private fun validIds(): Set<Long> =
        allItems().asSequence().filter { !it.invalid }.map { it.id }.toSet()

    /**
     * Uses only the first group with this merchantId. An unknown merchant gives an empty set, so
     * toggleGroup does nothing.
     */
    private fun validIdsOf(merchantId: Long): Set<Long> =
        _groups.value.firstOrNull { it.merchantId == merchantId }
            ?.items.orEmpty()
            .asSequence()
            .filter { !it.invalid }
            .map { it.id }
            .toSet()

    /**
     * Rebuilds only the groups that contain itemId and keeps the other groups as the same objects,
     * then publishes a new list so collectors see the change.
     */
    private fun mutateItem(itemId: Long, transform: (ShopCartItem) -> ShopCartItem) {
        _groups.value = _groups.value.map { group ->
            if (group.items.none { it.id == itemId }) group
            else group.copy(items = group.items.map {
                if (it.id == itemId) transform(it) else it
            })
        }
    }

    companion object {
        private const val TAG = "ShopCart"
    }
}
