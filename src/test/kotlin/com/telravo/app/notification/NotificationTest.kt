package com.telravo.app.notification

import com.telravo.app.AppTest
import com.telravo.stub.Shop
import com.telravo.stub.Store
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import android.content.Intent
import androidx.test.platform.app.InstrumentationRegistry
import androidx.compose.ui.test.onAllNodesWithContentDescription
import com.telravo.app.MainActivity

/** Notification jobs (NT-xx): the message tab's fixed entries, walked from the start. */
class NotificationTest : AppTest() {
    /** NT-01: a like and a friend request show under 消息 → 互动通知; 同意 makes us friends on the server. */
    @Test
    fun interactionsAndAcceptRequest() {
        val me = login("我自己")
        val fan = makeUser("小粉")
        val post = me.call("POST", "/circle/posts", mapOf("content" to "今天天气好")).jsonObject["id"]!!.jsonPrimitive.content
        fan.call("POST", "/circle/posts/$post/like")
        fan.call("POST", "/friend/apply", mapOf("userId" to me.id, "reason" to "认识一下", "source" to "search"))
        tap("互动通知")
        waitText("赞了你的帖子")
        // a post without pictures shows no preview image
        assertTrue(compose.onAllNodesWithContentDescription("通知图片", useUnmergedTree = true).fetchSemanticsNodes().isEmpty())
        tap("同意")
        waitText("已同意")
        assertTrue(me.call("GET", "/friend/checkFriend/${fan.id}").toString().contains("\"is_friend\":true"))
    }

    /** NT-02: 消息 → 示例公告 lists the operator's announcements. */
    @Test
    fun readAnnouncements() {
        login()
        tap("示例公告")
        waitText("欢迎使用")
        assertTrue(shows("感谢您的使用"))
    }

    /** NT-05: a shipping notice shows under 消息 → 订单通知, and opening the list marks it read on the server. */
    @Test
    fun shopOrderNotices() {
        val me = login()
        runBlocking { Store.locked { Shop.notice(me.id, "sub_order", 0, "订单已发货", "订单 S1 已由 顺丰 发出") } }
        tap("订单通知")
        waitText("订单已发货")
        waitUntil("the notice read on the server") { runBlocking { Store.locked { Store.table("shopNotices").all { it["is_read"] == 1 } } } }
        assertEquals(1, runBlocking { Store.locked { Store.table("shopNotices").size } })
    }

    /** NT-03: a broadcast the operator sends reaches the app through the long poll: the 示例公告 badge, then the list. */
    @Test
    fun broadcastBadgeByLongPoll() {
        // an older broadcast, from before this start (the poll's baseline)
        runBlocking { Store.locked { Store.notify(null, "system_broadcast", mapOf("id" to "b1", "title" to "旧公告")) } }
        login()
        runBlocking { Store.locked { Store.notify(null, "system_broadcast", mapOf("id" to "b2", "title" to "停服维护", "subtitle" to "今晚两点")) } }
        waitText("条新公告", 40_000)
        tap("示例公告")
        waitText("停服维护")
    }

    /** NT-04: a tapped push notification (its intent, as the vendor's tray hands it) opens its page. */
    @Test
    fun openPushNotification() {
        login()
        val tray = Intent(compose.activity, MainActivity::class.java).putExtra("target", "notification").putExtra("title", "小粉 赞了你的帖子")
        compose.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, tray) }
        pump(300)
        waitText("互动列表")
    }
}
