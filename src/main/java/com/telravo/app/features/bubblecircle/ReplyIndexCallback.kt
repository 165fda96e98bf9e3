/*
 * Captures a reply comment and, on each call, passes it together with the supplied index to
 * callback.
 */
package com.telravo.app.features.bubblecircle

import com.telravo.app.api.model.CircleCommentItem

internal class ReplyIndexCallback(
    private val callback: (CircleCommentItem, Int) -> Unit,
    private val reply: CircleCommentItem
) : (Int) -> Unit {

    override fun invoke(index: Int) {
        callback(reply, index)
    }
}
