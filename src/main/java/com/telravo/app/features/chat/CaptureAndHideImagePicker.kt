/*
 * Runs the given capture action, then closes the image picker once it returns.
 */
package com.telravo.app.features.chat

import androidx.compose.runtime.MutableState

internal suspend fun captureAndHideImagePicker(
    capturePhoto: suspend () -> Unit,
    showImagePicker: MutableState<Boolean>
) {
    capturePhoto()
    showImagePicker.value = false
}
