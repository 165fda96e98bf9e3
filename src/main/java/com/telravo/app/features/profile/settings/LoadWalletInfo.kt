/*
 * Fetches wallet info into Compose state and swallows any exception, leaving the previous value in
 * place. The first variant clears a loading flag afterwards. The second records success or failure
 * and sets the loaded flag in finally, so that flag is set on every path.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.runtime.MutableState
import com.telravo.app.api.WalletApi
import com.telravo.app.api.model.WalletInfo

internal suspend fun loadWalletInfo(walletInfo: MutableState<WalletInfo?>, isLoadingWallet: MutableState<Boolean>) {
    try {
        walletInfo.value = WalletApi.getInfo(false)
    } catch (_: Exception) {
        // 兜底：API 失败时忽略，不阻塞充值流程
    }
    // Reached after both success and failure, because the exception is caught above.
    isLoadingWallet.value = false
}

internal suspend fun loadWalletInfo(
    walletInfo: MutableState<WalletInfo?>,
    walletFailed: MutableState<Boolean>,
    walletLoaded: MutableState<Boolean>
) {
    try {
        walletInfo.value = WalletApi.getInfo(false)
        walletFailed.value = false
    } catch (e: Exception) {
        // walletInfo keeps its earlier value, so an old result can sit alongside failed = true.
        walletFailed.value = true
    } finally {
        walletLoaded.value = true
    }
}
