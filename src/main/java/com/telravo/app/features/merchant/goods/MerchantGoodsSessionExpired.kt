/*
 * When the merchant session has expired, shows a toast and replaces the current screen with
 * MerchantAuthScreen; otherwise it does nothing.
 */
package com.telravo.app.features.merchant.goods

import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.ui.AppToast
import com.telravo.app.features.merchant.MerchantAuthScreen

internal fun handleMerchantSessionExpired(sessionExpired: Boolean) {
    if (!sessionExpired) return
    AppToast.show("商家端登录已过期，请重新验证")
    AppNavigator.replace(MerchantAuthScreen())
}
