/*
 * Fetches the payment account list into Compose state, keeping a loading flag raised for the
 * call's duration, setting an error flag if it throws, and selecting the first account returned.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.runtime.MutableState
import com.telravo.app.api.WalletApi
import com.telravo.app.api.model.PaymentAccountItem

internal suspend fun loadAccounts(
    isLoadingAccounts: MutableState<Boolean>,
    fetchError: MutableState<Boolean>,
    paymentAccounts: MutableState<List<PaymentAccountItem>>,
    selectedAccount: MutableState<PaymentAccountItem?>
) {
    isLoadingAccounts.value = true
    // Clearing the error first means a new attempt hides any earlier failure.
    fetchError.value = false
    try {
        val accounts = WalletApi.getPaymentAccounts(false)
        paymentAccounts.value = accounts
        // An empty list leaves the selection null.
        selectedAccount.value = paymentAccounts.value.firstOrNull()
    } catch (e: Exception) {
        fetchError.value = true
    } finally {
        isLoadingAccounts.value = false
    }
}
