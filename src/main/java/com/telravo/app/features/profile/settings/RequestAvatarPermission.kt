/*
 * Requests photo library access, then either opens the avatar picker or shows a settings dialog if
 * access is refused.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.runtime.MutableState
import com.telravo.app.core.permission.PermissionManager
import com.telravo.app.core.permission.PermissionType

internal suspend fun requestAvatarPermission(showAvatarPicker: MutableState<Boolean>) {
    // Suspends until the permission result is known.
    val granted = PermissionManager.request(PermissionType.PHOTO_LIBRARY)
    if (granted) {
        // Setting the caller's flag opens the picker; nothing here resets it.
        showAvatarPicker.value = true
    } else {
        // On denial, shows the settings dialog and leaves the picker closed.
        PermissionManager.showDeniedSettingsDialog(PermissionType.PHOTO_LIBRARY)
    }
}
