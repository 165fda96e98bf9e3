/*
 * Requests camera permission, then photo-library permission, and sets showImagePicker to true only
 * when both are granted. The first denial opens that permission's settings dialog and returns, so
 * a refused camera never leads to a photo request.
 */
package com.telravo.app.features.chat

import androidx.compose.runtime.MutableState
import com.telravo.app.core.permission.PermissionManager
import com.telravo.app.core.permission.PermissionType

/**
 * 打开图片选择器：先申请相机权限，再申请相册权限，两个都拿到后打开图片选择器。
 *
 * 调用方需要在 suspend 上下文（如 onClick 包在 scope.launch 里）。
 */
internal suspend fun openImagePickerPermission(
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
