/*
 * Replaces the current screen with merchant login if expired is true when called.
 */
package com.telravo.app.features.groupbuy.merchant

import androidx.compose.runtime.State

import com.telravo.app.core.navigation.AppNavigator

internal suspend fun redirectWhenExpired(expired: State<Boolean>) {
    if (expired.value) {
        AppNavigator.replace(GroupBuyMerchantLoginScreen())
    }
}
