package com.telravo.app.features.groupbuy

import com.telravo.app.api.GroupBuyApi
import com.telravo.app.api.model.GroupBuyPaymentStatus
import com.telravo.app.core.network.ApiException
import com.telravo.app.core.payment.PayOutcome
import com.telravo.app.core.payment.payWithChannel
import kotlinx.coroutines.delay
import java.util.concurrent.CancellationException

/**
 * Polls up to 15 times, 1s apart. Returns the first paid status, otherwise the last status read;
 * null only if every query threw.
 */
internal suspend fun groupBuyPollPayment(orderId: String): GroupBuyPaymentStatus? {
    // 最多 15 次，每次间隔 1s
    var last: GroupBuyPaymentStatus? = null
    repeat(15) { i ->
        try {
            val status = GroupBuyApi.getPaymentStatus(orderId, false)
            last = status
            if (status.paid) return status
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // 查询失败忽略，继续轮询
        }
        // No wait after the 15th try, so at most 14s of delay.
        if (i < 14) delay(1_000)
    }
    return last
}

/**
 * Null means the query itself failed, which callers treat differently from an unpaid status.
 */
private suspend fun groupBuyPaymentStatusOnce(orderId: String): GroupBuyPaymentStatus? {
    return try {
        GroupBuyApi.getPaymentStatus(orderId, false)
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        null
    }
}

/**
 * 发起支付并确认结果：
 *  - balance：payOrder 后查询一次支付状态
 *  - 其他渠道：有 payPayload → 调起支付后轮询支付状态；没有 payPayload → 直接轮询支付状态
 */
internal suspend fun groupBuyPayAndPoll(
    orderId: String,
    payType: String,
    payPassword: String,
): GroupBuyPayAttempt {
    var pay = try {
        GroupBuyApi.payOrder(orderId, payType, payPassword, false)
    } catch (e: CancellationException) {
        throw e
    } catch (e: ApiException) {
        val message = e.serverMessage.takeIf { it.isNotBlank() } ?: "发起支付失败"
        return GroupBuyPayAttempt(success = false, message = message)
    } catch (e: Exception) {
        return GroupBuyPayAttempt(success = false, message = "网络异常，请稍后重试")
    }
    if (pay.balancePaid) return GroupBuyPayAttempt(success = true)

    // 余额支付：再查询一次支付状态确认结果
    if (payType == "balance" || pay.payType == "balance") {
        val status = groupBuyPaymentStatusOnce(orderId)
        return if (status?.paid == true) {
            GroupBuyPayAttempt(success = true)
        } else {
            GroupBuyPayAttempt(success = false, message = "余额支付失败，请检查余额或支付密码")
        }
    }

    // 有 payPayload 就直接调起支付渠道
    val payPayload = pay.payPayload
    // The server's payType wins unless it is blank.
    val channelType = if (pay.payType.isNullOrBlank()) payType else pay.payType
    // A payload of "{}" or "null" counts as absent, the same as blank.
    val outcome = if (!payPayload.isNullOrBlank() && payPayload != "{}" && payPayload != "null") {
        try {
            payWithChannel(channelType, payPayload)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            PayOutcome.Failed(reason = "支付调用失败，请重试")
        }
    } else {
        // 没有 payPayload：直接轮询支付状态
        val status = groupBuyPollPayment(orderId = orderId)
        return if (status?.paid == true) {
            GroupBuyPayAttempt(success = true)
        } else if (status == null) {
            GroupBuyPayAttempt(success = false, message = "支付结果暂未确认，请稍后在订单里查看", needsPolling = true)
        } else {
            GroupBuyPayAttempt(
                success = false,
                message = status.statusText.takeIf { it.isNotBlank() } ?: "未获取到支付参数，请重试",
            )
        }
    }

    // 支付渠道已返回，再查询支付状态确认最终结果
    return when (outcome) {
        is PayOutcome.Failed -> {
            // The channel reported failure, but the server may still show the order paid, so check
            // once.
            val once = groupBuyPaymentStatusOnce(orderId)
            if (once?.paid == true) {
                GroupBuyPayAttempt(success = true)
            } else if (once == null || (once.status != 0 && once.status != 10)) {
                GroupBuyPayAttempt(
                    success = false,
                    message = once?.statusText?.takeIf { it.isNotBlank() } ?: outcome.reason,
                )
            } else {
                GroupBuyPayAttempt(success = false, message = outcome.reason)
            }
        }
        else -> {
            val status = groupBuyPollPayment(orderId = orderId)
            if (status?.paid == true) {
                GroupBuyPayAttempt(success = true)
            } else if (status == null || (status.status == 0 || status.status == 10)) {
                GroupBuyPayAttempt(
                    success = false,
                    message = if (status == null) "支付结果暂未确认，请稍后在订单里查看" else "支付结果确认中，请稍后在订单里查看",
                    needsPolling = true,
                )
            } else {
                GroupBuyPayAttempt(
                    success = false,
                    message = status.statusText.takeIf { it.isNotBlank() } ?: "订单状态已变更，请刷新查看",
                )
            }
        }
    }
}
