/*
 * Repeats the account fetch in the same steps as loadAccounts: loading flag on, error cleared,
 * list replaced, first account selected, error flag set on any exception.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.runtime.MutableState
import com.telravo.app.api.WalletApi
import com.telravo.app.api.model.PaymentAccountItem

internal suspend fun retryLoadAccounts(
    isLoadingAccounts: MutableState<Boolean>,
    fetchError: MutableState<Boolean>,
    paymentAccounts: MutableState<List<PaymentAccountItem>>,
    selectedAccount: MutableState<PaymentAccountItem?>
) {
    isLoadingAccounts.value = true
    fetchError.value = false
    try {
        val accounts = WalletApi.getPaymentAccounts(false)
        paymentAccounts.value = accounts
        // An empty list makes the selection null.
        selectedAccount.value = paymentAccounts.value.firstOrNull()
    } catch (e: Exception) {
        fetchError.value = true
    } finally {
        isLoadingAccounts.value = false
    }
}
