package com.telravo.app.login

import android.Manifest
import android.content.Intent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.performClick
import cafe.adriel.voyager.core.annotation.InternalVoyagerApi
import cafe.adriel.voyager.core.model.ScreenModelStore
import com.telravo.app.AppTest
import com.telravo.app.TestUser
import com.telravo.app.core.service.OpenIMService
import com.telravo.app.core.storage.AccountManager
import com.telravo.app.features.qrscan.QrScanScreenModel
import com.telravo.stub.Store
import com.telravo.stub.md5
import com.telravo.stub.rec
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Launch, account and login jobs (LG-xx), each walked from the start as a user would. */
class LoginTest : AppTest() {
    /** LG-05 and LG-07: register with phone and code, complete the profile, land on home. */
    @Test
    fun registerByPhoneThenCompleteProfile() {
        val me = registerThroughScreens(nickname = "小明")
        val info = me.call("GET", "/mine/getInfo").jsonObject
        assertEquals("小明", info["nickname"]!!.jsonPrimitive.content)
        assertEquals("true", info["profileCompleted"]!!.jsonPrimitive.content)
        tap("我的")
        waitText("小明")
    }

    /** LG-02: log in with account and password. */
    @Test
    fun loginWithPassword() {
        login("老王")
        tap("我的")
        waitText("老王")
    }

    /** LG-02: a wrong password is refused with the server's word; nobody is logged in. */
    @Test
    fun wrongPasswordIsRefused() {
        val me = makeUser("老李")
        startAsGuest()
        openLogin()
        type("手机号 / 萧韵号 / 邮箱", me.phone)
        type("请输入密码", "wrongpass1")
        tap("立即登录")
        tap("同意并继续")
        waitUntil("the refusal") { toasted("账号或密码错误") }
        assertTrue(shows("立即登录"))
        assertFalse(AccountManager.isLoggedIn())
    }

    /** LG-05: a phone that already has an account cannot register again. */
    @Test
    fun registerWithTakenPhoneIsRefused() {
        val me = makeUser("已有")
        startAsGuest()
        openLogin()
        tap("注册")
        tap("同意并继续")
        type("请输入您的手机号", me.phone)
        type("请输入8-16位密码", "secret456")
        tap("获取验证码")
        waitUntil("the code filled in") { !texts().contains("验证码") }
        tap("我已阅读并同意")
        tap("立即注册")
        waitUntil("the refusal") { toasted("该手机号已注册") }
        assertFalse(AccountManager.isLoggedIn())
        assertEquals(1, runBlocking { Store.locked { Store.users.values.count { it["phone"] == me.phone } } })
    }

    /** LG-01: a guest browses 发现 unasked; liking asks to log in (继续逛逛 stays), following too (登录 / 注册 leads to login). */
    @Test
    fun guestIsAskedToLogIn() {
        val author = makeUser("圈主")
        author.call("POST", "/circle/posts", mapOf("content" to "今天天气不错"))
        val me = makeUser("路人")
        startAsGuest()
        tap("发现")
        waitText("今天天气不错")
        pump(1_000)
        assertFalse(shows("需要登录"))
        node(hasContentDescription("0")).performClick()
        waitText("登录后即可使用该功能")
        tap("继续逛逛")
        waitUntil("the prompt gone") { !shows("需要登录") }
        tap("+")
        tap("登录 / 注册")
        loginThroughScreens(me)
        assertFalse(shows("需要登录"))
        // Nothing the guest tapped reached the server.
        assertTrue(runBlocking { Store.locked { Store.tables["follows"].orEmpty().isEmpty() } })
    }

    /** LG-04: with no WeChat, Douyin or Apple app on the device, the login page offers none of them. */
    @Test
    fun thirdPartyLoginNeedsTheirApps() {
        startAsGuest()
        openLogin()
        listOf("微信登录", "抖音登录", "Apple 登录").forEach { assertTrue(it, compose.onAllNodes(hasContentDescription(it)).fetchSemanticsNodes().isEmpty()) }
    }

