/*
 * Replaces the current screen with GroupBuyMerchantLoginScreen when the observed expired flag
 * reads true at the moment run is called.
 */
package com.telravo.app.features.groupbuy.merchant

import androidx.compose.runtime.State
import com.telravo.app.core.navigation.AppNavigator

/** 会话过期时跳转到 GroupBuyMerchantLoginScreen。 */
internal class ExpiredNavigationEffect(private val expiredDelegate: State<Boolean>) {
    suspend fun run() {
        if (expiredDelegate.value) {
            AppNavigator.replace(GroupBuyMerchantLoginScreen())
        }
    }
}
