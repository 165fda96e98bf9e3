/*
 * Captures a reply comment so that a no-argument call hands that same comment to callback.
 */
package com.telravo.app.features.bubblecircle

import com.telravo.app.api.model.CircleCommentItem

internal class ReplyCallback(
    private val callback: (CircleCommentItem) -> Unit,
    private val reply: CircleCommentItem
) : () -> Unit {

    override fun invoke() {
        callback(reply)
    }
}
