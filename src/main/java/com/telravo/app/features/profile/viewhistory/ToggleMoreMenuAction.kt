/*
 * Flips the shared more-menu flag, so one callback opens a closed menu and closes an open one.
 */
package com.telravo.app.features.profile.viewhistory

import androidx.compose.runtime.MutableState

internal class ToggleMoreMenuAction(
    private val showMoreMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showMoreMenu.value = !showMoreMenu.value
    }
}
