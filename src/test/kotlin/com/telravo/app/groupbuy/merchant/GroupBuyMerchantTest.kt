package com.telravo.app.groupbuy.merchant

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import com.telravo.app.AppTest
import com.telravo.app.TestUser
import com.telravo.app.features.groupbuy.merchant.GroupBuyMerchantSession
import com.telravo.stub.Store
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** The group-buy merchant sub-app's jobs (GBM-xx), each walked from the start as a user would. */
class GroupBuyMerchantTest : AppTest() {
    /** The merchant session is a process singleton that outlives a test: start without one. */
    @Before
    fun noMerchantSession() = GroupBuyMerchantSession.clear()

    /** 消息 → pull the list down → the mini-program panel → 团购商家. */
    private fun openMerchantApp() {
        tap("消息")
        node(hasScrollToIndexAction()).performTouchInput { swipeDown(startY = top + 10f, endY = bottom, durationMillis = 400) }
        pump(500)
        tap("团购商家")
    }

    /** [u]'s group-buy merchant, registered with its app account bound; [approved]: its settle-in application passed. Returns the merchant's own client. */
    private fun merchantOf(u: TestUser, name: String = "老王烧烤", approved: Boolean = true): TestUser {
        val p = "/merchant/groupbuy"
        val code = u.call("POST", "$p/auth/send-code", mapOf("mobile" to u.phone, "scene" to "register")).jsonObject["verify_code"]!!.jsonPrimitive.content
        val token = u.call("POST", "$p/auth/register", mapOf("mobile" to u.phone, "sms_code" to code, "password" to "shop1234", "merchant_name" to name))
            .jsonObject["token"]!!.jsonPrimitive.content
        val m = u.copy(token = token, password = "shop1234")
        if (approved) m.call("POST", "$p/apply", mapOf("company_name" to name, "legal_name" to "王五", "license_url" to "https://img/l.png",
            "contact_name" to "王五", "contact_mobile" to u.phone))
        return m
    }

    /** GBM-01: an app account with an approved merchant agrees to the terms once and enters the workbench. */
    @Test
    fun enterWithAppAccount() {
        val me = login("老王")
        merchantOf(me)
        openMerchantApp()
        tap("我已阅读并同意")
        tap("进入团购商家")
        waitText("今日经营")
        waitText("老王烧烤")
    }

    /** GBM-01: an app account with no merchant is sent to register. */
    @Test
    fun accountWithoutMerchantIsAskedToRegister() {
        login("路人")
        openMerchantApp()
        tap("我已阅读并同意")
        tap("进入团购商家")
        waitText("当前荟音账号还没有入驻团购商家。")
        assertTrue(shows("注册团购商家"))
    }

    /** GBM-02: a real-named user registers a merchant account; it is bound to the app account and the settle-in form follows. */
    @Test
    fun registerMerchant() {
        val me = login("小李")
        realName(me)
        openMerchantApp()
        tap("我已阅读并同意")
        tap("进入团购商家")
        tap("注册团购商家")
        type("请输入手机号", me.phone)
        pump()
        tap("获取验证码")
        waitUntil("the code filled in") { shows("60s") || shows("59s") }
        type("用于展示的店铺/品牌名", "小李面馆")
        type("8-32 位，含字母和数字", "noodle123")
        type("再次输入密码", "noodle123")
        tap("我已阅读并同意")
        tap("注册并完善入驻资料")
        waitText("团购商家入驻")
        runBlocking { Store.locked {
            val m = Store.table("gbMerchants").single()
            assertEquals("小李面馆", m["merchant_name"]); assertEquals(me.id, m["user_id"])
            assertEquals("noodle123", Store.table("gbAccounts").single { it["merchant_id"] == m["id"] }["password"])
        } }
    }

    /** GBM-02: a user without real name is stopped before registering and pointed to the real-name check. */
    @Test
    fun registerNeedsRealName() {
        val me = login("小赵")
        openMerchantApp()
        tap("我已阅读并同意")
        tap("进入团购商家")
        tap("注册团购商家")
        type("请输入手机号", me.phone)
        pump()
        tap("获取验证码")
        waitUntil("the code filled in") { shows("60s") || shows("59s") }
        type("用于展示的店铺/品牌名", "小赵茶铺")
        type("8-32 位，含字母和数字", "teashop12")
        type("再次输入密码", "teashop12")
        tap("我已阅读并同意")
        tap("注册并完善入驻资料")
        waitText("请先完成实名认证再注册团购商家")
        assertTrue(shows("去完成实名认证"))
        assertTrue(runBlocking { Store.locked { Store.table("gbMerchants").isEmpty() } })
    }

