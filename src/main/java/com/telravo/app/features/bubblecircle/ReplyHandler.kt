/*
 * Captures a reply comment so that a no-argument call passes that same comment to handler.
 */
package com.telravo.app.features.bubblecircle

import com.telravo.app.api.model.CircleCommentItem

internal class ReplyHandler(
    private val handler: (CircleCommentItem) -> Unit,
    private val reply: CircleCommentItem
) : () -> Unit {

    override fun invoke() {
        handler(reply)
    }
}
