/*
 * Captures a preview comment so that a no-argument call hands that same comment to callback.
 */
package com.telravo.app.features.bubblecircle

import com.telravo.app.api.model.CircleCommentItem

internal class PreviewCallback(
    private val callback: (CircleCommentItem) -> Unit,
    private val preview: CircleCommentItem
) : () -> Unit {

    override fun invoke() {
        callback(preview)
    }
}
