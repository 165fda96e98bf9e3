/*
 * Captures a parent comment so that a no-argument call passes that same comment to onClick.
 */
package com.telravo.app.features.bubblecircle

import com.telravo.app.api.model.CircleCommentItem

internal class ParentItemClick(
    private val onClick: (CircleCommentItem) -> Unit,
    private val parent: CircleCommentItem
) : () -> Unit {

    override fun invoke() {
        onClick(parent)
    }
}
