/*
 * Watches every gesture in the Initial pass, before child elements receive it, and never consumes
 * events. A drag beyond touch slop hides the input method once, and the gesture then leaves the
 * selection untouched. A release without that movement hides the input method at lift-up instead.
 * A short tap that lifts while the same selection is still active as at touch-down dismisses that
 * selection.
 */
package com.telravo.app.features.chat

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import com.telravo.app.core.ui.KeyboardDismisser
import com.telravo.app.features.chat.widgets.message_type.ChatSelectionOverlay

import kotlin.time.DurationUnit
import kotlin.time.TimeSource
import kotlin.time.toDuration

class ChatSelectionPointerHandler(
    private val keyboardDismisser: KeyboardDismisser,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // Passing requireUnconsumed = false lets this handler see touches that other handlers
            // have already claimed.
            val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            // This snapshot is compared after lift-up, so a tap that changed the active selection
            // does not close the new one.
            val held = ChatSelectionOverlay.active
            val downMark = TimeSource.Monotonic.markNow()
            val touchSlop = viewConfiguration.touchSlop
            var dismissedKeyboard = false

            while (true) {
                val event = awaitPointerEvent(pass = PointerEventPass.Initial)
                // If the original pointer is missing from an event, the gesture is abandoned
                // without hiding the keyboard or dismissing anything.
                val change = event.changes.firstOrNull { it.id == down.id } ?: return@awaitEachGesture
                if (!change.pressed) {
                    break
                }
                if (!dismissedKeyboard) {
                    val distance = (change.position - down.position).getDistance()
                    if (distance > touchSlop) {
                        keyboardDismisser.hideImeKeepingFocus()
                        dismissedKeyboard = true
                    }
                }
            }

            if (dismissedKeyboard) {
                return@awaitEachGesture
            }

            keyboardDismisser.hideImeKeepingFocus()

            // A quick tap on the selection that was active at touch-down closes it.
            if (held != null && ChatSelectionOverlay.active == held) {
                val pressDuration = downMark.elapsedNow()
                // For example, with a 400 ms timeout, a 150 ms tap dismisses the selection, while
                // an 800 ms hold leaves it open.
                if (pressDuration < viewConfiguration.longPressTimeoutMillis.toDuration(DurationUnit.MILLISECONDS)) {
                    ChatSelectionOverlay.dismissActive()
                }
            }
        }
    }
}
