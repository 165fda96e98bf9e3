/*
 * Reads the expired flag once and, if it is true, calls AppNavigator.replace with a new merchant
 * login screen.
 */
package com.telravo.app.features.groupbuy.merchant

import androidx.compose.runtime.State
import com.telravo.app.core.navigation.AppNavigator

private suspend fun redirectIfExpired(expired: State<Boolean>) {
        if (expired.value) {
            AppNavigator.replace(GroupBuyMerchantLoginScreen())
        }
    }
