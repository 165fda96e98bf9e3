/*
 * Turns raw pointer events on the pill into press and cancel updates. Two Compose states (pressed,
 * cancelled) are written, and each change is also reported through stateChange. The callbacks are
 * read from State objects when called, so the lambdas current at that moment run. Each gesture
 * calls stateChange(true, false), then pressStart, then stateChange(true, cancel) on each cancel
 * flip, and ends with stateChange(false, false) and pressEnd.
 */
package com.telravo.app.features.airole.feed

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Hold-to-talk gesture for the chat bar pill: pressing starts recording, dragging
 * the pointer above [cancelThresholdPx] marks the recording as cancelled, and
 * releasing (or an interrupted gesture) always resets the state and reports
 * whether it ended cancelled.
 */
internal class HoldToTalkPillHandler(
    private val transcribing: Boolean,
    private val unavailable: Boolean,
    private val cancelThresholdPx: Float,
    private val pressed: MutableState<Boolean>,
    private val cancelled: MutableState<Boolean>,
    private val stateChange: State<(Boolean, Boolean) -> Unit>,
    private val pressStart: State<() -> Unit>,
    private val pressEnd: State<(Boolean) -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // While either flag is set, this handler instance waits for no gestures at all.
        if (transcribing) return
        if (unavailable) return
        awaitEachGesture {
            // Not requiring an unconsumed down lets the press start even if another handler
            // already consumed it.
            val down = awaitFirstDown(requireUnconsumed = false)
            down.consume()
            pressed.value = true
            cancelled.value = false
            stateChange.value(true, false)
            var lastCancelled = false
            try {
                pressStart.value()
                do {
                    val event = awaitPointerEvent()
                    event.changes.forEach { it.consume() }
                    // Follows the pointer that started the gesture, or the first change if that
                    // pointer is absent.
                    val me = event.changes.firstOrNull { it.id == down.id } ?: event.changes.first()
                    // The y value is measured from the pill's top, so dragging above it is
                    // negative; with a threshold of 48, y = -60 cancels and y = -30 does not.
                    val cancel = me.position.y < -cancelThresholdPx
                    // Updates fire only when the cancel state flips, not on every move.
                    if (cancel != lastCancelled) {
                        lastCancelled = cancel
                        cancelled.value = cancel
                        stateChange.value(true, cancel)
                    }
                } while (event.changes.any { it.pressed })
            } finally {
                pressed.value = false
                cancelled.value = false
                stateChange.value(false, false)
                // pressEnd gets the last cancel value seen, because the state fields were already
                // cleared above.
                pressEnd.value(lastCancelled)
            }
        }
    }
}
