/*
 * More-menu action that closes the menu and stores the post as the pending delete confirmation.
 */
package com.telravo.app.features.profile.mycircleposts

import androidx.compose.runtime.MutableState
import com.telravo.app.api.model.CirclePostItem

private class OpenPostDeleteConfirm(
    private val post: CirclePostItem,
    private val moreMenuPostId: MutableState<String?>,
    private val deletePostConfirm: MutableState<CirclePostItem?>,
) : () -> Unit {
    override fun invoke() {
        moreMenuPostId.value = null
        deletePostConfirm.value = post
    }
}
