// Left out of the build: a second AboutUsScreen; the fuller copy (from AboutUsScreen.2.kt) stands in src/main.
package com.telravo.app.features.profile.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler

import cafe.adriel.voyager.core.screen.Screen

import com.telravo.app.api.model.AppVersion
import com.telravo.app.core.util.AppLogger

import kotlinx.coroutines.launch

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem


// =====================
// 渲染层（UI 组装）
// =====================
class AboutUsScreen : Screen {

    /**
     * Content draws a scrolling page and, after it, two optional dialogs; each dialog appears only
     * while its remembered flag is true.
     */
    @Composable
    override fun Content() {
        // Both link callbacks in the contact dialog pass their URL to this handler, which asks the
        // platform to open it.
        val uriHandler = LocalUriHandler.current

        // 开发者模式：只在开发者开启时显示「检查更新」
        val isSettingsDebug = remember { SettingsDataStore.isDebugVersion() }
        // This call sits in the composable body, so it runs on every recomposition of Content, not
        // once; a change to isCheckingVersion, showUpdateDialog or contactDialog logs the mode
        // again.
        AppLogger.debug("AboutUsScreen", "当前模式: ${if (isSettingsDebug) "开发环境" else "生产环境"}")

        // 更新相关状态
        val appVersionDisplay = remember { getAppVersionDisplay() }
        // Stays null until a version check stores a result; the update dialog needs this to be
        // non-null and showUpdateDialog to be true.
        val latestVersion = remember { mutableStateOf<AppVersion?>(null) }
        val showUpdateDialog = remember { mutableStateOf(false) }
        // Guards against overlapping checks; this screen only ever sets it to true, and the state
        // object is handed to checkAppVersion along with the others.
        val isCheckingVersion = remember { mutableStateOf(false) }
        // Coroutines launched here are cancelled when Content leaves the composition, so a running
        // version check does not outlive the screen.
        val scope = rememberCoroutineScope()

        // 联系我们弹窗开关
        val contactDialog = remember { mutableStateOf(false) }

        Box(Modifier
            .fillMaxSize()
            .background(PageBg)) {
            Column(Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())) {
                AboutHeroCard()
                AboutUsSection()
                Spacer(Modifier.height(Spacing.lg))
                // The check-update button appears only when isSettingsDebug is true; the contact
                // button has no such condition.
                ActionButtons(
                    isCheckingUpdate = isCheckingVersion.value,
                    showCheckUpdate = isSettingsDebug,
                    onCheckUpdate = {
                        if (!isCheckingVersion.value) {
                            // The flag is set before launch, so a second tap before the coroutine
                            // starts sees true and does nothing.
                            isCheckingVersion.value = true
                            scope.launch {
                                checkAppVersion(
                                    appVersionDisplay = appVersionDisplay,
                                    latestVersion = latestVersion,
                                    showUpdateDialog = showUpdateDialog,
                                    isCheckingVersion = isCheckingVersion,
                                )
                            }
                        }
                    },
                    onContactUs = { contactDialog.value = true },
                )
                Spacer(Modifier.height(Spacing.huge))
            }
        }

        // 更新弹窗
        if (showUpdateDialog.value && latestVersion.value != null) {
            // The non-null assertion relies on the enclosing check of latestVersion.value; both
            // callbacks only hide the dialog and leave latestVersion set.
            UpdateDialog(
                appVersion = latestVersion.value!!,
                onDismiss = { showUpdateDialog.value = false },
                onUpdate = { showUpdateDialog.value = false },
            )
        }

        // 联系我们确认弹窗
        if (contactDialog.value) {
            // Each link callback opens its URL and then closes the dialog; dismissing only closes
            // it.
            ContactUsDialog(
                onDismiss = { contactDialog.value = false },
                onOpenSupport = {
                    uriHandler.openUri(SUPPORT_URL)
                    contactDialog.value = false
                },
                onOpenSite = {
                    uriHandler.openUri(OFFICIAL_SITE)
                    contactDialog.value = false
                },
            )
        }
    }
}
