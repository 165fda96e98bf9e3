package com.telravo.app.misc

import android.Manifest
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.performClick
import com.telravo.app.AppTest
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.features.qrscan.QrScanScreen
import org.junit.Test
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
}
