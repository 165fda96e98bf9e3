/*
 * Runs the same two-step permission check: camera first, then photo library. The picker flag
 * becomes true only after both grants, and each denial shows its own settings dialog, with a
 * camera denial ending the flow before photos are requested.
 */
package com.telravo.app.features.chat

import androidx.compose.runtime.MutableState
import com.telravo.app.core.permission.PermissionManager
import com.telravo.app.core.permission.PermissionType

/**
 * +号原生动作：先申请相机权限，再申请相册权限，两个都拿到后打开图片选择器。
 *
 * 调用方需要在 suspend 上下文（如 onClick 包在 scope.launch 里）。
 */
internal suspend fun requestCameraAndPhotoPermission(
    showImagePicker: MutableState<Boolean>,
) {
    if (!PermissionManager.request(PermissionType.CAMERA)) {
        PermissionManager.showDeniedSettingsDialog(PermissionType.CAMERA)
        return
    }
    if (PermissionManager.request(PermissionType.PHOTO_LIBRARY)) {
        showImagePicker.value = true
    } else {
        PermissionManager.showDeniedSettingsDialog(PermissionType.PHOTO_LIBRARY)
    }
}
