/*
 * Opens a post's detail by pushing the circle screen with the post id, through the
 * openProfilePostDetail extension that other callers can use too.
 */
package com.telravo.app.features.profile

import cafe.adriel.voyager.navigator.Navigator

import com.telravo.app.api.model.CirclePostItem
import com.telravo.app.features.bubblecircle.BubbleCircleScreen

private class OpenPostDetailAction(
    private val post: CirclePostItem,
    private val navigator: Navigator,
) : () -> Unit {
    override fun invoke() {
        navigator.openProfilePostDetail(post.id)
    }
}

/** 打开动态详情（圈子页定位到该动态）。 */
internal fun Navigator.openProfilePostDetail(postId: String) {
    push(BubbleCircleScreen(postId))
}
