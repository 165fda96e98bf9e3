/*
 * When the state reads true, the current screen is replaced with a new
 * GroupBuyProviderApplyScreen; when it reads false, nothing happens.
 */
package com.telravo.app.features.groupbuy.provider

import androidx.compose.runtime.State

import com.telravo.app.core.navigation.AppNavigator

internal fun navigateToApplyIfDone(done: State<Boolean>) {
    if (!done.value) return
    AppNavigator.replace(GroupBuyProviderApplyScreen())
}
