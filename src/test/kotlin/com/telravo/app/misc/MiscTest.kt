package com.telravo.app.misc

import android.Manifest
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.performClick
import com.telravo.app.AppTest
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.features.qrscan.QrScanScreen
import org.junit.Test
import android.webkit.WebView
import com.telravo.app.core.config.AppConfig
import com.telravo.app.features.webview.ProtocolWebScreen
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** QR, web and share jobs (MX-xx). */
class MiscTest : AppTest() {
    /** MX-01: 消息 ＋ → 扫一扫; the scanner hands on a user's code, which opens that user's profile. */
    @Test
    fun scanUserCodeOpensProfile() {
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.CAMERA)
        login()
        val other = makeUser("扫到的人")
        node(hasContentDescription("添加")).performClick(); pump(300)
        tap("扫一扫")
        waitUntil("the scanner open") { AppNavigator.current().lastItem is QrScanScreen }
        // the camera's decoded text, handed on where the scanner hands it
        compose.runOnUiThread { (AppNavigator.current().lastItem as QrScanScreen).onResult("friend:${other.id}") }
        pump(300)
        waitText("扫到的人")
        waitText("添加")
    }

    /** MX-01, plain text: a code that is no user, group or login shows its text. */
    @Test
    fun scanPlainText() {
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.CAMERA)
        login()
        node(hasContentDescription("添加")).performClick(); pump(300)
        tap("扫一扫")
        waitUntil("the scanner open") { AppNavigator.current().lastItem is QrScanScreen }
        compose.runOnUiThread { (AppNavigator.current().lastItem as QrScanScreen).onResult("hello world") }
        pump(300)
        waitText("扫描结果: hello world")
    }

    /** MX-03: 我的 → 设置 → 关于我们 → 用户协议 opens the agreement page on the configured address. */
    @Test
    fun readServiceAgreement() {
        login()
        tap("我的")
        node(hasContentDescription("设置")).performClick(); pump(300)
        tap("关于我们")
        tap("用户协议")
        waitUntil("the agreement page") { AppNavigator.current().lastItem is ProtocolWebScreen }
        val web = webViews(compose.activity.window.decorView).first()
        waitUntil("the agreement loaded") { shadowOf(web).lastLoadedUrl == AppConfig.Privacy.serviceHost }
        assertTrue(shows("用户服务协议"))
    }

    private fun webViews(v: android.view.View): List<WebView> = when (v) {
        is WebView -> listOf(v)
        is android.view.ViewGroup -> (0 until v.childCount).flatMap { webViews(v.getChildAt(it)) }
        else -> emptyList()
    }
}
