/*
 * Replaces the current screen with the provider login screen whenever the expired state reads true
 * at call time.
 */
package com.telravo.app.features.groupbuy.provider

import androidx.compose.runtime.State

import com.telravo.app.core.navigation.AppNavigator

internal fun navigateIfExpired(expired: State<Boolean>) {
    if (expired.value) {
        AppNavigator.replace(GroupBuyProviderLoginScreen())
    }
}
