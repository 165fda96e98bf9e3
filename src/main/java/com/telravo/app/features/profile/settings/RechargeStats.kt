/*
 * Fetches recharge and withdrawal totals for a date range and writes them into caller-owned
 * states, leaving both unchanged when the call returns null or fails.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.runtime.MutableState
import com.telravo.app.api.WalletApi
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.util.AppLogger

/**
 * 加载充值统计：调用 WalletApi.getStats 获取充值和提现总额。
 */
suspend fun loadRechargeStats(
    startDate: String,
    endDate: String,
    rechargeTotalYuan: MutableState<Double>,
    withdrawTotalYuan: MutableState<Double>
) {
    try {
        val stats = WalletApi.getStats(startDate, endDate, false)
        // A null result keeps the previous totals instead of resetting them to zero.
        if (stats != null) {
            if (AppConfig.App.debug) {
                println("🟢 [RechargeRecord] stats loaded: recharge=${stats.rechargeTotalYuan}, withdraw=${stats.withdrawTotalYuan}")
            }
            rechargeTotalYuan.value = stats.rechargeTotalYuan
            withdrawTotalYuan.value = stats.withdrawTotalYuan
        }
    } catch (e: Exception) {
        // Exceptions are logged and swallowed, so the caller does not see the failure.
        AppLogger.e("RechargeRecord", "getStats failed: ${e.message}", e)
    }
}
