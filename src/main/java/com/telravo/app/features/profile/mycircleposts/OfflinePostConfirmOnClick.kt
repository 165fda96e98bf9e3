/*
 * Click handler for taking a post offline: it clears the open more-menu post id and stores the
 * post in the confirmation state, without calling the model itself.
 */
package com.telravo.app.features.profile.mycircleposts

import androidx.compose.runtime.MutableState

import com.telravo.app.api.model.CirclePostItem

private class OfflinePostConfirmOnClick(
    private val post: CirclePostItem,
    private val moreMenuPostIdDelegate: MutableState<String?>,
    private val offlinePostConfirmDelegate: MutableState<CirclePostItem?>,
) : () -> Unit {
    @Suppress("ACCIDENTAL_OVERRIDE", "CANNOT_OVERRIDE_INVISIBLE_MEMBER")
    override fun invoke() {
        moreMenuPostIdDelegate.value = null
        offlinePostConfirmDelegate.value = post
    }
}
