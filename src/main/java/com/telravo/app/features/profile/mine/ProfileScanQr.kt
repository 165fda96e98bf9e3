/*
 * Opens the QR scanner only after the camera permission request, which this function suspends on,
 * returns granted.
 */
package com.telravo.app.features.profile.mine

import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.permission.PermissionManager
import com.telravo.app.core.permission.PermissionType
import com.telravo.app.core.ui.AppToast
import com.telravo.app.features.qrscan.QrScanScreen
import com.telravo.app.features.qrscan.handleQrScanResult

// 请求相机权限后打开扫码页，扫码结果交给 handleQrScanResult 处理。
internal suspend fun scanQrWithCamera() {
    // On refusal it shows a toast and returns before any navigation, so the scanner is not pushed.
    if (!PermissionManager.request(PermissionType.CAMERA, "需要使用相机以便扫描二维码")) {
        AppToast.show("未授权相机权限，无法扫码")
        return
    }
    // One callback pops the scanner and the other toasts the result; handleQrScanResult decides
    // which runs.
    AppNavigator.push(
        QrScanScreen { code ->
            handleQrScanResult(
                code,
                { AppNavigator.pop() },
                { result -> AppToast.show("扫描结果: $result") },
            )
        }
    )
}
