/*
 * Swallows pointer input with an endless await loop tied to the modifier's lifetime.
 */
package com.telravo.app.features.home

import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler

// 在初始阶段消耗所有指针事件，使下层内容收不到触摸。
private val HomeScreenPointerReselectHandler: PointerInputEventHandler = PointerInputEventHandler {
    awaitPointerEventScope {
        // There is no break, so the loop ends only when the pointer input coroutine is cancelled.
        while (true) {
            val event = awaitPointerEvent(PointerEventPass.Initial)
            event.changes.forEach { it.consume() }
        }
    }
}
