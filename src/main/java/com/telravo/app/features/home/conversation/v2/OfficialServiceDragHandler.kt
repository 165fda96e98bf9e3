/*
 * Turns horizontal drags on a row into a snapping swipe that reveals a menu menuWidthPx wide. Each
 * drag step moves offsetX with snapTo in a launched coroutine. At drag end the row animates fully
 * open or back to 0, then reports the outcome through onOpenRequest or onCloseRequest. Besides
 * offsetX, the handler keeps no state; isOpen is fixed when it is built.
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
 * 官方服务行的水平拖动手势：左滑呼出菜单，右滑收起。
 *
 * 拖动中 offsetX 限制在 [-menuWidthPx, 0]；取消拖动时回弹到 0。
 */
internal class OfficialServiceDragHandler(
    private val isOpen: Boolean,
    private val onCloseRequest: () -> Unit,
    private val scope: CoroutineScope,
    private val offsetX: Animatable<Float, AnimationVector1D>,
    private val menuWidthPx: Float,
    private val onOpenRequest: () -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectHorizontalDragGestures(
            onDragStart = { if (!isOpen) onCloseRequest() },
            onDragEnd = {
                scope.launch {
                    // 拖过菜单一半宽度则展开，否则收起
                    if (offsetX.value < -menuWidthPx / 2f) {
                        offsetX.animateTo(-menuWidthPx)
                        onOpenRequest()
                    } else {
                        offsetX.animateTo(0f)
                        onCloseRequest()
                    }
                }
            },
            onDragCancel = { scope.launch { offsetX.animateTo(0f) } },
            onHorizontalDrag = { change, dragAmount ->
                change.consume()
                scope.launch {
                    // Clamping stops the row from moving right of its rest position or left of the
                    // menu's full width; with menuWidthPx 200, offset -150 and a drag of -80, the
                    // result is -200.
                    val next = (offsetX.value + dragAmount).coerceIn(-menuWidthPx, 0f)
                    offsetX.snapTo(next)
                }
            },
        )
    }
}
