/*
 * Runs the wallet load inside a supervisor scope, then clears the loading flag once both requests
 * have finished.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.runtime.MutableState

import com.telravo.app.api.model.WalletInfo
import com.telravo.app.features.profile.mine.CoinPackage

import kotlinx.coroutines.supervisorScope

internal suspend fun loadWalletScreenData(
    cachedWalletInfo: WalletInfo?,
    walletInfoDelegate: MutableState<WalletInfo>,
    coinPackagesDelegate: MutableState<List<CoinPackage>>,
    loadErrorDelegate: MutableState<Boolean>,
    isLoadingDelegate: MutableState<Boolean>
) {
    supervisorScope {
        loadWalletData(cachedWalletInfo, walletInfoDelegate, coinPackagesDelegate, loadErrorDelegate)
    }
    // This line runs only after supervisorScope returns, which waits for every child coroutine
    // started by loadWalletData.
    isLoadingDelegate.value = false
}
