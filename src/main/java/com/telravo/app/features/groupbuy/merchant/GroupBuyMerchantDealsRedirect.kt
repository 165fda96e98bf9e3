/*
 * Replaces the current screen with the merchant login screen when expired is true. Otherwise it
 * does nothing.
 */
package com.telravo.app.features.groupbuy.merchant

import androidx.compose.runtime.State

import com.telravo.app.core.navigation.AppNavigator

private suspend fun redirectIfExpired(expired: State<Boolean>) {
    if (expired.value) {
        AppNavigator.replace(GroupBuyMerchantLoginScreen())
    }
}
