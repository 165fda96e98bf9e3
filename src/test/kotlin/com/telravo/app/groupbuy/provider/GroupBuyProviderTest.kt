package com.telravo.app.groupbuy.provider

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.performClick
import com.telravo.app.AppTest
import com.telravo.app.TestUser
import com.telravo.stub.Rec
import com.telravo.stub.Store
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Group-buy service provider jobs (GBP-xx), each walked from the start as a user would. */
class GroupBuyProviderTest : AppTest() {
    private val p = "/provider/groupbuy"

    /** [user] registers as a provider of 徐汇区 from the app (so the two are bound); [approved]: its application passed. */
    private fun provider(user: TestUser, name: String = "西湖优选", approved: Boolean = true, region: String = "310104"): TestUser {
        val code = user.call("POST", "$p/auth/send-code", mapOf("mobile" to user.phone)).jsonObject["verify_code"]!!.jsonPrimitive.content
        val token = user.call("POST", "$p/auth/register-with-app", mapOf("mobile" to user.phone, "sms_code" to code, "password" to "p123456",
            "provider_name" to name, "provider_type" to 1, "region_code" to region, "agree_agreement" to true)).jsonObject["token"]!!.jsonPrimitive.content
        return user.copy(token = token, password = "p123456").also {
            if (approved) it.call("POST", "$p/apply", mapOf("contact_name" to "李四", "contact_mobile" to user.phone, "company_name" to "${name}科技有限公司"))
        }
    }

    private fun table(name: String): List<Rec> = runBlocking { Store.locked { Store.table(name).map { LinkedHashMap(it) } } }
    /** Taps a button that what was just typed enables (after the page has redrawn with it). */
    private fun press(text: String) { pump(300); tap(text) }

    /** Waits for the code that the app fills in by itself after 获取验证码. */
    private fun waitCode() = waitUntil("the code filled in") { texts().any { it.matches(Regex("\\d{6}")) } }

    /** Signs in on the provider login page with [pv]'s phone and password. */
    private fun signIn(pv: TestUser) {
        tap("我已阅读并同意")
        type("手机号 或 荟音号", pv.phone)
        type("服务商密码或荟音账号密码", pv.password)
        press("登录")
    }

    /** The mini-program capsule's ··· at the top right (the unlabeled button left of its close button). */
    private fun capsuleMenu() {
        val all = compose.onAllNodes(hasClickAction(), true)
        val bar = 100 * compose.activity.resources.displayMetrics.density
        val top = all.fetchSemanticsNodes().withIndex().filter { seen(it.value) && it.value.boundsInRoot.bottom < bar }.sortedByDescending { it.value.boundsInRoot.left }
        all[top[1].index].performClick()
        pump(500)
    }

    /** Logs in to the app as [me], opens 团购服务商 and signs in with the current account. */
    private fun enterWorkbench(me: TestUser) {
        startAsGuest(); openLogin(); loginThroughScreens(me)
        openMiniProgram("团购服务商")
        tap("我已阅读并同意")
        tap("使用当前荟音账号快捷登录")
        waitText("经营功能")
    }

    /** GBP-01: a provider logs in with its password (a wrong one is refused). */
    @Test
    fun logInAsProvider() {
        val me = login()
        val pv = provider(makeUser("服务商"))
        openMiniProgram("团购服务商")
        waitText("团购服务商登录")
        tap("我已阅读并同意")
        type("手机号 或 荟音号", pv.phone)
        type("服务商密码或荟音账号密码", "wrong99")
        press("登录")
        waitText("账号或密码错误")
        type("wrong99", pv.password)
        press("登录")
        waitText("经营功能")
        waitText("西湖优选")
        assertEquals(2, table("gbTokens").count { it["kind"] == "provider" })
    }

    /** GBP-02: 登录 → 注册成为服务商: code, password, name and a district; the app goes on to the apply page. */
    @Test
    fun registerAsProvider() {
        val me = login()
        openMiniProgram("团购服务商")
        tap("注册成为服务商")
        type("服务商登录手机号", me.phone)
        press("获取验证码")
        waitCode()
        type("至少 6 位", "p123456")
        type("再次输入密码", "p123456")
        type("对外展示名称", "浦东优选")
        tap("请选择省 / 市 / 区县")
        tap("上海市")
        tap("上海市", last = true)
        tap("浦东新区")
        waitText("该区县剩余名额 3 / 上限 3")
        tap("我已阅读并同意")
        tap("注册并提交入驻资料")
        waitText("尚未提交入驻资料")
        val pv = table("gpProviders").single()
        assertEquals(listOf("浦东优选", "310115", me.id, 0), listOf(pv["provider_name"], pv["region_code"], pv["user_id"], pv["audit_status"]))
        assertEquals("p123456", table("gpAccounts").single { it["mobile"] == me.phone }["password"])
    }

