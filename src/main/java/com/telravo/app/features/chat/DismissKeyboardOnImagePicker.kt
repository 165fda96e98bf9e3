/*
 * Dismisses the keyboard whenever the image picker flag is true; when it is false, nothing
 * happens.
 */
package com.telravo.app.features.chat

import androidx.compose.runtime.MutableState

import com.telravo.app.core.ui.KeyboardDismisser

internal fun dismissKeyboardOnImagePicker(
    keyboardDismisser: KeyboardDismisser,
    showImagePicker: MutableState<Boolean>,
) {
    if (showImagePicker.value) {
        keyboardDismisser.dismiss()
    }
}
