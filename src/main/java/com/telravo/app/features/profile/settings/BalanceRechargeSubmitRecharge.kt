/*
 * Places a balance recharge order, then either runs an in-app payment and polls the wallet until
 * its amount changes, or opens a payment URL and leaves the screen. The caller's Compose states
 * are shared throughout: isSubmitting stays true for the whole run, and walletInfo is replaced
 * only when a poll sees a new amount.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.runtime.MutableState

import com.telravo.app.api.WalletApi
import com.telravo.app.api.model.WalletInfo
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.payment.PayOutcome
import com.telravo.app.core.storage.SettingsManager
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.util.AppLogger
import com.telravo.app.core.util.PlatformUrlLauncher

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 提交充值：下单 → 调起支付 → 轮询确认余额 → Toast。
 */
internal suspend fun submitRecharge(
    screen: BalanceRechargeScreen,
    amountFen: Long,
    ch: PaymentChannel,
    isSubmitting: MutableState<Boolean>,
    walletInfo: MutableState<WalletInfo>,
    paymentJob: MutableState<Job?>,
) {
    // Set before any network call; the finally block clears it and paymentJob on every exit,
    // including the early return on timeout.
    isSubmitting.value = true

    try {
        // ① 下单→调起支付
        val result = WalletApi.balanceRecharge(amountCents = amountFen, payMethod = ch.payMethod)
        
        // An in-app payload takes priority over a URL; a null order or two blank fields end in the
        // order-failed toast.
        if (result != null && result.payPayload.isNotBlank()) {
            // 优先: 原生支付
            AppLogger.d("BalanceRecharge", "调起支付: channel=${ch.label}")
            // Captured before paying, so polling counts any difference from this value as the
            // recharge landing.
            val oldAmount = walletInfo.value.walletAmount

            // The pending flag is stored only while the payment call runs and is removed once it
            // returns or times out.
            SettingsManager.put("recharge_pay_pending", true)
            // On timeout after 60 s this yields null instead of throwing.
            val payOutcome = withTimeoutOrNull(60_000L) { payRechargeOrder(ch, result) }
            SettingsManager.remove("recharge_pay_pending")
            if (payOutcome == null) { AppToast.show("支付超时，请重试"); return }

            when (payOutcome) {
                is PayOutcome.Success -> {
                    AppLogger.d("BalanceRecharge", "支付成功，轮询余额变化: old=$oldAmount")
                    var updated = false
                    // Six attempts two seconds apart, so about 12 s at most; a failed query is
                    // ignored and the next attempt runs.
                    for (attempt in 1 until 7) {
                        delay(2000L)
                        try {
                            val newInfo = WalletApi.getInfo(false)
                            AppLogger.d("BalanceRecharge", "第${attempt}次轮询余额: ${newInfo.walletAmount} (old=$oldAmount)")
                            if (newInfo.walletAmount != oldAmount) {
                                walletInfo.value = newInfo
                                AppLogger.d("BalanceRecharge", "余额已更新!")
                                updated = true
                                // 余额已变化，停止轮询
                                break
                            }
                        } catch (_: Exception) {
                            // 查询失败时继续下一次轮询
                        }
                    }
                    // The callback runs whether or not the balance changed; only the toast text
                    // depends on it.
                    screen.onRechargeFinished?.let { it() }
                    AppToast.show(if (updated) "充值成功" else "充值处理中，稍后刷新")
                }
                is PayOutcome.Failed -> AppToast.show("支付失败：${payOutcome.reason}")
            }

        } else if (result != null && result.payUrl.isNotBlank()) {
            // ⚠️ 降级: H5 收银台
            AppLogger.d("BalanceRecharge", "H5降级支付: url=${result.payUrl}")
            PlatformUrlLauncher.openUrl(result.payUrl)
            // Waits two seconds after launching the URL, then pops this screen.
            delay(2000L)
            AppNavigator.pop()

        } else {
            AppToast.show("下单失败，请重试")
        }
    } catch (e: CancellationException) {
        AppLogger.d("BalanceRecharge", "支付已取消（用户返回前台）")
        paymentJob.value = null
        throw e
    } catch (e: Exception) {
        AppLogger.e("BalanceRecharge", "充值异常", e)
        AppToast.show("充值失败：${e.message}")
    } finally {
        isSubmitting.value = false
        paymentJob.value = null
    }
}
