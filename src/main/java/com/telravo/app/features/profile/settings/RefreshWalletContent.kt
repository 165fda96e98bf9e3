/*
 * Re-fetches wallet info and coin packages into Compose state, records success or failure in
 * loadError, and clears isLoading when done.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.runtime.MutableState
import com.telravo.app.api.WalletApi
import com.telravo.app.api.model.WalletInfo
import com.telravo.app.features.profile.mine.CoinPackage

/** 刷新钱包数据 */
internal suspend fun refreshWalletContent(
    walletInfo: MutableState<WalletInfo>,
    coinPackages: MutableState<List<CoinPackage>>,
    loadError: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
) {
    try {
        walletInfo.value = WalletApi.getInfo(false)
        val packages = WalletApi.getCoinPackages(false)
        coinPackages.value = packages.map { CoinPackage(it.id, it.coins, it.priceYuan, it.appleProductId) }
        // Reached only after both fetches succeed; if packages fail after info succeeded, the new
        // info stays and the error is flagged.
        loadError.value = false
    } catch (_: Exception) {
        loadError.value = true
    } finally {
        // Runs on success and failure alike, so isLoading never stays true after a refresh.
        isLoading.value = false
    }
}
