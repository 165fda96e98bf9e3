/*
 * Moves the selection from tab 4 back to tab 0 when commerce is not in the top bar.
 */
package com.telravo.app.features.bubblecircle

import androidx.compose.runtime.MutableState

/** 商城不在顶栏时，若当前 tab 为 4 则重置到 tab 0。 */
internal fun resetCommerceTab(
    commerceInTopBar: Boolean,
    selectedTab: MutableState<Int>,
) {
    if (!commerceInTopBar && selectedTab.value == 4) {
        selectedTab.value = 0
    }
}
