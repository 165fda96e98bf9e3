/*
 * Captures a parent comment so that a no-argument call forwards that comment's id to callback.
 */
package com.telravo.app.features.bubblecircle

import com.telravo.app.api.model.CircleCommentItem

internal class ParentIdCallback(
    private val callback: (String) -> Unit,
    private val parent: CircleCommentItem
) : () -> Unit {

    override fun invoke() {
        callback(parent.id)
    }
}
