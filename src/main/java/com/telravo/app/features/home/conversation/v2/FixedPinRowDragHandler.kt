/*
 * Lets a pinned row be dragged left to reveal a menu menuWidthPx wide by moving offsetX directly.
 * During a drag, offsetX snaps to each clamped position. On release it animates fully open or
 * fully closed and only then calls the matching callback. A cancelled drag animates back to 0
 * without calling either callback, and all offset work runs in coroutineScope.
 */
package com.telravo.app.features.home.conversation.v2

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class FixedPinRowDragHandler(
    private val isOpen: Boolean,
    private val onCloseRequest: () -> Unit,
    private val coroutineScope: CoroutineScope,
    private val offsetX: Animatable<Float, AnimationVector1D>,
    private val menuWidthPx: Float,
    private val onOpenRequest: () -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectHorizontalDragGestures(
            onDragStart = {
                if (!isOpen) onCloseRequest()
            },
            onDragEnd = {
                coroutineScope.launch {
                    // Snap open when dragged past half the menu width, otherwise close
                    if (offsetX.value < -menuWidthPx / 2) {
                        // With menuWidthPx 200, a release at -120 is below -100 and opens the row,
                        // while a release at exactly -100 closes it.
                        offsetX.animateTo(-menuWidthPx)
                        // This runs only after animateTo returns, so a cancelled animation skips
                        // the callback.
                        onOpenRequest()
                    } else {
                        offsetX.animateTo(0f)
                        onCloseRequest()
                    }
                }
            },
            onDragCancel = {
                coroutineScope.launch { offsetX.animateTo(0f) }
            },
            onHorizontalDrag = { change, dragAmount ->
                change.consume()
                coroutineScope.launch {
                    // Clamping keeps the row between closed (0) and fully open; with menuWidthPx
                    // 200, -150 plus a drag of -80 gives -230, which becomes -200.
                    val newOffset = (offsetX.value + dragAmount).coerceIn(-menuWidthPx, 0f)
                    offsetX.snapTo(newOffset)
                }
            },
        )
    }
}
