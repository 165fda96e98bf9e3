/*
 * Binds one post to the shared detail-opening callback, making a no-argument click handler.
 */
package com.telravo.app.features.profile.mycircleposts

import com.telravo.app.api.model.CirclePostItem

private class OpenPostDetailAction(
    private val openPostDetail: (CirclePostItem) -> Unit,
    private val post: CirclePostItem,
) : () -> Unit {
    override fun invoke() {
        openPostDetail(post)
    }
}