    /** LG-06: forgotten password reset with the SMS code; the new password logs in. */
    @Test
    fun resetForgottenPassword() {
        val me = makeUser("忘了")
        startAsGuest()
        openLogin()
        tap("忘记密码")
        tap("同意并继续")
        type("请输入绑定的手机号或邮箱", me.phone)
        type("请输入8-16位新密码", "newpass888")
        tap("获取验证码")
        waitUntil("the code filled in") { !texts().contains("验证码") }
        tap("重置密码")
        waitText("立即登录")
        assertEquals(md5("newpass888"), runBlocking { Store.locked { Store.secrets[me.id]!!["password"] } })
        loginThroughScreens(me.copy(password = "newpass888"))
    }

    /** LG-06: a wrong code resets nothing; the page stays for another try. */
    @Test
    fun resetWithWrongCodeKeepsPassword() {
        val me = makeUser("错码")
        startAsGuest()
        openLogin()
        tap("忘记密码")
        tap("同意并继续")
        type("请输入绑定的手机号或邮箱", me.phone)
        type("请输入8-16位新密码", "newpass888")
        type("验证码", "000000")
        tap("重置密码")
        pump(1000)
        assertTrue(shows("找回密码"))
        assertEquals(md5(me.password), runBlocking { Store.locked { Store.secrets[me.id]!!["password"] } })
    }

    /** Logs in through the login page as a user whose account has security login on, so this device needs authorising. */
    private fun loginOnNewDevice(me: TestUser) {
        me.call("POST", "/auth/securityLogin", mapOf("enabled" to true, "deviceId" to "device-${me.phone}"))
        startAsGuest()
        openLogin()
        type("手机号 / 萧韵号 / 邮箱", me.phone)
        type("请输入密码", me.password)
        tap("立即登录")
        tap("同意并继续")
        waitText("安全登录")
    }

    /** LG-08: the new device shows a QR; the old device scans and confirms it; the new device is logged in. */
    @Test
    fun newDeviceAuthorisedByOldDevice() {
        val me = makeUser("老设备")
        loginOnNewDevice(me)
        waitText("等待扫码")
        val token = runBlocking { Store.locked { Store.table("qr").last()["token"].toString() } }
        me.call("POST", "/auth/deviceAuth/notifyScanned", mapOf("token" to token))
        waitText("已扫码，等待原设备确认")
        me.call("POST", "/auth/deviceAuth/confirm", mapOf("token" to token))
        waitUntil("home") { shows("消息") && !shows("安全登录") }
        tap("我的")
        waitText("老设备")
        assertTrue(runBlocking { Store.locked { "android-$port" in (Store.secrets[me.id]!!["trusted"] as Set<*>) } })
    }

    /** LG-09: without the old device: SMS code and real name make this device the trusted one. */
    @Test
    fun recoverDeviceWithSmsAndRealName() {
        val me = makeUser("找回")
        loginOnNewDevice(me)
        tap("无法使用原设备？")
        waitText("恢复登录")
        tap("获取验证码")
        type("真实姓名（按银行卡 / 身份证）", "张三")
        type("身份证号", "110101199001011234")
        tap("确认恢复")
        waitUntil("home") { shows("消息") && !shows("恢复登录") }
        assertTrue(runBlocking { Store.locked { "android-$port" in (Store.secrets[me.id]!!["trusted"] as Set<*>) } })
    }

    /** LG-09: a verified account's recovery with another name is refused; the device stays unknown. */
    @Test
    fun recoverDeviceWithWrongNameIsRefused() {
        val me = makeUser("实名")
        runBlocking { Store.locked { Store.users[me.id]!!.putAll(mapOf("auth" to "1", "name" to "李四", "idCard" to "110101199001011234")) } }
        loginOnNewDevice(me)
        tap("无法使用原设备？")
        tap("获取验证码")
        type("真实姓名（按银行卡 / 身份证）", "张三")
        type("身份证号", "110101199001011234")
        tap("确认恢复")
        waitUntil("the refusal") { ShadowToast.getTextOfLatestToast() == "身份信息不匹配" }
        assertTrue(shows("恢复登录"))
        assertFalse(runBlocking { Store.locked { "android-$port" in (Store.secrets[me.id]!!["trusted"] as Set<*>) } })
    }

