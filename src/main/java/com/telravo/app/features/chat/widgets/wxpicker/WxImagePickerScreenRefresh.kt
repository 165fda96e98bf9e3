/*
 * Asks PermissionManager for more photo access, then stores the re-read access level and bumps a
 * reload counter for observers.
 */
package com.telravo.app.features.chat.widgets.wxpicker

import androidx.compose.runtime.MutableState
import com.telravo.app.core.permission.PermissionManager
import com.telravo.app.core.permission.PhotoAccess

internal suspend fun refreshPhotoLibrary(
    photoAccess: MutableState<PhotoAccess>,
    reloadToken: MutableState<Int>,
) {
    PermissionManager.requestMorePhotos()
    photoAccess.value = PermissionManager.photoLibraryAccess()
    // Any change of this counter can serve as a reload key.
    reloadToken.value++
}
