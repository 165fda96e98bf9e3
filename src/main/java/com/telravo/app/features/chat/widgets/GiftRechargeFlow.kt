/*
 * Buys one coin package and, on success, copies fresh wallet figures into the caller's Compose
 * states. On iOS with a non-empty Apple product id it uses AppleIAP and reports the receipt to
 * WalletApi. Otherwise it creates an order through WalletApi.recharge and passes its payload to
 * payWithChannel. The finally block clears isRecharging and closes the sheet on every exit,
 * including early returns and thrown exceptions.
 */
package com.telravo.app.features.chat.widgets

import androidx.compose.runtime.MutableState
import com.telravo.app.AppPlatform
import com.telravo.app.api.WalletApi
import com.telravo.app.core.payment.AppleIAP
import com.telravo.app.core.payment.AppleIAPResult
import com.telravo.app.core.payment.PayOutcome
import com.telravo.app.core.payment.payWithChannel
import com.telravo.app.core.ui.AppToast
import com.telravo.app.features.profile.mine.CoinPackage
import com.telravo.app.getPlatform
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 礼物页内充值流程：iOS 走 Apple 内购，其余平台走支付通道，
 * 支付成功后刷新钱包余额；无论结果如何都会结束充值状态并关闭充值面板。
 */
internal suspend fun giftRechargeFlow(
    pkg: CoinPackage,
    payMethod: String,
    coinBalance: MutableState<Int>,
    walletAmount: MutableState<String>,
    isRecharging: MutableState<Boolean>,
    showRechargeSheet: MutableState<Boolean>,
) {
    try {
        if (getPlatform().platform == AppPlatform.IOS && pkg.appleProductId.isNotEmpty()) {
            when (val result = AppleIAP.purchase(pkg.appleProductId)) {
                is AppleIAPResult.Success -> {
                    // A non-numeric id such as "abc" becomes package id 0 instead of throwing.
                    val packageId = pkg.id.toIntOrNull() ?: 0
                    WalletApi.appStorePurchase(result.productId, result.receipt, packageId)
                    delay(1500)
                    WalletApi.getInfo(false).let { info ->
                        coinBalance.value = info.coinBalance
                        walletAmount.value = info.walletAmount
                    }
                }
                is AppleIAPResult.Failed -> AppToast.show(result.reason)
            }
            return
        }
        val packageId = pkg.id.toIntOrNull() ?: 0
        // A null order or a blank payPayload ends the flow with no toast, and finally still resets
        // both states.
        val orderData = WalletApi.recharge(packageId, payMethod) ?: return
        if (orderData.payPayload.isBlank()) return
        // The channel payment gets 60 000 ms; if it has not finished by then, the result is null
        // and the timeout toast is shown.
        when (val payResult = withTimeoutOrNull(60_000L) {
            payWithChannel(payMethod, orderData.payPayload) }) {
            is PayOutcome.Success -> {
                delay(1500)
                WalletApi.getInfo(false).let { info ->
                    coinBalance.value = info.coinBalance
                    walletAmount.value = info.walletAmount
                }
            }
            is PayOutcome.Failed -> AppToast.show("支付失败：${payResult.reason}")
            null -> AppToast.show("支付超时，请重试")
        }
    } finally {
        isRecharging.value = false
        showRechargeSheet.value = false
    }
}
