/*
 * Loads one deal's SKUs for a merchant as editable rows, keeps edits in state, and on save sends
 * only the stock or price parts that differ from the values loaded. The init block checks the
 * session and calls load, which fills rows and sets baseline together. updateRow edits rows in
 * place. save validates every row, compares each against baseline, then calls the API row by row.
 * Failures set expired or error, and done is set after every changed row succeeds.
 */
package com.telravo.app.features.groupbuy.merchant

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.GroupBuyMerchantApi
import com.telravo.app.api.GroupBuyMerchantSessionExpiredException
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ApiException
import com.telravo.app.core.ui.AppToast
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 商家后台 · 编辑团购商品规格 ScreenModel
 *
 * 仅支持改库存与售价/门市价。
 */
class GroupBuyMerchantDealSkuScreenModel(
    internal val dealId: String
) : ScreenModel {

    companion object {
        private const val TAG = "GroupBuyMerchantDealSku"
    }

    /**
     * Row order matters: updateRow targets rows by index, and validation messages report that
     * index plus one.
     */
    private val _rows = MutableStateFlow<List<GbSkuRow>>(emptyList())
    val rows: StateFlow<List<GbSkuRow>> = _rows.asStateFlow()

    /**
     * Starts true so the screen shows loading before load runs from init.
     */
    private val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _saving = MutableStateFlow(false)
    val saving: StateFlow<Boolean> = _saving.asStateFlow()

    private val _error = MutableStateFlow("")
    val error: StateFlow<String> = _error.asStateFlow()

    private val _done = MutableStateFlow(false)
    val done: StateFlow<Boolean> = _done.asStateFlow()

    private val _expired = MutableStateFlow(false)
    val expired: StateFlow<Boolean> = _expired.asStateFlow()

    /** 加载时的快照，用于保存时只提交真正改过的行 */
    internal var baseline: Map<String, GbSkuRow> = emptyMap()

    init {
        // With no valid session, no request is made; expired is raised and loading cleared at
        // once.
        if (GroupBuyMerchantSession.isValid()) load() else {
            _expired.value = true
            _loading.value = false
        }
    }

    private fun load() {
        _loading.value = true
        screenModelScope.launch {
            try {
                val deal = GroupBuyMerchantApi.getDeal(dealId)
                val list = (deal?.skus ?: emptyList()).map { it.toRow() }
                // Keyed by skuId, so a duplicate id keeps only its last row. Each load, including
                // a reload after a partial save, replaces it.
                baseline = list.associateBy { it.skuId }
                _rows.value = list
            } catch (e: GroupBuyMerchantSessionExpiredException) {
                _expired.value = true
            } catch (e: ApiException) {
                // A 401 is handled the same as the dedicated session-expired exception.
                if (e.code == 401) _expired.value = true
                else _error.value = gbMerchantErrorText(e)
            } catch (e: Throwable) {
                _error.value = gbMerchantErrorText(e)
                if (AppConfig.App.debug) println("🟡 [$TAG] 加载 SKU 失败: ${e.message}")
            } finally {
                _loading.value = false
            }
        }
    }

    /** 编辑某一行（未保存前暂存在 UI state） */
    fun updateRow(index: Int, block: (GbSkuRow) -> GbSkuRow) {
        // An index outside the list changes nothing.
        _rows.update { list ->
            list.mapIndexed { i, r -> if (i == index) block(r) else r }
        }
        _error.value = ""
    }

    fun save() {
        // Blocks a second submit while a save coroutine is running.
        if (_saving.value) return
        val current = _rows.value
        if (current.isEmpty()) return

        // 前端校验：价格>0、门市价≥售价、库存为数字且不低于已锁定库存
        current.forEachIndexed { idx, row ->
            val priceC = gbMerchantYuanToCents(row.saleYuan)
            val origC = gbMerchantYuanToCents(row.originalYuan)
            // Validation stops at the first bad row. For example, a sale price of 10.00 becomes
            // 1000 cents, and an original price of 9.50 (950) is then rejected.
            if (priceC <= 0L) {
                _error.value = "第 ${idx + 1} 个规格售价必须大于 0"
                return
            }
            // An original price that converts to 0 or less skips this comparison.
            if (origC > 0L && origC < priceC) {
                _error.value = "第 ${idx + 1} 个规格门市价不能低于售价"
                return
            }
            val stockInt = row.stock.toIntOrNull()
            // Blank or non-numeric stock fails here. For example, with lockedStock 3, a stock of
            // "2" is rejected.
            if (stockInt == null || stockInt < row.lockedStock) {
                _error.value = "第 ${idx + 1} 个规格库存不能低于已锁定库存（${row.lockedStock}）"
                return
            }
        }

        // 只提交真正改过的行
        val changed = current.filter { row ->
            val base = baseline[row.skuId]
            // A row with no baseline entry counts as changed and gets both the stock call and the
            // price call.
            base == null || !row.sameStock(base) || !row.samePrice(base)
        }
        if (changed.isEmpty()) {
            AppToast.show("没有需要保存的改动")
            return
        }

        _saving.value = true
        _error.value = ""
        screenModelScope.launch {
            // Counts rows whose calls all finished, so a failure can tell whether anything reached
            // the server.
            var done = 0
            try {
                for (row in changed) {
                    val base = baseline[row.skuId]
                    // Stock and price are separate calls, and each is sent only when that part
                    // differs.
                    if (base == null || !row.sameStock(base)) {
                        GroupBuyMerchantApi.setDealSkuStock(dealId, row.skuId, row.stock.toIntOrNull() ?: 0)
                    }
                    if (base == null || !row.samePrice(base)) {
                        GroupBuyMerchantApi.setDealSkuPrice(
                            dealId,
                            row.skuId,
                            gbMerchantYuanToCents(row.saleYuan),
                            gbMerchantYuanToCents(row.originalYuan)
                        )
                    }
                    done++
                }
                AppToast.show("已保存")
                // Set only after every changed row was sent without an exception.
                _done.value = true
            } catch (e: GroupBuyMerchantSessionExpiredException) {
                _expired.value = true
            } catch (e: ApiException) {
                if (e.code == 401) _expired.value = true
                else {
                    _error.value = e.serverMessage.ifBlank { "保存失败，请稍后重试" }
                    // After a partial save, reloading refreshes rows and baseline, so rows already
                    // saved no longer count as changed.
                    if (done > 0) load()
                }
            } catch (e: Throwable) {
                _error.value = gbMerchantErrorText(e)
                if (AppConfig.App.debug) println("🟡 [$TAG] 保存 SKU 失败: ${e.message}")
                if (done > 0) load()
            } finally {
                // Cleared on every outcome so save can run again.
                _saving.value = false
            }
        }
    }
}