    /** LG-10: a security appeal is filed and its status page opens. */
    @Test
    fun fileSecurityAppeal() {
        val me = makeUser("申诉")
        loginOnNewDevice(me)
        tap("无法使用原设备？")
        tap("账号已封禁？去申诉")
        waitText("后台申诉")
        type("真实姓名", "张三")
        type("身份证号", "110101199001011234")
        type("申诉内容", "换了新手机，旧手机丢了")
        tap("提交申诉")
        waitText("申诉进度")
        val appeal = runBlocking { Store.locked { Store.table("appeals").single() } }
        assertEquals(me.phone, appeal["phone"])
        assertEquals("pending", appeal["status"])
    }

    /** LG-10: once the back office has approved the appeal, the next login shows 申诉已通过 before home. */
    @Test
    fun approvedAppealShownAtLogin() {
        val me = makeUser("通过")
        runBlocking { Store.locked {
            Store.table("appeals") += rec("id" to Store.nextId(), "phone" to me.phone, "status" to "approved", "review_time" to "2026-12-16 10:00:00")
        } }
        startAsGuest()
        openLogin()
        type("手机号 / 萧韵号 / 邮箱", me.phone)
        type("请输入密码", me.password)
        tap("立即登录")
        tap("同意并继续")
        waitText("申诉已通过")
        tap("进入首页")
        tap("我的")
        waitText("通过")
    }

