/*
 * Records a video through the picker service off the main thread, then reports it to onConfirm as
 * one VIDEO PhotoItem whose id is the video path, carrying the returned duration and the caller's
 * isOriginal flag.
 */
package com.telravo.app.features.chat.widgets.wxpicker

import com.telravo.app.features.chat.widgets.picker.MediaType
import com.telravo.app.features.chat.widgets.picker.PhotoItem
import com.telravo.app.features.chat.widgets.picker.PhotoPickerService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun captureCameraVideo(
    onConfirm: (List<PhotoItem>) -> Unit,
    isOriginal: Boolean,
) {
    val result = withContext(Dispatchers.Default) {
        runCatching { PhotoPickerService.launchVideoCamera() }.getOrNull()
    }
    // A null result, which includes a thrown exception, or an empty path produces no callback at
    // all.
    if (result != null && result.videoPath.isNotEmpty()) {
        onConfirm(
            listOf(
                PhotoItem(
                    id = result.videoPath,
                    mediaType = MediaType.VIDEO,
                    durationMs = result.durationMs,
                    isOriginal = isOriginal,
                ),
            ),
        )
    }
}
