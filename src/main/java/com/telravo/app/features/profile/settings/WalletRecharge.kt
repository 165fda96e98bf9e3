/*
 * Runs one coin-package recharge and updates the shared wallet state afterwards. On iOS, when the
 * package has an Apple product ID, it buys through AppleIAP and reports the receipt to
 * WalletApi.appStorePurchase. Otherwise it creates an order with WalletApi.recharge and passes the
 * order's payload to payWithChannel, waiting at most 60 seconds. On success it waits 1.5 s and
 * writes WalletApi.getInfo() into walletInfo; failures and timeouts show a toast instead.
 */
package com.telravo.app.features.profile.settings

import com.telravo.app.AppPlatform
import com.telravo.app.api.WalletApi
import com.telravo.app.core.payment.AppleIAP
import com.telravo.app.core.payment.AppleIAPResult
import com.telravo.app.core.payment.PayOutcome
import com.telravo.app.core.payment.payWithChannel
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.util.AppLogger
import com.telravo.app.features.profile.mine.CoinPackage
import com.telravo.app.getPlatform
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun runWalletRecharge(
    pkg: CoinPackage,
    payMethod: String,
    walletInfo: androidx.compose.runtime.MutableState<com.telravo.app.api.model.WalletInfo>,
    isRecharging: androidx.compose.runtime.MutableState<Boolean>
) {
    try {
        // iOS + 该档位映射了 Apple 商品 ID → App Store IAP 流程
        if (getPlatform().platform == AppPlatform.IOS && pkg.appleProductId.isNotEmpty()) {
            when (val result = AppleIAP.purchase(pkg.appleProductId)) {
                is AppleIAPResult.Failed -> {
                    AppToast.show(result.reason)
                    return
                }
                is AppleIAPResult.Success -> {
                    // A non-numeric pkg.id such as "abc" is sent as configId 0.
                    WalletApi.appStorePurchase(
                        productId = result.productId,
                        receipt = result.receipt,
                        configId = pkg.id.toIntOrNull() ?: 0
                    )
                    // 等待 1.5s 后刷新余额
                    delay(1_500)
                    walletInfo.value = WalletApi.getInfo()
                }
            }
            // Without this return, a finished IAP purchase would fall through into the regular
            // recharge and could charge twice.
            return
        }

        // 非 iOS 或该档位没映射 Apple 商品 ID → 常规充值流程
        val packageId = pkg.id.toIntOrNull() ?: 0
        // A null order ends the flow with no toast.
        val order = WalletApi.recharge(
            packageId = packageId,
            payMethod = payMethod
        ) ?: return
        // A blank payload also returns without launching payment or telling the user.
        if (order.payPayload.isBlank()) return
        AppLogger.d("WalletScreen") {
            "即将调起支付, payMethod=$payMethod, payPayload len=${order.payPayload.length}, " +
                "first100=${order.payPayload.take(100)}"
        }

        // 拉起支付并等待支付结果，最多等待 60 秒
        val result = withTimeoutOrNull(60_000) {
            payWithChannel(payMethod, order.payPayload)
        }
        // null means the 60-second timeout expired and payWithChannel was cancelled.
        when (result) {
            is PayOutcome.Success -> {
                // 支付成功后等待 1.5s 再刷新钱包
                delay(1_500)
                val latestInfo = WalletApi.getInfo()
                walletInfo.value = latestInfo
            }
            is PayOutcome.Failed -> {
                AppToast.show("支付失败：${result.reason}")
            }
            null -> {
                // 超时（60 秒内没有结果）
                AppToast.show("支付超时，请重试")
            }
        }
    } finally {
        // This runs on every return and on a thrown exception, so the caller's recharging flag is
        // cleared.
        isRecharging.value = false
    }
}
