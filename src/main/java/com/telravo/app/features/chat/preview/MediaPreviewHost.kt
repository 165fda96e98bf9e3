package com.telravo.app.features.chat.preview

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChanged
import kotlin.math.abs

/**
 * 单指按下后竖向下滑达到阈值，在该手指抬起或出现第二根手指时触发关闭。
 */
internal fun Modifier.dismissGesture(
    canDismiss: () -> Boolean,
    thresholdPx: Float,
    onClose: () -> Unit,
): Modifier = pointerInput(canDismiss, thresholdPx, onClose) {
    awaitPointerEventScope {
        // requireUnconsumed = false lets the gesture start even when a child already consumed the
        // down event.
        var gestureDown = awaitFirstDown(requireUnconsumed = false)
        var downX = gestureDown.position.x
        var downY = gestureDown.position.y
        var dismissRequested = false

        while (true) {
            val event = awaitPointerEvent()
            val pressedCount = event.changes.count { it.pressed }

            // 出现第二根手指时，与第一根手指抬起一样结束本次手势。
            val current = if (pressedCount <= 1) {
                event.changes.firstOrNull { it.id == gestureDown.id }
            } else {
                null
            }

            if (current == null || !current.pressed) {
                // Close fires only on release, not when the threshold is crossed, so sliding back
                // up afterwards still closes.
                if (dismissRequested) {
                    onClose()
                }

                gestureDown = awaitFirstDown(requireUnconsumed = false)
                downX = gestureDown.position.x
                downY = gestureDown.position.y
                dismissRequested = false
                continue
            }

            if (!current.positionChanged()) continue

            val dx = abs(current.position.x - downX)
            // dy keeps its sign so only downward drags count; with threshold 100, a drag 120 down
            // and 40 sideways sets the request.
            val dy = current.position.y - downY
            if (
                abs(dy) > dx &&
                canDismiss() &&
                dy >= thresholdPx
            ) {
                dismissRequested = true
            }
        }
    }
}
