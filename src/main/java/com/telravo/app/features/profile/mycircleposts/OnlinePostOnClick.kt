/*
 * Click handler that clears the open more-menu post id, then asks the screen model to put the post
 * online by its id, with no confirmation step.
 */
package com.telravo.app.features.profile.mycircleposts

import androidx.compose.runtime.MutableState

import com.telravo.app.api.model.CirclePostItem

private class OnlinePostOnClick(
    private val model: MyCirclePostsScreenModel,
    private val post: CirclePostItem,
    private val moreMenuPostIdDelegate: MutableState<String?>,
) : () -> Unit {
    @Suppress("ACCIDENTAL_OVERRIDE", "CANNOT_OVERRIDE_INVISIBLE_MEMBER")
    override fun invoke() {
        moreMenuPostIdDelegate.value = null
        model.onlinePost(post.id)
    }
}
