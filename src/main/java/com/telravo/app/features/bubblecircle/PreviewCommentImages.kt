/*
 * Opens MediaPreviewController on a comment's images, starting at the index given.
 */
package com.telravo.app.features.bubblecircle

import com.telravo.app.api.model.CircleCommentItem
import com.telravo.app.features.chat.preview.MediaPreviewController

internal class PreviewCommentImages(
    private val preview: CircleCommentItem
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        if (preview.images.isNotEmpty()) {
            // A negative index is clamped to 0, so -1 opens the first image.
            MediaPreviewController.showImages(preview.images, index.coerceAtLeast(0))
        }
    }
}