    /** The 扫一扫 page from the 消息 header; the camera hands the decoded text to the scanner. */
    @OptIn(InternalVoyagerApi::class)
    private fun scanQr(text: String) {
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.CAMERA)
        tap("消息")
        node(hasContentDescription("添加")).performClick()
        tap("扫一扫")
        waitText("将二维码放入框内")
        val scanner = ScreenModelStore.screenModels.values.filterIsInstance<QrScanScreenModel>().last()
        compose.runOnUiThread { scanner.onScanResult(text) }
        pump(300)
    }

    /** LG-11: this phone scans the QR a new device of the same account shows, and lets it in. */
    @Test
    fun confirmAnotherDeviceByScanning() {
        val me = login("旧手机")
        me.call("POST", "/auth/securityLogin", mapOf("enabled" to true, "deviceId" to "android-$port"))
        val newPhone = TestUser(port, "", me.phone, me.password, "")
        val ticket = newPhone.call("POST", "/auth/loginByPwd", mapOf("phone" to me.phone, "password" to md5(me.password), "deviceId" to "new-phone"))
            .jsonObject["deviceAuthTicket"]!!.jsonPrimitive.content
        val token = newPhone.call("POST", "/auth/deviceAuth/getQrCode", mapOf("deviceAuthTicket" to ticket)).jsonObject["token"]!!.jsonPrimitive.content
        scanQr(token)
        tap("确认允许")
        waitText("授权成功")
        val status = newPhone.call("GET", "/auth/deviceAuth/queryStatus?token=$token").jsonObject
        assertEquals("confirmed", status["status"]!!.jsonPrimitive.content)
        assertTrue(status["loginToken"]!!.jsonPrimitive.content.isNotEmpty())
    }

    /** LG-12: this phone scans the web login page's QR and confirms; the web session gets a login token. */
    @Test
    fun logInOnPcByScanning() {
        login("电脑")
        // The web login page's session, as that page opened it on the server.
        runBlocking { Store.locked { Store.table("qr") += rec("token" to "pc_login:abc123", "status" to "waiting", "at" to System.currentTimeMillis()) } }
        scanQr("pc_login:abc123:MacBook:macOS 14")
        waitText("MacBook")
        tap("确认登录")
        waitUntil("back home") { shows("消息") && !shows("扫码登录") }
        val session = runBlocking { Store.locked { Store.table("qr").single() } }
        assertEquals("confirmed", session["status"])
        assertNotNull(session["loginToken"])
    }

    /** LG-13: add a second account from the switcher, then switch back to the first. */
    @Test
    fun switchAndAddAccount() {
        val me = login("甲")
        val other = makeUser("乙")
        node(hasContentDescription("我的头像")).performClick()
        tap("+ 添加账号")
        loginThroughScreens(other)
        tap("我的")
        waitText("乙")
        tap("消息")
        node(hasContentDescription("我的头像")).performClick()
        tap(me.phone)
        tap("我的")
        waitText("甲")
        assertEquals(2, AccountManager.getAllAccounts().size)
        // The first account's session still stands on the server: switching back used its stored token.
        assertTrue(runBlocking { Store.locked { AccountManager.getCurrentToken() in Store.tokens } })
    }

    /** LG-13: switching to an account whose stored session the server has ended drops it and asks for its password. */
    @Test
    fun switchToExpiredAccountAsksToLogIn() {
        val me = login("甲")
        val myToken = AccountManager.getCurrentToken()
        val other = makeUser("乙")
        node(hasContentDescription("我的头像")).performClick()
        tap("+ 添加账号")
        loginThroughScreens(other)
        runBlocking { Store.locked { Store.tokens.remove(myToken) } }
        node(hasContentDescription("我的头像")).performClick()
        tap(me.phone)
        waitUntil("the relogin prompt") { toasted("该账号在别处登录，请重新登录") }
        waitText("立即登录")
        assertTrue(shows(me.phone))
        assertEquals(1, AccountManager.getAllAccounts().size)
    }

    /** LG-14: 我的 → 设置 → 账号安全 → 退出登录: back on the login page, the session ended on the server. */
    @Test
    fun logOut() {
        login("走了")
        val token = AccountManager.getCurrentToken()
        tap("我的")
        node(hasContentDescription("设置")).performClick()
        tap("账号安全")
        tap("退出登录")
        tap("退出")
        waitText("立即登录")
        assertFalse(AccountManager.isLoggedIn())
        assertFalse(runBlocking { Store.locked { token in Store.tokens } })
    }

    /** LG-15: once the account is banned, the next request shows the ban page; 退出登录 leads to login. */
    @Test
    fun bannedAccountSeesBanPage() {
        val me = login("被封")
        runBlocking { Store.locked { Store.users[me.id]!!["banned"] = true } }
        tap("我的")
        waitText("账号已被封禁")
        tap("退出登录")
        waitText("立即登录")
        // The login page can come before the logout has ended: a request still in flight when the server drops the
        // token gets 401, whose forced logout yields to the running one but routes to login at once.
        waitUntil("logged out") { !AccountManager.isLoggedIn() }
    }

    /** LG-16: started again, the app logs in by itself, sends its heartbeat, and offers the update. */
    @Test
    fun staySignedInAcrossRestart() {
        val me = login("常在")
        runBlocking { Store.locked {
            Store.seed = Store.seed + ("version" to Store.seedObj("version").apply { put("download_url", "http://127.0.0.1:$port/app.apk") })
        } }
        assertNull(Store.users[me.id]!!["lastActive"])
        compose.activityRule.scenario.recreate()
        tap("立即更新")
        val update = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, update.action)
        assertEquals("http://127.0.0.1:$port/app.apk", update.dataString)
        tap("我的")
        waitText("常在")
        waitUntil("the heartbeat") { runBlocking { Store.locked { Store.users[me.id]!!["lastActive"] != null } } }
    }

    /**
     * LG-16: kicked off IM by another device, the app keeps its login and retries IM (it reuses the IM
     * token issued in the last 30 s, so it reconnects only later): no way back to the login page.
     */
    @Test
    fun kickedOfflineKeepsSession() {
        val me = login("被踢")
        waitUntil("IM online") { runBlocking { Store.locked { me.id in Store.imOnline } } }
        Thread.sleep(3_100) // a kick within 3 s of connecting is taken as stale (BootConnectionListener)
        me.call("POST", "/auth/forceLogout")
        waitUntil("the kick seen") { OpenIMService.state != OpenIMService.State.CONNECTED }
        pump(5_000)
        assertTrue(AccountManager.isLoggedIn())
        assertFalse(shows("立即登录"))
        assertTrue(runBlocking { Store.locked { AccountManager.getCurrentToken() in Store.tokens } })
    }

    /** LG-16: a login token the server no longer knows ends the session: the next request leads to the login page. */
    @Test
    fun expiredTokenReturnsToLogin() {
        login("过期")
        runBlocking { Store.locked { Store.tokens.remove(AccountManager.getCurrentToken()) } }
        tap("我的")
        waitText("立即登录")
        assertFalse(AccountManager.isLoggedIn())
    }
}
