/*
 * Binds one circle post to its click callback and passes that post when invoked.
 */
package com.telravo.app.features.search

import com.telravo.app.api.model.CirclePostItem

private class AllTabPostClickAction(
    private val onPostClick: (CirclePostItem) -> Unit,
    private val post: CirclePostItem,
) : () -> Unit {
    override fun invoke() {
        onPostClick(post)
    }
}
