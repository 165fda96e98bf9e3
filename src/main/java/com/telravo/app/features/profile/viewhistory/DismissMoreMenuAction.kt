/*
 * Closes the more menu by setting the shared flag to false; repeated calls leave it false.
 */
package com.telravo.app.features.profile.viewhistory

import androidx.compose.runtime.MutableState

internal class DismissMoreMenuAction(
    private val showMoreMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showMoreMenu.value = false
    }
}
