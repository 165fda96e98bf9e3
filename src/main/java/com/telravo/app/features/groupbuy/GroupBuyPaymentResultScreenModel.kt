/*
 * Drives the group-buy payment result page, exposing status, message, order detail and a checking
 * flag as state flows fed by screen-model coroutines. Creation loads the order detail and, for a
 * CONFIRMING start, launches one payment-status query that reloads the detail when done. Both
 * results map onto status: codes 60 and 70 mean closed, and 20 and above otherwise mean paid.
 * Refreshes re-query while CONFIRMING and otherwise reload the order.
 */
package com.telravo.app.features.groupbuy

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.GroupBuyApi
import com.telravo.app.api.model.GroupBuyOrder
import com.telravo.app.core.config.AppConfig
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class GroupBuyPaymentResultScreenModel(
    private val orderId: String,
    initialStatus: GroupBuyPaymentResultStatus,
    initialMessage: String = ""
) : ScreenModel {

    private val _status = MutableStateFlow(initialStatus)
    val status: StateFlow<GroupBuyPaymentResultStatus> = _status.asStateFlow()

    private val _message = MutableStateFlow(initialMessage)
    val message: StateFlow<String> = _message.asStateFlow()

    private val _order = MutableStateFlow<GroupBuyOrder?>(null)
    val order: StateFlow<GroupBuyOrder?> = _order.asStateFlow()

    private val _checking = MutableStateFlow(false)
    val checking: StateFlow<Boolean> = _checking.asStateFlow()

    /**
     * Kept so that a second startPolling call does nothing while a query is still running.
     */
    private var pollJob: Job? = null

    init {
        loadOrder()
        if (initialStatus == GroupBuyPaymentResultStatus.CONFIRMING) {
            // CONFIRMING 时除拉取订单详情外，再查询一次支付状态
            startPolling()
        }
    }

    override fun onDispose() {
        super.onDispose()
    }

    /** 手动刷新：确认中则重新查询支付状态，否则重新加载订单 */
    fun refresh() {
        // Ignored only while a payment query runs, because checking is set by startPolling and not
        // by loadOrder.
        if (_checking.value) return
        if (_status.value == GroupBuyPaymentResultStatus.CONFIRMING) {
            startPolling()
            return
        }
        loadOrder()
    }

    /** 从后台回到前台兜底 */
    fun refreshOnForeground() {
        if (orderId.isBlank()) return
        refresh()
    }

    private fun startPolling() {
        if (orderId.isBlank()) return
        if (pollJob?.isActive == true) return
        pollJob = screenModelScope.launch {
            _checking.value = true
            try {
                val payStatus = groupBuyPollPayment(orderId)
                when {
                    payStatus?.paid == true -> markSuccess()
                    // A status of 20 or above that is not closed counts as paid, e.g. 30 gives
                    // SUCCESS while 60 falls through to the next branch.
                    payStatus != null && payStatus.status >= 20 &&
                        payStatus.status !in CLOSED_STATUSES -> markSuccess()
                    payStatus != null && payStatus.status in CLOSED_STATUSES ->
                        {
                            _status.value = GroupBuyPaymentResultStatus.FAILURE
                            _message.value = payStatus.statusText.ifBlank { "订单已关闭，请重新下单" }
                        }
                    // With no decisive result, e.g. null or a status below 20, this only updates
                    // the message and leaves CONFIRMING in place.
                    _status.value == GroupBuyPaymentResultStatus.CONFIRMING ->
                        _message.value = "支付结果正在确认，请稍后刷新；如已扣款，订单会自动更新"
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the scope stops the coroutine instead of being
                // logged as a query failure.
                throw e
            } catch (e: Exception) {
                if (AppConfig.App.debug) {
                    println("🟡 [$TAG] 查询支付状态失败: ${e.message}")
                }
            } finally {
                // Cleared even on failure so that refresh is not blocked afterwards.
                _checking.value = false
            }
            // 查询结束后再拉一次订单详情
            loadOrder()
        }
    }

    private fun loadOrder() {
        if (orderId.isBlank()) return
        screenModelScope.launch {
            try {
                val detail = GroupBuyApi.getOrderDetail(orderId, false)
                _order.value = detail
                applyOrder(detail)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (AppConfig.App.debug) {
                    println("🟡 [$TAG] 订单详情加载失败: ${e.message}")
                }
            }
        }
    }

    private fun applyOrder(order: GroupBuyOrder) {
        // A closed order never overrides SUCCESS, e.g. a poll that reported paid, followed by
        // order detail with status 60, keeps the success page.
        if (order.status in CLOSED_STATUSES) {
            if (_status.value != GroupBuyPaymentResultStatus.SUCCESS) {
                _status.value = GroupBuyPaymentResultStatus.FAILURE
                _message.value = order.statusText.ifBlank { "订单已关闭，请重新下单" }
            }
        } else if (order.status >= 20) {
            markSuccess()
        }
    }

    private fun markSuccess() {
        _status.value = GroupBuyPaymentResultStatus.SUCCESS
        _message.value = ""
    }

    companion object {
        private const val TAG = "GroupBuyPayResult"
        /**
         * Order status codes treated as closed, checked before the 20-or-above paid rule in both
         * mappings.
         */
        private val CLOSED_STATUSES = setOf(60, 70)
    }
}
