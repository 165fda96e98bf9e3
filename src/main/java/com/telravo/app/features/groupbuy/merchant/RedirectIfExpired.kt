package com.telravo.app.features.groupbuy.merchant

import androidx.compose.runtime.State
import com.telravo.app.core.navigation.AppNavigator

/**
 * Reads expiry once per call and does nothing while it is false.
 */
private suspend fun redirectIfExpired(expired: State<Boolean>) {
    if (expired.value) {
        AppNavigator.replace(GroupBuyMerchantLoginScreen())
    }
}
