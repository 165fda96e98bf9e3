/*
 * A callback that asks the user-posts model to toggle the like on the captured post.
 */
package com.telravo.app.features.profile

import com.telravo.app.api.model.CirclePostItem
import com.telravo.app.features.profile.userposts.UserPostsScreenModel

internal class ToggleLikeAction(
    private val postsModel: UserPostsScreenModel,
    private val post: CirclePostItem,
) : () -> Unit {
    override fun invoke() {
        postsModel.toggleLike(post)
    }
}
