/*
 * Replaces the current screen with merchant login once the expired flag becomes true.
 */
package com.telravo.app.features.groupbuy.merchant

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State

import com.telravo.app.core.navigation.AppNavigator

/**
 * 登录过期后跳转到商户登录页。
 */
@Composable
internal fun ReplaceWhenExpired(expired: State<Boolean>) {
    // The effect is keyed on the value, so it reruns on each change. A false value does nothing.
    LaunchedEffect(expired.value) {
        if (expired.value) AppNavigator.replace(GroupBuyMerchantLoginScreen())
    }
}
