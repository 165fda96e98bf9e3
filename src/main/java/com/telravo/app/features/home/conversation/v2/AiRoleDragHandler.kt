/*
 * Drives a sliding menu from horizontal drags by moving a shared Animatable offset. Drag deltas go
 * to dragOffsetBy with the menu width, release goes to settleDragOffset, which is also given the
 * open and close callbacks, and a cancel resets the offset. The caller owns the coroutine scope
 * and offsetX.
 */
package com.telravo.app.features.home.conversation.v2

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * isOpen is a constructor value, so a gesture sees the state from when this handler was created.
 */
internal class AiRoleDragHandler(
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
                if (!isOpen) {
                    onCloseRequest()
                }
            },
            onDragEnd = {
                coroutineScope.launch {
                    // On release, settleDragOffset receives both callbacks along with the current
                    // offset and menu width.
                    settleDragOffset(
                        offsetX = offsetX,
                        menuWidthPx = menuWidthPx,
                        onOpenRequest = onOpenRequest,
                        onCloseRequest = onCloseRequest,
                    )
                }
            },
            onDragCancel = {
                coroutineScope.launch { resetDragOffset(offsetX) }
            },
            onHorizontalDrag = { change, dragAmount ->
                change.consume()
                coroutineScope.launch {
                    // Each drag event starts its own coroutine because these gesture callbacks
                    // cannot suspend.
                    dragOffsetBy(
                        offsetX = offsetX,
                        dragAmount = dragAmount,
                        menuWidthPx = menuWidthPx,
                    )
                }
            },
        )
    }
}