    /** GBP-03: 登录 → 忘记密码: a code to the provider's phone and a new password, which then logs in. */
    @Test
    fun resetProviderPassword() {
        login()
        val pv = provider(makeUser("服务商"))
        openMiniProgram("团购服务商")
        tap("忘记密码？")
        type("请输入手机号", pv.phone)
        press("获取验证码")
        waitCode()
        type("至少 6 位", "n654321")
        type("再次输入新密码", "n654321")
        pump(300)
        tap("重置密码", last = true)
        waitText("团购服务商登录")
        assertEquals("n654321", table("gpAccounts").single { it["mobile"] == pv.phone }["password"])
        signIn(pv.copy(password = "n654321"))
        waitText("经营功能")
    }

    /** GBP-05: the workbench shows the provider, its dashboard and a merchant's binding request; 退出登录 ends the session. */
    @Test
    fun workbenchAndLogout() {
        val me = makeUser("我自己")
        val pv = provider(me)
        val code = pv.call("POST", "$p/invites", mapOf("max_uses" to 1)).jsonObject["code"]!!.jsonPrimitive.content
        merchant("漕河泾火锅", code)
        enterWorkbench(me)
        waitText("商家申请绑定")
        waitText("漕河泾火锅")
        waitText("待确认绑定")
        waitText("西湖优选")
        val before = table("gbTokens").count { it["kind"] == "provider" }
        capsuleMenu()
        tap("退出登录")
        waitText("团购服务商登录")
        assertEquals(before - 1, table("gbTokens").count { it["kind"] == "provider" })
    }

    /** GBP-04: a provider registered outside the app signs in, fills the apply form (licence photo), is approved, and binds the app account. */
    @Test
    fun applyAndBindApp() {
        val me = login()
        val pv = provider(me.copy(token = ""), "浦东优选", approved = false, region = "310115")
        addPhoto()
        openMiniProgram("团购服务商")
        signIn(pv)
        waitText("尚未提交入驻资料。上传营业执照并填写主体信息后提交审核。")
        fill("主体名称", "浦东优选科技有限公司")
        fill("信用代码", "91310115ma1k4xyz9q")
        fill("法人/经营者", "李四")
        fill("详细地址", "世纪大道 100 号")
        seek("点击上传营业执照"); tap("点击上传营业执照")
        pickPhotos(1, "上传")
        waitText("营业执照（已上传）")
        fill("联系人", "李四")
        fill("手机号", me.phone)
        fill("开户银行", "中国银行")
        fill("开户名", "浦东优选科技有限公司")
        seek("提交入驻资料")
        tap("我已阅读并同意")
        tap("提交入驻资料")
        waitText("进入服务商工作台")
        val p = table("gpProviders").single()
        assertEquals(listOf(30, "91310115MA1K4XYZ9Q", "310115"), listOf(p["audit_status"], p["credit_code"], p["region_code"]))
        assertTrue(p["license_url"].toString().isNotBlank())
        fill("云雀账号手机号", me.phone)
        tap("获取验证码")
        fill("6 位验证码", runBlocking { Store.locked { Store.codes[me.phone]!! } })
        press("绑定")
        waitText("已绑定云雀账号 ${me.phone}")
        assertEquals(me.id, table("gpProviders").single()["user_id"])
        seek("进入服务商工作台"); tap("进入服务商工作台")
        waitText("经营功能")
    }

    /** The apply page refuses a credit code that is not 18 characters (nothing is sent) and a wrong code for binding the app account. */
    @Test
    fun applyPageRefusals() {
        val me = login()
        val pv = provider(me.copy(token = ""), "浦东优选", approved = false, region = "310115")
        openMiniProgram("团购服务商")
        signIn(pv)
        waitText("未提交资料")
        fill("主体名称", "浦东优选科技有限公司")
        fill("信用代码", "9131011512")
        seek("提交入驻资料")
        tap("我已阅读并同意")
        tap("提交入驻资料")
        waitText("统一社会信用代码应为 18 位")
        fill("云雀账号手机号", me.phone)
        tap("获取验证码")
        fill("6 位验证码", "000000".takeIf { it != runBlocking { Store.locked { Store.codes[me.phone] } } } ?: "111111")
        press("绑定")
        waitText("验证码错误")
        val p = table("gpProviders").single()
        assertEquals(listOf(0, null, null), listOf(p["audit_status"], p["credit_code"], p["user_id"]))
    }

    private fun fill(label: String, value: String) { seek(label); type(label, value); pump() }

    /** A group-buy merchant registers (as its app would), with a provider's invite [code]. */
    private fun merchant(name: String, code: String) {
        val m = makeUser(name)
        val sms = m.call("POST", "/merchant/groupbuy/auth/send-code", mapOf("mobile" to m.phone)).jsonObject["verify_code"]!!.jsonPrimitive.content
        m.call("POST", "/merchant/groupbuy/auth/register", mapOf("mobile" to m.phone, "sms_code" to sms, "merchant_name" to name, "password" to "m123456",
            "provider_invite_code" to code))
    }
}
