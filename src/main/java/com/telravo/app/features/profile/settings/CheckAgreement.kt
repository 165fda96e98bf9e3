/*
 * Sets the agreement dialog state to true when the stored read flag is false; it never sets that
 * state back to false.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.runtime.MutableState
import com.telravo.app.core.storage.SettingsManager

internal suspend fun checkAgreement(showAgreement: MutableState<Boolean>) {
    val read = SettingsManager.get("wallet_recharge_agreement_read", false)
    if (!read) {
        showAgreement.value = true
    }
}
