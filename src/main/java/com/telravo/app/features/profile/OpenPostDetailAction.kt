package com.telravo.app.features.profile

import cafe.adriel.voyager.navigator.Navigator

import com.telravo.app.api.model.CirclePostItem

/**
 * Opens this post's detail page, passing only its id.
 */
private class OpenPostDetailAction(
    private val post: CirclePostItem,
    private val navigator: Navigator,
) : () -> Unit {
    override fun invoke() {
        navigator.openProfilePostDetail(post.id)
    }
}
