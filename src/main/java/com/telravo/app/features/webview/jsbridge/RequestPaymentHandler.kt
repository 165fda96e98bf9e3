/*
 * Handles the H5 "requestPayment" bridge call end to end, so the page only names a payment channel
 * and a package or amount. Cheap checks run first on the calling thread: a known payMethod, native
 * SDK readiness, rechargeType, and at least one of configId or amountCents. The rest runs in a
 * coroutine on bridgeScope, so handle returns before the callback fires. That coroutine confirms
 * the backend has the channel switched on, creates an order through WalletApi, passes the returned
 * payPayload to payWithChannel and reports the outcome. Bad input is reported as fail 400 and
 * ordering errors as fail 500, while a completed payment attempt is ok with a result field.
 */
package com.telravo.app.features.webview.jsbridge

import com.telravo.app.api.AppConfigApi
import com.telravo.app.api.WalletApi
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.payment.PayOutcome
import com.telravo.app.core.payment.payWithChannel
import com.telravo.app.core.util.AppLogger
import com.telravo.app.features.webview.NativeBridgeHandler
import com.telravo.app.features.webview.fail
import com.telravo.app.features.webview.ok
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * 原生支付调起 handler。
 *
 * H5 通过 jsBridge 调起这个方法发起充值支付：
 *   window.jsBridge.call('requestPayment', JSON.stringify({
 *     payMethod: 'alipay_app',
 *     rechargeType: 'coin',
 *     configId: 1,
 *   }))
 *
 * H5 唯一的职责是：告诉我们"用什么通道支付 + 哪个套餐"。
 *   - 后端创建订单（WalletApi）
 *   - 原生 SDK 调起（payWithChannel）
 *   - 结果回传
 * 全部由 native 侧完成，**H5 完全不接触 orderId / payPayload / 第三方 SDK**。
 *
 * 入参：
 *   - payMethod: "alipay_app" / "wechat_app" / "douyin_app"（必填）
 *   - rechargeType: "coin"（默认）/ "balance"（余额充值）
 *   - configId: Long（套餐 ID，coin 模式必传）
 *   - amountCents: Long（balance 模式下与 configId 至少传一个）
 *
 * 返回：
 *   - ok("result"/"reason") — "success" / "cancel" / "failed" 标识支付结果
 *   - fail 当参数校验、下单或调起过程出错
 *
 * payPayload 是仅 native 内部消化的字符串，**绝对不会回传给 H5**。
 */
class RequestPaymentHandler : NativeBridgeHandler {
    override fun methodName(): String = "requestPayment"

