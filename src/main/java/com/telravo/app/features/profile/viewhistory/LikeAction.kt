/*
 * Binds one post to the screen model, so a no-argument callback hands that post to toggleLike.
 */
package com.telravo.app.features.profile.viewhistory

import com.telravo.app.api.model.CirclePostItem

internal class LikeAction(
    private val model: ViewHistoryScreenModel,
    private val post: CirclePostItem,
) : () -> Unit {
    override fun invoke() {
        model.toggleLike(post)
    }
}
