/*
 * Refreshes the wallet balance for signed-in users only. Guests skip the request, and failures
 * keep the old value.
 */
package com.telravo.app.features.bubblecircle

import androidx.compose.runtime.MutableState
import com.telravo.app.api.WalletApi
import com.telravo.app.core.ui.guest.GuestGate

private suspend fun loadWalletBalance(walletBalance: MutableState<Double>) {
    if (GuestGate.isGuest) return
    try {
        val info = WalletApi.getInfo(false)
        walletBalance.value = info.walletAmount.toDoubleOrNull() ?: 0.0
    } catch (_: Exception) { }
}
