/*
 * Collects the model's finish flow and, on each true value, acknowledges it before switching to
 * the first Home tab at the root screen.
 */
package com.telravo.app.features.group.management

import cafe.adriel.voyager.navigator.Navigator

import com.telravo.app.features.home.HomeScreen

import kotlinx.coroutines.flow.collectLatest

/** Consumes the finish signal and returns to the Home screen. */
internal suspend fun observeFinish(
    model: GroupManagementScreenModel,
    navigator: Navigator,
) {
    // False values are ignored, and collectLatest cancels unfinished handling when a newer value
    // arrives.
    model.finish.collectLatest { finished ->
        if (finished) {
            model.onFinishHandled()
            // Select the first Home tab and return to the root screen.
            HomeScreen.selectedTabState.value = 0
            // Removes every screen above the root, however deep.
            navigator.popUntilRoot()
        }
    }
}
