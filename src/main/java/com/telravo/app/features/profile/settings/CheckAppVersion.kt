/*
 * Fetches the latest version from the server and compares it with the running one. It then either
 * stores the version and raises the dialog flag, or shows a toast. The caller owns all three
 * states and sets the busy flag itself before calling.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.runtime.MutableState

import com.telravo.app.api.AppConfigApi
import com.telravo.app.api.model.AppVersion
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.util.AppLogger

internal suspend fun checkAppVersion(
    appVersionDisplay: String,
    latestVersion: MutableState<AppVersion?>,
    showUpdateDialog: MutableState<Boolean>,
    isCheckingVersion: MutableState<Boolean>
) {
    try {
        val version = AppConfigApi.getVersion()
        // A null response or an empty version string gets the same "up to date" toast as a server
        // version that is not newer.
        if (version != null && version.version.isNotEmpty()) {
            if (version.isNewerThan(appVersionDisplay)) {
                AppLogger.debug("AboutUsScreen", "发现新版本: v${version.version}")
                latestVersion.value = version
                showUpdateDialog.value = true
            } else {
                AppLogger.debug("AboutUsScreen", "已是最新版本")
                AppToast.show("已经是最新版本")
            }
        } else {
            AppLogger.debug("AboutUsScreen", "服务端返回空版本数据")
            AppToast.show("已经是最新版本")
        }
    } catch (e: Exception) {
        AppLogger.warn("AboutUsScreen", "检查更新异常: ${e.message}")
        AppToast.show("检查更新失败")
    } finally {
        // Runs on every exit path, so the caller's spinner and tap guard are released even after
        // an exception.
        isCheckingVersion.value = false
    }
}
