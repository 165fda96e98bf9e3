/*
 * Fetches the coin package list, returning null instead of throwing when the request fails.
 */
package com.telravo.app.features.profile.settings

import com.telravo.app.api.WalletApi
import com.telravo.app.api.model.CoinPackageItem

internal suspend fun fetchCoinPackages(): List<CoinPackageItem>? =
    try {
        WalletApi.getCoinPackages(false)
    } catch (e: Throwable) {
        null
    }
