package com.telravo.app.misc

import android.Manifest
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.performClick
import com.telravo.app.AppTest
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.features.qrscan.QrScanScreen
import org.junit.Test
import com.telravo.app.TestUser
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.net.HttpURLConnection
import java.net.URI
import android.content.Intent
import androidx.test.platform.app.InstrumentationRegistry
import com.telravo.app.MainActivity
import com.telravo.app.features.webview.NativeWebViewScreen
import com.telravo.stub.Store
import kotlinx.coroutines.runBlocking
import android.webkit.WebView
import com.telravo.app.core.config.AppConfig
import com.telravo.app.features.webview.ProtocolWebScreen
import org.junit.Assert.assertTrue
import org.junit.Assert.assertEquals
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

    /** MX-05: 我的 → 分享应用 hands the app's link to the system share sheet. */
    @Test
    fun shareAppToOtherApps() {
        login()
        tap("我的")
        tap("分享应用")
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("https://share.example/"))
    }

    /** What an H5 page's script calls: window._paopaoBridge.callNative(method, params, callbackId) on the page shown. */
    private fun callNative(method: String, params: String) {
        val web = webViews(compose.activity.window.decorView).last { shadowOf(it).getJavascriptInterface("_paopaoBridge") != null }
        val bridge = shadowOf(web).getJavascriptInterface("_paopaoBridge")!!
        compose.runOnUiThread { bridge.javaClass.getMethod("callNative", String::class.java, String::class.java, String::class.java).invoke(bridge, method, params, "cb1") }
        pump(300)
    }

    /** MX-02: a pushed H5 page loads, and its script opens a native page through the bridge. */
    @Test
    fun h5PageUsesJsBridge() {
        login()
        val tray = Intent(compose.activity, MainActivity::class.java).putExtra("target", "webview").putExtra("title", "活动")
            .putExtra("url", AppConfig.Api.baseUrl + "/h5/activity")
        compose.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, tray) }
        waitUntil("the H5 page") { AppNavigator.current().lastItem is NativeWebViewScreen }
        pump(500)
        val web = webViews(compose.activity.window.decorView).last { shadowOf(it).getJavascriptInterface("_paopaoBridge") != null }
        assertEquals(AppConfig.Api.baseUrl + "/h5/activity", shadowOf(web).lastLoadedUrl)
        callNative("openPage", """{"page":"notification"}""")
        waitText("互动列表")
        // a link on the page leads to another site: that site's script gets nothing from the bridge
        back()
        waitUntil("the H5 page again") { AppNavigator.current().lastItem is NativeWebViewScreen }
        val again = webViews(compose.activity.window.decorView).last { shadowOf(it).getJavascriptInterface("_paopaoBridge") != null }
        compose.runOnUiThread { shadowOf(again).performSuccessfulPageLoadClientCallbacks(); again.loadUrl("https://elsewhere.example/") }
        callNative("openPage", """{"page":"notification"}""")
        pump(500)
        assertTrue(AppNavigator.current().lastItem is NativeWebViewScreen)
    }

    /** MX-04: chat ＋ → 位置; the map page hands back the picked point and 确定 takes it back to the chat. */
    @Test
    fun pickLocationOnMap() {
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val me = login()
        val friend = makeUser("小李")
        befriend(friend, me)
        sendText(friend, me, "在哪")
        tap("小李")
        waitText("在哪")
        val all = compose.onAllNodes(hasContentDescription("更多"), useUnmergedTree = true)
        all[all.fetchSemanticsNodes().withIndex().filter { seen(it.value) }.maxBy { it.value.boundsInRoot.bottom }.index].performClick(); pump(300)
        tap("位置")
        waitText("选择地图")
        pump(500)
        callNative("onLocationPicked", """{"latlng":{"lat":30.657,"lng":104.066},"poiname":"天府广场","poiaddress":"成都市青羊区","province":"四川省","city":"成都市","district":"青羊区","adcode":"510105"}""")
        waitUntil("the point taken") { runCatching { tap("确定") }.isSuccess && !shows("选择地图") }
        // The chat needs the map's static preview, which only the map provider's web service draws
        // (not reachable here): it stops there and sends nothing.
        waitText("位置预览生成失败")
        assertTrue(runBlocking { Store.locked { Store.table("imMsgs").none { it["sendID"] == me.id && it["contentType"].toString() == "109" } } })
    }

    /** [from]'s IM SDK sends a text to [to] (its own token, no signing). */
    private fun sendText(from: TestUser, to: TestUser, text: String) {
        val token = from.call("GET", "/auth/imToken").jsonObject["token"]!!.jsonPrimitive.content
        val conn = URI("http://127.0.0.1:$port/im/msg/send").toURL().openConnection() as HttpURLConnection
        conn.requestMethod = "POST"; conn.doOutput = true
        conn.setRequestProperty("token", token); conn.setRequestProperty("Content-Type", "application/json")
        conn.outputStream.use { it.write("""{"recvID":"${to.id}","groupID":"","message":{"clientMsgID":"c${System.nanoTime()}","contentType":101,"textElem":{"content":"$text"}}}""".toByteArray()) }
        assertTrue(conn.inputStream.use { it.readBytes().decodeToString() }.contains("\"errCode\":0"))
    }

    private fun webViews(v: android.view.View): List<WebView> = when (v) {
        is WebView -> listOf(v)
        is android.view.ViewGroup -> (0 until v.childCount).flatMap { webViews(v.getChildAt(it)) }
        else -> emptyList()
    }
}
