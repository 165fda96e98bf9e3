/*
 * Captures a preview comment so that a no-argument call forwards that comment's id to callback.
 */
package com.telravo.app.features.bubblecircle

import com.telravo.app.api.model.CircleCommentItem

internal class PreviewIdCallback(
    private val callback: (String) -> Unit,
    private val preview: CircleCommentItem
) : () -> Unit {

    override fun invoke() {
        callback(preview.id)
    }
}
