/*
 * Shows a confirm dialog saying real-name verification is required. Confirming calls onDismiss
 * first and then pushes the verification screen.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.runtime.Composable
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.ui.IosConfirmDialog

/**
 * 真实余额交易未实名提示弹窗：提示需先完成实名认证，
 * "去认证" 关闭弹窗并跳转 [RealNameAuthScreen]。
 *
 * @param message 可选自定义文案；不传时使用默认的"真实余额"通用文案。
 */
@Composable
fun RealnameRequiredDialog(
    visible: Boolean,
    onDismiss: () -> Unit,
    message: String = "该交易涉及真实余额（非平台币部分），根据相关规定，需先完成实名认证。\n\n平台币支付不受此限制，系统已自动优先使用平台币。"
) {
    // Returning early keeps the dialog out of composition entirely while it is hidden.
    if (!visible) return
    IosConfirmDialog(
        title = "需要实名认证",
        message = message,
        confirmText = "去认证",
        onConfirm = {
            onDismiss()
            AppNavigator.push(RealNameAuthScreen())
        },
        onDismiss = onDismiss
    )
}
