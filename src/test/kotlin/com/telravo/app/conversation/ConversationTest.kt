package com.telravo.app.conversation

import android.provider.Settings
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeLeft
import androidx.lifecycle.Lifecycle
import com.telravo.app.AppTest
import com.telravo.app.chat.sendText
import com.telravo.app.chat.tapIcon
import com.telravo.app.features.airole.recent.AiRoleConversationManager
import com.telravo.stub.Im
import com.telravo.stub.Store
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Message-tab jobs (CV-xx), each walked from the start as a user would. */
class ConversationTest : AppTest() {
    /** The AI-role poll outlives a test in this JVM: start each test without it. */
    @Before
    fun noAiRolePoll() = AiRoleConversationManager.stop()

    /** Swipes the row that shows [row] open and taps its menu button [action]. */
    private fun swipeAndTap(row: String, action: String) {
        waitText(row)
        node(hasText(row)).performTouchInput { swipeLeft() }
        pump(500)
        val y = node(hasText(row)).fetchSemanticsNode().boundsInRoot.center.y
        val all = compose.onAllNodes(hasText(action), true)
        val nodes = all.fetchSemanticsNodes()
        all[nodes.indices.filter { nodes[it].boundsInRoot.width > 0f }.minBy { kotlin.math.abs(nodes[it].boundsInRoot.center.y - y) }].performClick()
        pump(500)
    }

    private fun <T> held(block: () -> T): T = runBlocking { Store.locked { block() } }

    /** CV-01: a friend's messages show as one row with the latest text and the unread count; tapping it opens the chat. */
    @Test
    fun seeListAndOpenChat() {
        val me = login()
        val friend = makeUser("小红")
        befriend(friend, me)
        friend.sendText(me, "晚上一起吃饭吗")
        friend.sendText(me, "七点")
        waitText("七点")
        waitUntil("the unread count") { texts().contains("2") }
        tap("小红")
        waitText("晚上一起吃饭吗")
        waitUntil("the chat read on the server") { held { Im.totalUnread(me.id) } == 0 }
    }

    /** CV-02: swipe a row to pin it, mark it read, then delete it. */
    @Test
    fun pinReadDeleteBySwipe() {
        val me = login()
        val friend = makeUser("小红")
        befriend(friend, me)
        friend.sendText(me, "晚上一起吃饭吗")
        swipeAndTap("小红", "置顶")
        waitUntil("pinned on the server") { held { Store.table("friends").first { it["owner"] == me.id }["top"] } == "Y" }
        swipeAndTap("小红", "标为已读")
        waitUntil("read on the server") { held { Im.totalUnread(me.id) } == 0 }
        swipeAndTap("小红", "删除")
        waitUntil("row gone") { !shows("晚上一起吃饭吗") }
        waitUntil("hidden on the server") { held { Store.table("imConvs").first { it["owner"] == me.id }["hidden"] } == true }
        pump(2000)
        assertFalse(shows("小红"))
    }

    /** CV-03: the fixed entries open their pages: new fans, interactions, gifts, order notices. */
    @Test
    fun openFixedEntries() {
        val me = login()
        val fan = makeUser("小粉")
        fan.call("POST", "/friend/follow", mapOf("userId" to me.id))
        for ((entry, page) in listOf("新增粉丝" to "小粉", "互动通知" to "关注了你", "礼物" to "还没有收到礼物", "订单通知" to "还没有通知")) {
            tap(entry)
            waitText(page)
            back()
        }
    }

    /** CV-04: official accounts open their pages; pinning and hiding one is kept on the server. */
    @Test
    fun officialAccounts() {
        val me = login()
        for ((entry, page) in listOf("示例公告" to "感谢您的使用", "示例团队" to "暂无举报记录", "示例支付" to "暂无交易通知")) {
            tap(entry)
            waitText(page)
            back()
        }
        swipeAndTap("示例公告", "置顶")
        waitUntil("pin kept on the server") { me.call("GET", "/my/official-pref").toString().contains("\"official_pinned\":\"fixed_news\"") }
        swipeAndTap("示例团队", "删除")
        waitUntil("hidden on the server") { me.call("GET", "/my/official-pref").toString().contains("\"official_hidden\":\"fixed_report_team\"") }
        assertFalse(shows("示例团队"))
    }

    /** CV-05: the customer-service account writes; its row opens a chat headed by the account, and a reply reaches it. */
    @Test
    fun customerServiceConversation() {
        val me = login()
        held { Im.send("900001", mapOf("clientMsgID" to Store.newToken(), "contentType" to 101, "textElem" to mapOf("content" to "您好，有什么可以帮您")), me.id, "") }
        tap("客服")
        waitText("您好，有什么可以帮您")
        waitUntil("the system account's input bar") { compose.onAllNodes(hasContentDescription("拍照"), true).fetchSemanticsNodes().isNotEmpty() }
        type("请输入消息...", "我要退款")
        tapIcon("发送")
        waitUntil("the reply on the server") {
            held { Im.messages(me.id, Im.convId(me.id, "900001", null)).last()["textElem"] } == mapOf("content" to "我要退款")
        }
    }

    /** CV-06: a chatted AI role shows as an unread row; pin it, open it (read on the server), hide it. */
    @Test
    fun aiRoleConversation() {
        val author = makeUser("作者")
        val role = author.call("POST", "/ai/role/create", mapOf("name" to "小艾", "persona" to "温柔的向导", "opening_line" to "你好"))
            .jsonObject["role_id"]!!.jsonPrimitive.content
        author.call("POST", "/ai/role/publish", mapOf("role_id" to role, "publish" to true))
        val me = makeUser("我自己")
        me.call("POST", "/ai/role/chat", mapOf("role_id" to role, "text" to "今天天气怎么样"))
        startAsGuest(); openLogin(); loginThroughScreens(me)
        waitText("小艾")
        val conv = { held { Store.table("aiConvs").first { it["uid"] == me.id }.toMap() } }
        swipeAndTap("小艾", "置顶")
        waitUntil("pinned on the server") { conv()["pinned"] == true }
        tap("小艾")
        waitText("温柔的向导")
        waitUntil("read on the server") { conv()["read_id"] != null }
        back()
        swipeAndTap("小艾", "删除")
        waitUntil("hidden on the server") { conv()["hidden"] == true }
        assertFalse(shows("小艾"))
    }

    /** CV-07: the header ＋ menu starts a group chat, finds a friend to add, and opens the QR scanner. */
    @Test
    fun headerAddMenu() {
        login()
        val other = makeUser("路人甲")
        tapIcon("添加")
        tap("发起群聊")
        waitText("创建群聊")
        back()
        tapIcon("添加")
        tap("添加好友")
        type("搜索", other.phone)
        tap("搜索")
        waitText("路人甲")
        back()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA)
        tapIcon("添加")
        tap("扫一扫")
        waitText("将二维码放入框内，即可自动扫描")
    }

    /** CV-08: pulling the list down opens the mini-program panel; an entry opens its page. */
    @Test
    fun miniProgramPanel() {
        login()
        waitText("互动通知")
        node(hasText("互动通知")).performTouchInput { swipeDown() }
        tap("团购商家")
        waitText("进入团购商家")
        back()
        node(hasText("互动通知")).performTouchInput { swipeDown() }
        waitText("最近使用")
    }

    /** CV-09: the banner's 去开启 opens the app's system settings; once allowed, the banner goes. */
    @Test
    fun enableNotificationsFromBanner() {
        login()
        tap("去开启")
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.action)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        waitUntil("the banner gone") { !shows("打开推送通知") }
    }
}
