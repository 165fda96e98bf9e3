/*
 * Click handler that hands the whole captured post, not only its id, to the screen model's like
 * toggle.
 */
package com.telravo.app.features.profile.mycircleposts

import com.telravo.app.api.model.CirclePostItem

private class ToggleLikeOnClick(
    private val model: MyCirclePostsScreenModel,
    private val post: CirclePostItem,
) : () -> Unit {
    @Suppress("ACCIDENTAL_OVERRIDE", "CANNOT_OVERRIDE_INVISIBLE_MEMBER")
    override fun invoke() {
        model.toggleLike(post)
    }
}
