/*
 * Fetches wallet info, returning null rather than throwing when the request fails for any reason.
 */
package com.telravo.app.features.profile.settings

import com.telravo.app.api.WalletApi
import com.telravo.app.api.model.WalletInfo

internal suspend fun fetchWalletInfo(): WalletInfo? =
    try {
        WalletApi.fetchInfo(false)
    } catch (e: Throwable) {
        null
    }
