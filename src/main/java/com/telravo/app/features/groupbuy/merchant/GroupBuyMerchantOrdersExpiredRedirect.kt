/*
 * Sends an expired merchant session back to login, swapping the current screen rather than
 * stacking another on it.
 */
package com.telravo.app.features.groupbuy.merchant

import androidx.compose.runtime.State

import com.telravo.app.core.navigation.AppNavigator

/** 登录已过期时替换为商家登录页。 */
internal fun groupBuyMerchantOrdersExpiredRedirect(expired: State<Boolean>) {
    // When the flag is false, this does nothing.
    if (expired.value) {
        AppNavigator.replace(GroupBuyMerchantLoginScreen())
    }
}
