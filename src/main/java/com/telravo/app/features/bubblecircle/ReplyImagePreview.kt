/*
 * Shows a reply's attached images through MediaPreviewController.
 */
package com.telravo.app.features.bubblecircle

import com.telravo.app.api.model.CircleCommentItem
import com.telravo.app.features.chat.preview.MediaPreviewController

internal class ReplyImagePreview(private val reply: CircleCommentItem) : (Int) -> Unit {

    override fun invoke(index: Int) {
        // If there are no images nothing opens, which avoids handing the previewer an empty list.
        if (reply.images.isNotEmpty()) {
            MediaPreviewController.showImages(reply.images, index.coerceAtLeast(0))
        }
    }
}
