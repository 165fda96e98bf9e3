/*
 * Runs one paid group-expansion purchase: it creates an order, finalizes at once if the server
 * reports it paid, and otherwise waits up to 60 seconds for the payment outcome. Success, timeout
 * and "confirming" outcomes are checked again through pollExpanded or a fresh group fetch before
 * onFinalize is called with the new limit. Every other outcome ends in a toast. onInProgress(true)
 * and onInProgress(false) bracket the whole flow, and two pending-payment keys stay in
 * SettingsManager only while the wait runs.
 */
package com.telravo.app.features.group.expansion

import com.telravo.app.api.GroupApi
import com.telravo.app.api.GroupExpansionApi
import com.telravo.app.api.model.ChatGroup
import com.telravo.app.api.model.GroupExpansionOrderResp
import com.telravo.app.api.model.GroupExpansionPackage
import com.telravo.app.api.model.WalletInfo
import com.telravo.app.core.payment.PayOutcome
import com.telravo.app.core.storage.SettingsManager
import com.telravo.app.core.ui.AppToast
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 下单 → 支付
 *
 * 1. 调 createOrder 创建订单
 * 2. 判断是否已支付（已支付 → 直接扩容成功）
 * 3. 未支付 → 带超时等待支付结果
 *    - 兜底：支付成功、超时、确认中三种情况都检查扩容结果
 *    - 确认已扩容 → 扩容完成
 * 4. 支付失败/取消 → Toast
 */
internal suspend fun runPayment(
    groupId: String,
    packageId: Long,
    payType: String,
    currentMax: Int,
    onInProgress: (Boolean) -> Unit,
    pollExpanded: suspend () -> ChatGroup?,
    onFinalize: suspend (Int?) -> Unit,
    onReload: () -> Unit,
) {
    onInProgress(true)
    try {
        // 1. 创建扩容订单
        val resp: GroupExpansionOrderResp? = try {
            GroupExpansionApi.createOrder(groupId, packageId, payType)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the caller's coroutine stops. Any other failure returns
            // silently, and the outer finally still clears the progress state.
            throw e
        } catch (_: Exception) {
            return
        }

        if (resp == null) return

        // 2. 判断是否已支付完成（已支付 → 直接扩容成功）
        if (resp.isPaid) {
            onFinalize(resp.newMax)
            return
        }

        // 3. 需要走支付通道
        if (resp.payPayload.isBlank()) {
            AppToast.show("下单失败，请重试")
            return
        }

        // 兜底：标记正在支付
        SettingsManager.put("group_expansion_pay_pending", true)
        SettingsManager.put("group_expansion_pay_group_id", groupId)

        // The finally removes both pending keys whether the wait completes, times out or throws.
        val outcome = try {
            // withTimeoutOrNull yields null rather than throwing after 60,000 ms, which leads to
            // the timeout branch below.
            withTimeoutOrNull(60_000L) {
                awaitPayOutcome(payType, resp)
            }
        } finally {
            // 清除兜底标记
            SettingsManager.remove("group_expansion_pay_pending")
            SettingsManager.remove("group_expansion_pay_group_id")
        }

        if (outcome == null) {
            // 超时：检查是否已扩容成功（支付可能已完成但客户端超时）
            val updated = try { GroupApi.getInfo(groupId) } catch (e: CancellationException) { throw e } catch (_: Exception) { null }
            // A missing or non-positive maxMembers falls back to currentMax. For example, with
            // currentMax 50, a fetched 100 finalizes with 100, while a fetched 0 becomes 50, fails
            // the check and shows the timeout toast.
            val updatedMax = updated?.maxMembers?.takeIf { it > 0L }?.toInt() ?: currentMax
            if (updatedMax > currentMax) {
                onFinalize(updatedMax)
            } else {
                AppToast.show("支付超时，请重试")
            }
            return
        }

        when (outcome) {
            is PayOutcome.Success -> {
                // 兜底轮询：支付成功后确认扩容到账
                val ok = pollExpanded()
                if (ok != null) {
                    onFinalize(ok.maxMembers.toInt())
                } else {
                    onReload()
                    AppToast.show("支付已受理，如未到账请稍后刷新")
                }
            }
            is PayOutcome.Failed -> {
                // The outcome is chosen by substring. Cancellation is tested first, so a reason
                // containing both "取消" and "确认中" is treated as cancelled.
                if (outcome.reason.contains("取消")) {
                    AppToast.show("已取消支付")
                    return
                }
                // 确认中/处理中：轮询兜底确认是否已到账
                if (outcome.reason.contains("确认中") || outcome.reason.contains("处理中")) {
                    val polledOk = pollExpanded()
                    if (polledOk != null) {
                        onFinalize(polledOk.maxMembers.toInt())
                    } else {
                        AppToast.show("支付结果确认中，请稍后刷新")
                    }
                } else {
                    AppToast.show(outcome.reason)
                }
            }
        }
    } finally {
        // This runs on every exit, including the early returns and exceptions.
        onInProgress(false)
    }
}
