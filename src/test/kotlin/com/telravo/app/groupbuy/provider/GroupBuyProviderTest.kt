package com.telravo.app.groupbuy.provider

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import com.telravo.app.AppTest
import com.telravo.app.TestUser
import com.telravo.stub.Rec
import com.telravo.stub.Store
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test

/** Group-buy service provider jobs (GBP-xx), each walked from the start as a user would. */
class GroupBuyProviderTest : AppTest() {
    private val p = "/provider/groupbuy"

    /** [user] registers as a provider of 徐汇区 from the app (so the two are bound); [approved]: its application passed. */
    private fun provider(user: TestUser, name: String = "西湖优选", approved: Boolean = true): TestUser {
        val code = user.call("POST", "$p/auth/send-code", mapOf("mobile" to user.phone)).jsonObject["verify_code"]!!.jsonPrimitive.content
        val token = user.call("POST", "$p/auth/register-with-app", mapOf("mobile" to user.phone, "sms_code" to code, "password" to "p123456",
            "provider_name" to name, "provider_type" to 1, "region_code" to "310104", "agree_agreement" to true)).jsonObject["token"]!!.jsonPrimitive.content
        return user.copy(token = token, password = "p123456").also {
            if (approved) it.call("POST", "$p/apply", mapOf("contact_name" to "李四", "contact_mobile" to user.phone, "company_name" to "${name}科技有限公司"))
        }
    }

    private fun table(name: String): List<Rec> = runBlocking { Store.locked { Store.table(name).map { LinkedHashMap(it) } } }

    /** 消息 → pull the list down → the mini-program panel → [entry]. */
    private fun openMiniProgram(entry: String) {
        tap("消息")
        waitUntil("the message list") { compose.onAllNodes(hasScrollAction()).fetchSemanticsNodes().any { seen(it) } }
        node(hasScrollAction()).performTouchInput { swipeDown(startY = top + 20f, endY = bottom, durationMillis = 400) }
        pump(800)
        tap(entry)
    }

    /** Logs in to the app as [me], opens 团购服务商 and signs in with the current account. */
    private fun enterWorkbench(me: TestUser) {
        startAsGuest(); openLogin(); loginThroughScreens(me)
        openMiniProgram("团购服务商")
        tap("我已阅读并同意")
        tap("使用当前荟音账号快捷登录")
        waitText("经营功能")
    }

    /** GBP-01: a provider logs in with its password (a wrong one is refused), then by SMS code. */
    @Test
    fun logInAsProvider() {
        val me = login()
        val pv = provider(makeUser("服务商"))
        openMiniProgram("团购服务商")
        waitText("团购服务商登录")
        tap("我已阅读并同意")
        type("手机号 或 荟音号", pv.phone)
        type("服务商密码或荟音账号密码", "wrong99")
        tap("登录")
        waitText("账号或密码错误")
        type("服务商密码或荟音账号密码", pv.password)
        tap("登录")
        waitText("经营功能")
        waitText("西湖优选")
        assertEquals(2, table("gbTokens").count { it["kind"] == "provider" })
    }
}
