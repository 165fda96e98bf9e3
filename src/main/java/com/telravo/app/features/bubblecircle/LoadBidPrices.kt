/*
 * Fills the bid sheet's rank prices, hour limits and wallet balance from the circle and wallet
 * APIs, and only does so while the bid sheet is shown.
 */
package com.telravo.app.features.bubblecircle

import androidx.compose.runtime.MutableState
import com.telravo.app.api.CircleApi
import com.telravo.app.api.WalletApi
import com.telravo.app.api.model.CircleBidRankPrice

internal suspend fun loadBidPrices(
    showBidSheet: MutableState<Boolean>,
    bidRankPrices: MutableState<List<CircleBidRankPrice>>,
    bidDefaultHours: MutableState<Int>,
    bidMaxHours: MutableState<Int>,
    walletBalance: MutableState<Double>
) {
    if (!showBidSheet.value) return
    try {
        // A null bid-price response leaves prices and hours unchanged, and the wallet balance is
        // still fetched.
        CircleApi.getBidPrices()?.let { bp ->
            // Fall back to built-in rank prices when the server returns none
            bidRankPrices.value = bp.rankPrices.ifEmpty {
                listOf(CircleBidRankPrice(1, 5000, 50.0), CircleBidRankPrice(2, 4000, 40.0),
                    CircleBidRankPrice(3, 3000, 30.0), CircleBidRankPrice(4, 2000, 20.0), CircleBidRankPrice(5, 1000, 10.0))
            }
            bidDefaultHours.value = bp.defaultHours
            bidMaxHours.value = bp.maxHours
        }
        val walletInfo = WalletApi.getInfo(false)
        // An unparsable amount becomes 0.0. Any exception is swallowed and keeps earlier values;
        // if it comes from getBidPrices, the wallet is not fetched.
        walletBalance.value = walletInfo.walletAmount.toDoubleOrNull() ?: 0.0
    } catch (_: Exception) { }
}
