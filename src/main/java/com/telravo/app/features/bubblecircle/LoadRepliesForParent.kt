/*
 * Binds one parent comment so that calling this with no arguments passes that parent's id to
 * onLoadReplies.
 */
package com.telravo.app.features.bubblecircle

import com.telravo.app.api.model.CircleCommentItem

internal class LoadRepliesForParent(
    private val onLoadReplies: (String) -> Unit,
    private val parent: CircleCommentItem
) : () -> Unit {

    override fun invoke() {
        onLoadReplies(parent.id)
    }
}
