/*
 * Requests photo library permission, then updates the caller's Compose state. If permission is
 * granted, it sets the flag that shows the image picker. If permission is denied, it opens the
 * settings dialog and clears the emoji-picking flag.
 */
package com.telravo.app.features.chat

import androidx.compose.runtime.MutableState

import com.telravo.app.core.permission.PermissionManager
import com.telravo.app.core.permission.PermissionType

class ChatPhotoPermissionHandler(
    private val isPickingForEmojiState: MutableState<Boolean>,
    private val showImagePickerState: MutableState<Boolean>,
) {
    suspend fun handle() {
        val granted = PermissionManager.request(PermissionType.PHOTO_LIBRARY)
        if (granted) {
            showImagePickerState.value = true
        } else {
            PermissionManager.showDeniedSettingsDialog(PermissionType.PHOTO_LIBRARY)
            isPickingForEmojiState.value = false
        }
    }
}
