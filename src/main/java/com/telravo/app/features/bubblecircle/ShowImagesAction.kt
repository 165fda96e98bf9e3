/*
 * Opens the media preview for a comment's images, starting at the tapped position.
 */
package com.telravo.app.features.bubblecircle

import com.telravo.app.api.model.CircleCommentItem
import com.telravo.app.features.chat.preview.MediaPreviewController

internal class ShowImagesAction(private val parent: CircleCommentItem) : (Int) -> Unit {

    override fun invoke(index: Int) {
        // An empty image list makes the call a no-op, and a negative index is raised to 0. For
        // example, -2 opens the first image.
        if (parent.images.isNotEmpty()) {
            MediaPreviewController.showImages(parent.images, index.coerceAtLeast(0))
        }
    }
}
