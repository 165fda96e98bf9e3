/*
 * Suspending scan flow: it asks for camera permission and shows a toast and stops if the user
 * refuses. If permission is granted, it pushes a scan screen whose callback passes each scanned
 * string to the shared result handler.
 */
package com.telravo.app.features.home.conversation.v2

import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.permission.PermissionManager
import com.telravo.app.core.permission.PermissionType
import com.telravo.app.core.ui.AppToast
import com.telravo.app.features.qrscan.QrScanScreen
import com.telravo.app.features.qrscan.handleQrScanResult

/**
 * "扫一扫"：申请相机权限，授权后跳 [QrScanScreen]，扫描结果交给 [handleQrScanResult] 处理。
 */
internal class OpenQrScanAction {
    /**
     * This is not a () -> Unit like the other actions, because the permission request suspends, so
     * callers must run it in a coroutine.
     */
    suspend fun invoke() {
        val granted = PermissionManager.request(PermissionType.CAMERA, "需要使用相机以便扫描二维码")
        // When this returns early, no screen is pushed.
        if (!granted) {
            AppToast.show("未授权相机权限，无法扫码")
            return
        }
        // onBeforeNavigate and onPlain let the result handler pop the navigator or show the scanned text.
        AppNavigator.push(
            QrScanScreen { content ->
                handleQrScanResult(
                    raw = content,
                    onBeforeNavigate = { AppNavigator.pop() },
                    onPlain = { AppToast.show("扫描结果: $it") },
                )
            }
        )
    }
}
