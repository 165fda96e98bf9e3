/*
 * Copies the wallet's settlement account into blank account-name and bank fields at most once,
 * never overwriting typed values; accountPrefilled marks that this is done.
 */
package com.telravo.app.features.groupbuy.merchant

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.telravo.app.api.model.GroupBuyMerchantWalletInfo

private suspend fun prefillSettlementAccount(
        accountPrefilled: MutableState<Boolean>,
        walletInfo: State<GroupBuyMerchantWalletInfo?>,
        accountName: MutableState<String>,
        bankName: MutableState<String>,
    ) {
        if (accountPrefilled.value) return
        // Missing wallet info or account returns without setting the flag, so later calls try
        // again.
        val account = walletInfo.value?.settlementAccount ?: return
        if (accountName.value.isBlank()) {
            accountName.value = account.accountName
        }
        if (bankName.value.isBlank()) {
            // Skips blank parts: "Bank A" with branch "East" gives "Bank A East", and a blank
            // branch gives "Bank A".
            bankName.value = listOf(account.bankName, account.branch)
                .filter { it.isNotBlank() }
                .joinToString(" ")
        }
        accountPrefilled.value = true
    }
