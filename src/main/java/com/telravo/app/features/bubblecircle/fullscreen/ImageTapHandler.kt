/*
 * Handles taps on an image: a double tap passes its offset to the like callback, and a single tap
 * opens the preview of images at index.
 */
package com.telravo.app.features.bubblecircle.fullscreen

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.telravo.app.features.chat.preview.MediaPreviewController

internal class ImageTapHandler(
    private val onDoubleTapLike: (Offset) -> Unit,
    private val images: List<String>,
    private val index: Int
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Because onDoubleTap is set, detectTapGestures holds back onTap until a second tap is
        // ruled out.
        detectTapGestures(
            onDoubleTap = onDoubleTapLike,
            onTap = { MediaPreviewController.showImages(images, index) }
        )
    }
}
