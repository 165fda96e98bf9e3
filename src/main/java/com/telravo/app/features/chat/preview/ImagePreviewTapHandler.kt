/*
 * Maps gestures on the zoomable preview: a double tap toggles zoom, a long press opens the bottom
 * sheet, and a single tap closes the preview only while it is not zoomed.
 */
package com.telravo.app.features.chat.preview

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class ImagePreviewTapHandler(
    private val scaleState: MutableState<Float>,
    private val offsetXState: MutableState<Float>,
    private val offsetYState: MutableState<Float>,
    private val showBottomSheetState: MutableState<Boolean>,
    private val onClose: () -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onDoubleTap = {
                if (scaleState.value > 1f) {
                    scaleState.value = 1f
                    offsetXState.value = 0f
                    offsetYState.value = 0f
                } else {
                    scaleState.value = 2.5f
                }
            },
            onLongPress = { showBottomSheetState.value = true },
            onTap = { if (scaleState.value <= 1f) onClose() },
        )
    }
}
