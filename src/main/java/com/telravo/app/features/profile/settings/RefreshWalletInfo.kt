/*
 * Refetches wallet info when the refresh counter is positive, updating the state on success and
 * logging a warning on failure.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.runtime.MutableState

import com.telravo.app.api.WalletApi
import com.telravo.app.api.model.WalletInfo
import com.telravo.app.core.util.AppLogger

internal suspend fun refreshWalletInfo(
    refreshTrigger: MutableState<Int>,
    walletInfoDelegate: MutableState<WalletInfo>
) {
    val trigger = refreshTrigger.value
    // A counter of zero or below skips the request entirely.
    if (trigger <= 0) return
    try {
        val result = WalletApi.getInfo(false)
        walletInfoDelegate.value = result
    } catch (e: Exception) {
        AppLogger.w("WalletInfo", "Wallet info refresh failed", e)
    }
}
