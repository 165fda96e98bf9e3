/*
 * Opens the video camera and sends the recorded clip, its duration and its snapshot through the
 * chat model, then closes the image picker.
 */
package com.telravo.app.features.chat

import androidx.compose.runtime.MutableState
import com.telravo.app.core.config.AppConfig
import com.telravo.app.features.chat.widgets.picker.PhotoPickerService

internal suspend fun recordVideoAndSend(
        model: ChatScreenModel,
        showImagePicker: MutableState<Boolean>
) {
    // A null result means the recording was cancelled or failed.
    val result = PhotoPickerService.launchVideoCamera()
    if (result != null) {
        if (AppConfig.App.debug) {
            println(
                    "🟢 [ChatScreen] " +
                            "ImagePicker: recorded video path=${result.videoPath}, durationMs=${result.durationMs}"
            )
        }
        model.sendVideoFromLocalPath(result.videoPath, result.durationMs, result.snapshotPath)
    } else {
        if (AppConfig.App.debug) {
            println("🟢 [ChatScreen] ImagePicker: video recording cancelled or failed")
        }
    }
    // Runs after both branches, so the picker closes whether recording succeeded, was cancelled or
    // failed.
    showImagePicker.value = false
}
