/*
 * Gates the picker behind a photo-library permission request. Each time it is shown it asks once.
 * On refusal it shows the settings dialog and dismisses. Otherwise it draws the picker and closes
 * it after a confirmed selection.
 */
package com.telravo.app.features.chat.widgets.wxpicker

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import com.telravo.app.core.permission.PermissionManager
import com.telravo.app.core.permission.PermissionType
import com.telravo.app.features.chat.widgets.picker.PhotoItem

private const val DEFAULT_MEDIA_RATIONALE = "需要访问相册权限，用于读取您手机里的图片和视频"
private const val MEDIA_DENIED_MESSAGE = "相册权限未开启，无法选择图片或视频。请前往系统设置开启。"

/**
 * 先请求相册权限，拒绝则提示前往设置并解散；授权后挂入图片选择器。
 */
@Composable
fun WxImagePickerHost(
    visible: Boolean,
    config: WxPickerConfig,
    onDismiss: () -> Unit,
    onConfirm: (List<PhotoItem>) -> Unit,
) {
    // Returning before remember drops the granted state and the effect while hidden, so each new
    // showing asks again.
    if (!visible) return
    var granted by remember { mutableStateOf(false) }
    // The Unit key makes the request run once per showing, not on recomposition.
    LaunchedEffect(Unit) {
        granted = PermissionManager.request(
            type = PermissionType.PHOTO_LIBRARY,
            rationale = config.rationale ?: DEFAULT_MEDIA_RATIONALE,
        )
        if (!granted) {
            PermissionManager.showDeniedSettingsDialog(
                type = PermissionType.PHOTO_LIBRARY,
                deniedMessage = MEDIA_DENIED_MESSAGE,
            )
            onDismiss()
        }
    }
    // Nothing is drawn until the request reports a grant.
    if (!granted) return
    // A confirm passes the items on and then dismisses.
    WxImagePickerScreen(
        config = config,
        onDismiss = onDismiss,
        onConfirm = { items -> onConfirm(items); onDismiss() },
    )
}
