/*
 * Compares the navigator stack size with the last size seen, refreshing the model when it shrank.
 */
package com.telravo.app.features.group.management

import androidx.compose.runtime.MutableIntState

import cafe.adriel.voyager.navigator.Navigator

/** Refreshes the info when a screen was popped off the navigator stack. */
internal fun syncStackSize(
    navigator: Navigator,
    model: GroupManagementScreenModel,
    lastStackSize: MutableIntState,
) {
    // Only a pop refreshes: a change from 3 to 2 refreshes, but 2 to 3 does not.
    if (navigator.items.size < lastStackSize.intValue) {
        model.refreshInfo()
    }
    lastStackSize.intValue = navigator.items.size
}
