/*
 * Fetches wallet info into walletInfo and keeps the previous value if the call throws; isLoading
 * is cleared either way.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.runtime.MutableState

import com.telravo.app.api.WalletApi
import com.telravo.app.api.model.WalletInfo

internal suspend fun loadWalletDetail(walletInfo: MutableState<WalletInfo>, isLoading: MutableState<Boolean>) {
  try {
    walletInfo.value = WalletApi.getInfo(false)
  } catch (_: Exception) {
  }
  isLoading.value = false
}
