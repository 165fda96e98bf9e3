/*
 * Loads wallet info and coin packages at the same time in the caller's scope, and writes each
 * result into its Compose state only when it arrived, so a failed request leaves the earlier value
 * in place.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.runtime.MutableState

import com.telravo.app.api.model.WalletInfo
import com.telravo.app.features.profile.mine.CoinPackage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.loadWalletData(
    cachedWalletInfo: WalletInfo?,
    walletInfoDelegate: MutableState<WalletInfo>,
    coinPackagesDelegate: MutableState<List<CoinPackage>>,
    loadErrorDelegate: MutableState<Boolean>
) {
    // Both requests start before either await, so they run in parallel, and their helpers return
    // null rather than throw.
    val infoDeferred = async { fetchWalletInfo() }
    val packagesDeferred = async { fetchCoinPackages() }
    val info = infoDeferred.await()
    val pkgs = packagesDeferred.await()
    info?.let { walletInfoDelegate.value = it }
    pkgs?.let { apiPkgs ->
        coinPackagesDelegate.value = apiPkgs.map { CoinPackage(it.id, it.coins, it.priceYuan, it.appleProductId) }
    }
    // Only an error when nothing was loaded and nothing is cached
    val allNull = info == null && pkgs == null && cachedWalletInfo == null
    loadErrorDelegate.value = allNull
}
