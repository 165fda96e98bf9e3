/*
 * Asks for camera permission, opens the camera, and sends the captured photo through the chat
 * model. If permission is denied, it shows the settings dialog and stops.
 */
package com.telravo.app.features.chat

import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.permission.PermissionManager
import com.telravo.app.core.permission.PermissionType
import com.telravo.app.features.chat.widgets.picker.PhotoPickerService

internal suspend fun capturePhotoAndSend(model: ChatScreenModel) {
    val granted = PermissionManager.request(PermissionType.CAMERA)
    if (!granted) {
        PermissionManager.showDeniedSettingsDialog(PermissionType.CAMERA)
        return
    }
    // A null path means the capture was cancelled or failed, and only a non-null path is sent.
    val path = PhotoPickerService.launchCamera()
    if (path != null) {
        if (AppConfig.App.debug) println("🟢 [ChatScreen] " + "相机直拍: path=$path")
        model.sendImageFromLocalPath(path)
    } else {
        if (AppConfig.App.debug) println("🟢 [ChatScreen] 相机直拍: 用户取消或拍摄失败")
    }
}
