/*
 * Handles the H5 "launchPay" call. It checks payMethod and payPayload, then suspends on
 * payWithChannel until the payment channel reports an outcome, and turns that outcome into a
 * reply. Bad input gets a fail reply with code 400, and a thrown exception gets one with code 500.
 * A failed or cancelled payment still gets an ok reply, carrying a result and a reason.
 */
package com.telravo.app.features.webview.jsbridge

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
 * H5 调起支付。
 *
 * params：
 * ```json
 * { "payMethod": "alipay_app" | "douyin_app" | "wechat_app", "payPayload": "..." }
 * ```
 *
 * 支付方式须在 [PayMethod.ALL] 中且 [PayMethod.isNativeReady]，否则返回 400 + 明确文案。
 * 支付结果以 `{ result: "success" | "cancel" | "failed", reason }` 回调给 H5。
 */
class LaunchPayHandler : NativeBridgeHandler {
    override fun methodName(): String = "launchPay"
    override fun handle(paramsJson: String, callback: (String) -> Unit) {
        // These two checks run synchronously, before any coroutine starts, so bad input is
        // answered without launching any work.
        val payMethod = readParam(paramsJson, "payMethod")
        if (payMethod.isNullOrBlank()) {
            callback(fail(400, "payMethod 参数不能为空"))
            return
        }
        if (payMethod !in PayMethod.ALL) {
            callback(fail(400, "不支持的支付方式: $payMethod，支持 ${PayMethod.ALL}"))
            return
        }
        bridgeScope.launch {
            try {
                if (AppConfig.App.debug) {
                    println("🟢 [JsBridge] H5 触发 launchPay, payMethod=$payMethod")
                }
                // A method accepted by PayMethod.ALL is still rejected here unless it is one of
                // these three literal strings.
                if (payMethod != "alipay_app" && payMethod != "douyin_app" && payMethod != "wechat_app") {
                    if (AppConfig.App.debug) {
                        println("🟡 [JsBridge] launchPay 支付方式 $payMethod 暂未支持原生唤起")
                    }
                    callback(
                        fail(
                            400,
                            "支付方式 $payMethod 暂未支持原生唤起，当前仅支持 ${PayMethod.ALL.joinToString("、")}",
                        ),
                    )
                    return@launch
                }

                // This is a second gate: a known method may have no native integration on the
                // current platform, and that also gives a 400.
                if (!PayMethod.isNativeReady(payMethod)) {
                    if (AppConfig.App.debug) {
                        println("🟡 [JsBridge] launchPay $payMethod 在当前平台未对接")
                    }
                    callback(fail(400, "支付方式 $payMethod 在当前平台暂未支持"))
                    return@launch
                }

                // The payload is read only after the method passes both gates, so an unsupported
                // method is reported before a missing payload is.
                val payPayload = readParam(paramsJson, "payPayload")
                if (payPayload.isNullOrBlank()) {
                    callback(fail(400, "支付方式 $payMethod 需传 payPayload 参数"))
                    return@launch
                }

                if (AppConfig.App.debug) {
                    // Only the length and the first 100 characters are printed, which keeps long
                    // payloads out of the debug log.
                    println("🟢 [JsBridge] launchPay $payMethod, payPayload len=${payPayload.length}, first100=${payPayload.take(100)}")
                }

                // 调支付渠道（挂起，等待用户支付结果）
                when (val outcome = payWithChannel(payMethod, payPayload)) {
                    is PayOutcome.Success -> {
                        if (AppConfig.App.debug) {
                            println("🟢 [JsBridge] launchPay $payMethod 调起成功")
                        }
                        callback(
                            ok(
                                buildJsonObject {
                                    put("result", "success")
                                    put("reason", "")
                                },
                            ),
                        )
                    }
                    is PayOutcome.Failed -> {
                        // Cancellation is told apart from failure only by the reason text. A
                        // reason containing 取消, such as "用户取消支付", gives "cancel", and any other
                        // reason gives "failed".
                        val status = if (outcome.reason.contains("取消")) "cancel" else "failed"
                        if (AppConfig.App.debug) {
                            println("🟡 [JsBridge] launchPay $payMethod 失败/取消: ${outcome.reason}")
                        }
                        callback(
                            ok(
                                buildJsonObject {
                                    put("result", status)
                                    put("reason", outcome.reason)
                                },
                            ),
                        )
                    }
                }
            } catch (e: Exception) {
                // Any exception thrown inside the try lands here and becomes a 500 reply with the
                // exception's message. That includes exceptions from reading params, from the
                // payment channel or from an earlier callback.
                AppLogger.e("JsBridge", "launchPay 异常", e)
                callback(fail(500, "支付异常: ${e.message}"))
            }
        }
    }
}