    /** GBM-03: forgotten password, reset with the code sent to the merchant's phone. */
    @Test
    fun resetPassword() {
        val me = login("老周")
        merchantOf(me)
        openMerchantApp()
        tap("忘记密码？")
        type("请输入团购商家手机号", me.phone)
        pump()
        tap("获取验证码")
        waitUntil("the code filled in") { shows("60s") || shows("59s") }
        type("8-32 位，含字母和数字", "newpass99")
        type("再次输入新密码", "newpass99")
        pump()
        tap("重置密码")
        waitText("进入团购商家")
        assertEquals("newpass99", runBlocking { Store.locked { Store.table("gbAccounts").single()["password"] } })
    }

    /** [u] has passed the real-name check (the app reads auth "1" as 已实名). */
    private fun realName(u: TestUser) = runBlocking { Store.locked { Store.users[u.id]!!.putAll(mapOf("auth" to "1", "name" to "李四", "idCard" to "110101199001011234")) } }

    /** GBM-04: a registered merchant fills the settle-in form (business info, licence photo, address, settlement, category) and is approved. */
    @Test
    fun applyToSettleIn() {
        val me = login("小钱")
        realName(me)
        merchantOf(me, "小钱火锅", approved = false)
        addPhoto()
        openMerchantApp()
        tap("我已阅读并同意")
        tap("进入团购商家")
        tap("暂不")
        waitText("请填写真实有效的经营资料，提交后由平台审核。")
        tap("企业")
        fill("与企业/个体户执照名称一致", "小钱餐饮有限公司")
        fill("18 位统一社会信用代码", "91110000MA01ABCD1X")
        fill("营业执照上的经营者姓名", "钱六")
        fill("已提交过可保留掩码", "110101199001011234")
        tap("点击选择图片")
        pickPhotos(1, "上传")
        waitText("已上传，点击可重新上传")
        fill("2-64 个字", "钱六")
        seek("手动填写")
        tap("手动填写")
        fill("省，如：广东省", "北京市")
        fill("市，如：深圳市", "北京市")
        fill("区 / 县，如：南山区", "朝阳区")
        fill("如：人民路 88 号 1 层", "建国路 88 号 1 层")
        fill("如：中国工商银行", "中国银行")
        fill("与执照主体一致", "小钱餐饮有限公司")
        fill("已提交过可保留掩码", "6222020000001234", last = true)
        seek("请选择主营类目")
        tap("请选择主营类目")
        tap("火锅")
        tap("我已阅读并同意")
        seek("提交入驻资料")
        tap("提交入驻资料")
        waitText("进入商家工作台")
        runBlocking { Store.locked {
            val m = Store.table("gbMerchants").single()
            assertEquals(30L, (m["audit_status"] as Number).toLong())
            assertEquals("91110000MA01ABCD1X", m["credit_code"]); assertEquals("11", m["main_category_id"])
            assertTrue(m["license_url"].toString().isNotBlank())
        } }
        tap("进入商家工作台")
        waitText("今日经营")
    }

    /** Scrolls the page down until [text] shows (a scrolled-out node measures nothing, so tap cannot find it). */
    private fun seek(text: String) {
        repeat(15) {
            if (texts().contains(text)) return
            val pages = compose.onAllNodes(hasScrollAction())
            val i = pages.fetchSemanticsNodes().indexOfFirst { seen(it) && it.config.contains(SemanticsProperties.VerticalScrollAxisRange) }
            pages[i].performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, 500f) }
            pump(100)
        }
    }

    /** Types into the field that shows the placeholder [hint] ([last]: the lowest such on the screen), scrolled into view first (long forms). */
    private fun fill(hint: String, value: String, last: Boolean = false) {
        seek(hint)
        val labels = compose.onAllNodes(hasText(hint), useUnmergedTree = true).fetchSemanticsNodes().filter { seen(it) }
        val at = (if (last) labels.last() else labels.first()).boundsInRoot.center
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[fields.fetchSemanticsNodes().indexOfFirst { seen(it) && it.boundsInRoot.contains(at) }].performTextReplacement(value)
    }
}
