/*
 * Shows an update prompt for an AppVersion and sends the confirm action to the download address
 * through the Compose URI handler. The forceUpdate flag governs every exit path. It disables back
 * press and outside taps, removes the dismiss button, and skips onDismiss after confirm. As a
 * result, onDismiss is never called while force is true.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import com.telravo.app.api.model.AppVersion

/**
 * 版本更新弹窗：展示新版本号与更新说明，「立即更新」打开下载地址。
 * 强制更新时不能关闭；[autoCheck] 为启动时自动检查，关闭按钮显示「稍后再说」。
 */
@Composable
fun VersionUpdateDialog(
    appVersion: AppVersion,
    onDismiss: () -> Unit,
    autoCheck: Boolean = false,
) {
    val uriHandler = LocalUriHandler.current
    val force = appVersion.forceUpdate
    // Confirm opens the link only when downloadUrl is non-blank, then dismisses only for
    // non-forced updates. The dismiss button's text depends on autoCheck.
    AlertDialog(
        onDismissRequest = { if (!force) onDismiss() },
        properties = DialogProperties(dismissOnBackPress = !force, dismissOnClickOutside = !force),
        title = { Text("发现新版本 v${appVersion.version}", fontWeight = FontWeight.Bold, fontSize = 17.sp) },
        text = {
            Column {
                // The release time and its spacer are skipped together when blank, so no gap is
                // left above the description.
                if (appVersion.releaseTime.isNotBlank()) {
                    Text("发布时间：${appVersion.releaseTime}", fontSize = 12.sp)
                    Spacer(Modifier.height(8.dp))
                }
                // A blank description is replaced by a default note so the dialog body is never
                // empty.
                Text(appVersion.description.ifBlank { "修复已知问题，提升使用体验。" }, fontSize = 14.sp)
            }
        },
        confirmButton = {
            TextButton(onClick = {
                if (appVersion.downloadUrl.isNotBlank()) uriHandler.openUri(appVersion.downloadUrl)
                if (!force) onDismiss()
            }) { Text("立即更新") }
        },
        dismissButton = if (force) null else {
            { TextButton(onClick = onDismiss) { Text(if (autoCheck) "稍后再说" else "取消") } }
        },
    )
}
