/*
 * Runs the camera launch on a background dispatcher and, if it yields a non-empty path, passes
 * onConfirm one image PhotoItem whose id is that path.
 */
package com.telravo.app.features.chat.widgets.wxpicker

import com.telravo.app.features.chat.widgets.picker.MediaType
import com.telravo.app.features.chat.widgets.picker.PhotoItem
import com.telravo.app.features.chat.widgets.picker.PhotoPickerService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun captureCameraImage(
    onConfirm: (List<PhotoItem>) -> Unit,
    isOriginal: Boolean,
) {
    val path = withContext(Dispatchers.Default) {
        // An exception becomes null, so a failed launch ends without calling onConfirm.
        runCatching { PhotoPickerService.launchCamera() }.getOrNull()
    }
    if (!path.isNullOrEmpty()) {
        onConfirm(listOf(PhotoItem(id = path, mediaType = MediaType.IMAGE, isOriginal = isOriginal)))
    }
}
