/*
 * Turns horizontal drags on a conversation row into changes to the shared offsetX Animatable,
 * passing menuWidthPx to the helpers that move, settle or reset it. Every drag callback launches
 * its work on coroutineScope rather than suspending inside the gesture loop. The isOpen value is
 * fixed when the handler is built, so a new handler is needed to see a changed state.
 */
package com.telravo.app.features.home.conversation.v2

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ConversationRowDragHandler(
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
                    settleDragOffset(offsetX, menuWidthPx, onOpenRequest, onCloseRequest)
                }
            },
            onDragCancel = {
                coroutineScope.launch { resetDragOffset(offsetX) }
            },
            onHorizontalDrag = { change, dragAmount ->
                change.consume()
                coroutineScope.launch {
                    // Each drag delta launches its own coroutine on coroutineScope, passing the
                    // raw delta and menuWidthPx to dragOffsetBy unchanged.
                    dragOffsetBy(offsetX, dragAmount, menuWidthPx)
                }
            },
        )
    }
}
