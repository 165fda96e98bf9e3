/*
 * Captures a reply comment so that a no-argument call forwards its id to callback.
 */
package com.telravo.app.features.bubblecircle

import com.telravo.app.api.model.CircleCommentItem

internal class ReplyIdCallback(
    private val callback: (String) -> Unit,
    private val reply: CircleCommentItem
) : () -> Unit {

    override fun invoke() {
        callback(reply.id)
    }
}