    override fun handle(paramsJson: String, callback: (String) -> Unit) {
        // 同步预校验：快速返回错误，避免无谓进入异步流程
        val payMethod = readParam(paramsJson, "payMethod")
        if (payMethod.isNullOrBlank()) {
            callback(fail(400, "payMethod 参数不能为空"))
            return
        }
        // Membership is checked before native readiness, so an unknown name gets the list of
        // supported methods instead of the "not yet native" message.
        if (payMethod !in PayMethod.ALL) {
            callback(fail(400, "不支持的支付方式: $payMethod，支持 ${PayMethod.ALL}"))
            return
        }
        if (!PayMethod.isNativeReady(payMethod)) {
            // 尚未接入原生 SDK 的通道直接拒绝
            callback(fail(400, "支付方式 $payMethod 暂未支持原生唤起，请使用 alipay_app"))
            return
        }

        // A missing rechargeType defaults to "coin", but an explicit value outside
        // RechargeType.ALL is rejected, not defaulted.
        val rechargeType = readParam(paramsJson, "rechargeType") ?: "coin"
        if (rechargeType !in RechargeType.ALL) {
            callback(fail(400, "rechargeType 必须为 coin 或 balance"))
            return
        }
        // toLongOrNull turns non-numeric text into null, so configId "abc" counts as absent. This
        // check only needs one of the two values; coin mode's need for configId is enforced later
        // in the coroutine.
        val configId = readParam(paramsJson, "configId")?.toLongOrNull()
        val amountCents = readParam(paramsJson, "amountCents")?.toLongOrNull()
        if (configId == null && amountCents == null) {
            callback(fail(400, "configId 和 amountCents 至少传一个"))
            return
        }

        bridgeScope.launch {
            try {
                if (AppConfig.App.debug) {
                    println("🟢 [JsBridge] H5 触发 requestPayment, payMethod=$payMethod, rechargeType=$rechargeType, configId=$configId, amountCents=$amountCents")
                }

                // 二次校验：拉取支付通道配置，确认该通道已启用
                val channelStatus = AppConfigApi.getPaymentChannels(false)
                // Maps the method to its backend switch. The else branch cannot be reached after
                // the ALL check, but it gives the when a false result for any other value.
                val isChannelEnabled = when (payMethod) {
                    "alipay_app" -> channelStatus.alipayPayEnabled
                    "wechat_app" -> channelStatus.wechatPayEnabled
                    "douyin_app" -> channelStatus.douyinPayEnabled
                    else -> false
                }
                if (!isChannelEnabled) {
                    if (AppConfig.App.debug) {
                        println("🟡 [JsBridge] 支付通道已被后端关闭: $payMethod")
                    }
                    callback(fail(400, "支付方式 $payMethod 当前不可用，请选择其他支付方式"))
                    // return@launch leaves only the coroutine; the callback has already been given
                    // the failure.
                    return@launch
                }

                // 下单
                val payPayload = when (rechargeType) {
                    "balance" -> {
                        // Both values may be null here; the balance order goes to the backend as
                        // it is, with no local check of which one is used.
                        val resp = WalletApi.balanceRecharge(configId, amountCents, payMethod)
                        if (resp == null) {
                            callback(fail(500, "下单失败，请稍后重试"))
                            return@launch
                        }
                        if (resp.payPayload.isBlank()) {
                            callback(fail(500, "下单成功但未返回支付参数"))
                            return@launch
                        }
                        resp.payPayload
                    }
                    else -> {
                        // coin 充值要求 configId
                        val id = configId?.toInt()
                        // Coin orders need a positive package id. toInt keeps only the low 32 bits
                        // of the Long, so a configId of 4294967297 becomes 1 and passes this
                        // check.
                        if (id == null || id <= 0) {
                            callback(fail(400, "荟音币充值需传 configId（套餐 ID）"))
                            return@launch
                        }
                        val resp = WalletApi.recharge(id, payMethod)
                        if (resp == null) {
                            callback(fail(500, "下单失败，请稍后重试"))
                            return@launch
                        }
                        if (resp.payPayload.isBlank()) {
                            callback(fail(500, "下单成功但未返回支付参数"))
                            return@launch
                        }
                        resp.payPayload
                    }
                }

                if (AppConfig.App.debug) {
                    println("🟢 [JsBridge] 即将调起支付, payPayload len=${payPayload.length}, first100=${payPayload.take(100)}")
                }

                // 调起原生 SDK 并等待结果
                val outcome = payWithChannel(payMethod, payPayload)
                // A payment that fails or is cancelled still returns ok, not fail, so H5 tells
                // outcomes apart by the "result" field.
                when (outcome) {
                    is PayOutcome.Success -> {
                        if (AppConfig.App.debug) {
                            println("🟢 [JsBridge] 支付调起成功, payMethod=$payMethod")
                        }
                        callback(ok(buildJsonObject {
                            put("result", "success")
                            put("reason", "")
                        }))
                    }
                    is PayOutcome.Failed -> {
                        // cancel 单独区分一下，h5 可以提示"已取消"
                        val category = if (outcome.reason.contains("取消")) "cancel" else "failed"
                        if (AppConfig.App.debug) {
                            println("🟡 [JsBridge] 支付失败/取消, payMethod=$payMethod: ${outcome.reason}")
                        }
                        // The category comes from the reason text. For example, a reason
                        // containing "取消" gives "cancel", and any other reason gives "failed".
                        callback(ok(buildJsonObject {
                            put("result", category)
                            put("reason", outcome.reason)
                        }))
                    }
                }
            } catch (e: Exception) {
                // Catches exceptions from the channel config fetch, order creation and the SDK
                // call alike, and reports them as 500. A null message shows as "支付异常: null".
                AppLogger.e("JsBridge", "requestPayment 异常", e)
                callback(fail(500, "支付异常: ${e.message}"))
            }
        }
    }
}
