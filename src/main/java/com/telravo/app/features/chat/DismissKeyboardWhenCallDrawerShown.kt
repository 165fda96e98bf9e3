/*
 * Dismisses the keyboard only when the call drawer flag is true. The flag is read here, never
 * written.
 */
package com.telravo.app.features.chat

import androidx.compose.runtime.MutableState

import com.telravo.app.core.ui.KeyboardDismisser

internal fun dismissKeyboardWhenCallDrawerShown(
    keyboardDismisser: KeyboardDismisser,
    showCallDrawer: MutableState<Boolean>
) {
    if (showCallDrawer.value) {
        keyboardDismisser.dismiss()
    }
}
