/*
 * Asks for photo library permission, then either sets the caller's picker flag or shows the
 * denied-settings dialog.
 */
package com.telravo.app.features.group.management

import androidx.compose.runtime.MutableState

import com.telravo.app.core.permission.PermissionManager
import com.telravo.app.core.permission.PermissionType

/** Requests photo library access and opens the avatar picker when granted. */
internal suspend fun requestPhotoAvatarAccess(showAvatarPicker: MutableState<Boolean>) {
    if (PermissionManager.request(PermissionType.PHOTO_LIBRARY)) {
        showAvatarPicker.value = true
    } else {
        // On refusal, the picker flag keeps its current value.
        PermissionManager.showDeniedSettingsDialog(PermissionType.PHOTO_LIBRARY)
    }
}
