/*
 * Opens the more-menu for a post, or closes it if that post's menu is already open, using the
 * shared post-id state.
 */
package com.telravo.app.features.profile

import androidx.compose.runtime.MutableState

import com.telravo.app.api.model.CirclePostItem

private class ToggleMoreMenuAction(
    private val post: CirclePostItem,
    private val moreMenuPostIdState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        moreMenuPostIdState.value =
            if (moreMenuPostIdState.value == post.id) null else post.id
    }
}
