/*
 * Launches one payment through a channel picked by a method string and converts that channel's own
 * result type into the shared PayOutcome. The channel call runs inside a 45-second time limit, so
 * the caller gets either a channel outcome or a timeout failure.
 */
package com.telravo.app.core.payment

import com.telravo.app.core.config.AppConfig
import kotlinx.coroutines.withTimeoutOrNull

/** 拉起支付的最长等待时长 —— 兜底上限，各渠道自己返回不了时由这里托底 */
private const val PAY_DISPATCH_TIMEOUT_MS = 45_000L

/**
 * 拉起一次支付，返回终态 [PayOutcome]。
 *
 * 本函数是支付的统一出口：
 *  1. 单点分发 —— 本层只按 [payMethod] 转发到对应渠道
 *  2. 统一兜底超时 —— [withTimeoutOrNull] 包一层，渠道迟迟不返回时
 *     按超时返回 [PayOutcome.Failed]，不让调用方的 loading 永久转圈
 *
 * 本层不 retry。
 */
suspend fun payWithChannel(
    payMethod: String,
    payPayload: String,
): PayOutcome {
    // withTimeoutOrNull cancels the channel call once 45_000 ms pass and returns null. A completed
    // dispatch never returns null, because dispatchToChannel's type is the non-null PayOutcome.
    val outcome = withTimeoutOrNull(PAY_DISPATCH_TIMEOUT_MS) {
        dispatchToChannel(payMethod, payPayload)
    }
    if (outcome == null) {
        // The log appears only when AppConfig.App.debug is set. The integer division 45_000 / 1000
        // prints as "45s".
        if (AppConfig.App.debug) {
            println(
                "🟡 [PayDispatcher] " +
                    "payMethod=$payMethod 超过 ${PAY_DISPATCH_TIMEOUT_MS / 1000}s 没有任何结果" +
                    " —— 各通道实现自己的看护也失效了，按超时返回，避免调用方永久转圈"
            )
        }
        return PayOutcome.Failed("支付超时，请重试")
    }
    return outcome
}

/** 按渠道拉起支付 —— 纯分发，不含超时与日志；未识别的渠道走支付宝 */
private suspend fun dispatchToChannel(payMethod: String, payPayload: String): PayOutcome =
    when (payMethod) {
        "wechat_app" -> when (val r = WeChatPay.pay(payPayload)) {
            is WeChatPayResult.Success -> PayOutcome.Success
            is WeChatPayResult.Failed -> PayOutcome.Failed(r.reason)
        }
        "douyin_app" -> when (val r = DouyinPay.pay(payPayload)) {
            is DouyinPayResult.Success -> PayOutcome.Success
            is DouyinPayResult.Failed -> PayOutcome.Failed(r.reason)
        }
        else -> when (val r = AlipayPay.pay(payPayload)) {
            is AlipayPayResult.Success -> PayOutcome.Success
            is AlipayPayResult.Failed -> PayOutcome.Failed(r.reason)
        }
    }
