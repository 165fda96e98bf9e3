/*
 * Dismisses the keyboard only when the reward flag is true. The flag is read here, never changed.
 */
package com.telravo.app.features.chat

import androidx.compose.runtime.MutableState

import com.telravo.app.core.ui.KeyboardDismisser

internal fun dismissKeyboardWhenRewardShown(
    keyboardDismisser: KeyboardDismisser,
    showReward: MutableState<Boolean>
) {
    if (showReward.value) {
        keyboardDismisser.dismiss()
    }
}
