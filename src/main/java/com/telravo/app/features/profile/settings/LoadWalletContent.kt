/*
 * Fills the wallet sheet's Compose state from the network while the sheet is shown. It fetches
 * balance info, then coin packages converted to CoinPackage, then payment channel config, one
 * after another.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.runtime.MutableState
import com.telravo.app.api.AppConfigApi
import com.telravo.app.api.WalletApi
import com.telravo.app.api.model.PaymentChannelsConfig
import com.telravo.app.api.model.WalletInfo
import com.telravo.app.features.profile.mine.CoinPackage

/** 加载钱包信息、充值选项、支付渠道配置 */
internal suspend fun loadWalletContent(
    showSheet: MutableState<Boolean>,
    walletInfo: MutableState<WalletInfo>,
    coinPackages: MutableState<List<CoinPackage>>,
    channelsConfig: MutableState<PaymentChannelsConfig>,
) {
    // Returns without any request while the sheet is hidden, so every state keeps its previous
    // value.
    if (!showSheet.value) return
    // A failure in any call stops the later calls; values assigned before it remain, and the
    // exception is swallowed.
    try {
        walletInfo.value = WalletApi.getInfo(false)
        val packages = WalletApi.getCoinPackages(false)
        coinPackages.value = packages.map { CoinPackage(it.id, it.coins, it.priceYuan, it.appleProductId) }
        channelsConfig.value = AppConfigApi.getPaymentChannels(false)
    } catch (_: Exception) {
    }
}
