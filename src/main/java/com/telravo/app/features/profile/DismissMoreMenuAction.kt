/*
 * Closes the more-menu by setting the shared post-id state to null.
 */
package com.telravo.app.features.profile

import androidx.compose.runtime.MutableState

private class DismissMoreMenuAction(
    private val moreMenuPostIdState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        moreMenuPostIdState.value = null
    }
}
