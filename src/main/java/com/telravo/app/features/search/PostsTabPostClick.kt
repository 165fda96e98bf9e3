/*
 * A click handler that, when invoked, passes its stored post to its stored callback.
 */
package com.telravo.app.features.search

import com.telravo.app.api.model.CirclePostItem

internal class PostsTabPostClick(
    private val onPostClick: (CirclePostItem) -> Unit,
    private val post: CirclePostItem,
) : () -> Unit {
    override fun invoke() {
        onPostClick(post)
    }
}
