/*
 * Shows the image picker by building a WxPickerConfig from the caller's count limit, confirm label
 * and original mode, with duration badges and the original-image toggle switched on. That config
 * goes to WxImagePickerHost together with the visibility flag and the dismiss and confirm
 * callbacks.
 */
package com.telravo.app.features.chat.widgets.picker

import androidx.compose.runtime.Composable
import com.telravo.app.features.chat.widgets.wxpicker.WxImagePickerHost
import com.telravo.app.features.chat.widgets.wxpicker.WxPickerConfig

/**
 * iOS 风格图片选择器门面：直接桥接到 [WxImagePickerHost]。
 * [onCameraClick] / [onVideoCameraClick] 目前未被使用。
 */
@Composable
fun IosStyleImagePickerSheet(
    visible: Boolean,
    onDismiss: () -> Unit,
    onCameraClick: () -> Unit,
    onVideoCameraClick: () -> Unit,
    onConfirm: (List<PhotoItem>) -> Unit,
    confirmText: String = "发送",
    maxSelectCount: Int = 9,
    originalMode: PickerOriginalMode = PickerOriginalMode.OFF
) {
    val wxConfig = WxPickerConfig(
        maxSelectCount = maxSelectCount,
        showDurationBadge = true,
        showOriginalToggle = true,
        confirmText = confirmText,
        originalMode = originalMode
    )
    // Neither camera callback is passed on, so this sheet never invokes them.
    WxImagePickerHost(
        visible = visible,
        config = wxConfig,
        onDismiss = onDismiss,
        onConfirm = onConfirm
    )
}
