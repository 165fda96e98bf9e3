/*
 * Captures a parent comment so that a no-argument call passes that same comment to handler.
 */
package com.telravo.app.features.bubblecircle

import com.telravo.app.api.model.CircleCommentItem

internal class ParentItemHandler(
    private val handler: (CircleCommentItem) -> Unit,
    private val parent: CircleCommentItem
) : () -> Unit {

    override fun invoke() {
        handler(parent)
    }
}
