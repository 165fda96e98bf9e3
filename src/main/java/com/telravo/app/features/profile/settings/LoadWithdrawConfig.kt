/*
 * Fetches the withdraw configuration into the given state; any exception reaches the caller.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.runtime.MutableState
import com.telravo.app.api.AppConfigApi
import com.telravo.app.api.model.WithdrawConfig

internal suspend fun loadWithdrawConfig(withdrawConfig: MutableState<WithdrawConfig?>) {
    withdrawConfig.value = AppConfigApi.getWithdrawConfig(false)
}
