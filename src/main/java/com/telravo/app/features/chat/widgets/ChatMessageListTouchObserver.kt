/*
 * Suspends until a pointer goes down, then sets a shared flag recording that the user took over.
 */
package com.telravo.app.features.chat.widgets

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/**
 * 在 Initial 阶段等待首次按下（不要求未被消费），随后标记用户已接管列表滚动。
 */
internal suspend fun AwaitPointerEventScope.awaitUserTookControl(userTookControl: MutableState<Boolean>) {
    // Using the Initial pass with requireUnconsumed false means the press is seen before child
    // elements handle it, even if something already consumed it.
    awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    userTookControl.value = true
}
