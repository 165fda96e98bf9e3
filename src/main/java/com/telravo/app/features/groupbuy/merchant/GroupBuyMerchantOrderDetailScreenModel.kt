/*
 * Loads one group-buy order by its id for the merchant detail screen and can print it as a
 * receipt. init starts load() at once. The result goes into detail, while loading and error follow
 * the request. An expired session sets expired instead of error, so the UI can react to it
 * separately. printReceipt works only after a successful load.
 */
package com.telravo.app.features.groupbuy.merchant

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.GroupBuyMerchantApi
import com.telravo.app.api.GroupBuyMerchantSessionExpiredException
import com.telravo.app.api.model.GroupBuyMerchantOrderDetail
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ApiException
import com.telravo.app.core.util.PlatformReceiptPrinter
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** 团购商家订单详情：详情 + 凭证 + 核销流水 + 打印小票 */
class GroupBuyMerchantOrderDetailScreenModel(
    private val orderId: String,
) : ScreenModel {

    private val _detail = MutableStateFlow<GroupBuyMerchantOrderDetail?>(null)
    val detail = _detail.asStateFlow()

    /**
     * This starts as true because init loads at once, so the first frame shows the loading state.
     */
    private val _loading = MutableStateFlow(true)
    val loading = _loading.asStateFlow()

    private val _error = MutableStateFlow("")
    val error = _error.asStateFlow()

    private val _expired = MutableStateFlow(false)
    val expired = _expired.asStateFlow()

    companion object {
        private const val TAG = "GBMerchantOrderDetail"
    }

    init { load() }

    fun load() {
        // A blank id sends no request and ends in an error state at once.
        if (orderId.isBlank()) {
            _error.value = "订单参数缺失"
            _loading.value = false
            return
        }
        _loading.value = true
        // detail is not reset here, so after a failed reload the old detail stays visible next to
        // the error.
        _error.value = ""
        screenModelScope.launch {
            try {
                _detail.value = GroupBuyMerchantApi.getOrder(orderId)
            } catch (t: Throwable) {
                // Expired-session failures leave error empty and only raise expired.
                if (!handleExpired(t)) {
                    _error.value = gbMerchantErrorText(t)
                    if (AppConfig.App.debug) println("🟡 [$TAG] 加载订单详情失败: ${t.message}")
                }
            } finally {
                _loading.value = false
            }
        }
    }

    /** 生成小票 HTML 并打印 */
    fun printReceipt(): Boolean {
        // This returns false when nothing is loaded or the order is missing; otherwise it returns
        // the printer's result.
        val d = _detail.value ?: return false
        val order = d.order ?: return false
        val html = buildGroupBuyMerchantReceiptHtml(
            shopName = GroupBuyMerchantSession.merchantName(),
            order = order,
            vouchers = d.vouchers,
            verifyRecords = d.verifyRecords,
        )
        // The title falls back to orderId when orderNo is blank. For example, orderNo "" and
        // orderId "123" give "团购小票-123".
        return PlatformReceiptPrinter.print(html, "团购小票-${order.orderNo.ifBlank { order.orderId }}")
    }

    private fun handleExpired(e: Throwable): Boolean {
        // Both the dedicated expiry exception and an HTTP-style 401 count as an expired session.
        if (e is GroupBuyMerchantSessionExpiredException || (e is ApiException && e.code == 401)) {
            _expired.value = true
            return true
        }
        return false
    }
}
