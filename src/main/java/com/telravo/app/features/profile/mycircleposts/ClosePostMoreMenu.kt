/*
 * Click callback that dismisses the open more-menu by clearing the tracked post id.
 */
package com.telravo.app.features.profile.mycircleposts

import androidx.compose.runtime.MutableState

private class ClosePostMoreMenu(
    private val moreMenuPostId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        moreMenuPostId.value = null
    }
}
