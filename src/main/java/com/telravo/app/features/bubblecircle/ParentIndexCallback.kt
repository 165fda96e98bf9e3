/*
 * Captures a parent comment and, on each call, passes it together with the supplied index to
 * callback.
 */
package com.telravo.app.features.bubblecircle

import com.telravo.app.api.model.CircleCommentItem

internal class ParentIndexCallback(
    private val callback: (CircleCommentItem, Int) -> Unit,
    private val parent: CircleCommentItem
) : (Int) -> Unit {

    override fun invoke(index: Int) {
        callback(parent, index)
    }
}
