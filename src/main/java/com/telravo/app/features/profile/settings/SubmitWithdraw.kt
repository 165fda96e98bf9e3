/*
 * Sends a withdrawal for the chosen account and pay password, holding a submitting flag while the
 * call runs; a non-null response opens the success dialog.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.runtime.MutableState
import com.telravo.app.api.WalletApi
import com.telravo.app.api.model.PaymentAccountItem

internal suspend fun submitWithdraw(
    amountFen: Long,
    acc: PaymentAccountItem,
    payPwd: String,
    isSubmitting: MutableState<Boolean>,
    successNetFen: MutableState<Long?>,
    showSuccessDialog: MutableState<Boolean>
) {
    isSubmitting.value = true
    try {
        val resp = WalletApi.withdraw(
            amountFen,
            toWithdrawAccountType(acc.type),
            acc.accountNo,
            acc.realName,
            "",
            payPwd,
            true
        )
        if (resp != null) {
            // A net amount of zero or below becomes null, so 0 gives null and 150 stays 150.
            successNetFen.value = resp.netAmount.takeIf { it > 0 }
            showSuccessDialog.value = true
        }
    } catch (e: Exception) {
        // Failures are ignored here; the dialog stays closed.
    } finally {
        // Runs after failures too, so the flag never stays raised.
        isSubmitting.value = false
    }
}
