/*
 * Consumes tab requests from the home screen: a pending tab is selected only if it is visible, and
 * is then cleared.
 */
package com.telravo.app.features.bubblecircle

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow

import com.telravo.app.features.home.HomeScreen

/** 监听首页传来的目标 tab。 */
internal suspend fun observeCircleTabs(
    visibleTabs: List<Int>,
    selectedTab: MutableState<Int>,
) {
    snapshotFlow { HomeScreen.pendingCircleTab.value }.collect { tab ->
        if (tab != null) {
            if (tab in visibleTabs) selectedTab.value = tab
            // Clearing the request marks it consumed, so a tab that is not visible is dropped, not
            // retried.
            HomeScreen.pendingCircleTab.value = null
        }
    }
}
