/*
 * Shows a confirm dialog with the teen-mode block message for the given action and no dismiss
 * text; confirming and dismissing both call onDismiss.
 */
package com.telravo.app.core.teen

import androidx.compose.runtime.Composable

import com.telravo.app.core.ui.IosConfirmDialog

@Composable
fun TeenModeBlockDialog(onDismiss: () -> Unit, action: String = "充值") {
    IosConfirmDialog(
        title = "青少年模式",
        text = TeenModeGuard.blockMessage(action),
        confirmText = "我知道了",
        dismissText = null,
        onConfirm = onDismiss,
        onDismiss = onDismiss
    )
}
