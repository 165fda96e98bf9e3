package com.telravo.app.chat

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import org.robolectric.RuntimeEnvironment
import com.telravo.app.AppTest
import com.telravo.app.TestUser
import com.telravo.stub.Store
import java.net.HttpURLConnection
import java.net.URI
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import android.content.ClipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import android.widget.Magnifier
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.junit.Test

/** Calls the server's IM part as [this] user's OpenIM client would (stubs/openim/PROTOCOL.md); returns `data`. */
fun TestUser.im(path: String, body: Map<String, Any?>): JsonElement {
    val imToken = call("GET", "/auth/imToken").jsonObject["token"]!!.jsonPrimitive.content
    val conn = URI("http://127.0.0.1:$port/im$path").toURL().openConnection() as HttpURLConnection
    conn.requestMethod = "POST"; conn.doOutput = true
    conn.setRequestProperty("token", imToken)
    conn.outputStream.use { it.write(com.google.gson.Gson().toJson(body).toByteArray()) }
    val reply = Json.parseToJsonElement(conn.inputStream.use { it.readBytes().decodeToString() }).jsonObject
    check(reply["errCode"]!!.jsonPrimitive.int == 0) { "IM $path: $reply" }
    return reply["data"] ?: JsonNull
}

/** [this] user sends [text] to [to] in a single chat (or to the group [groupID]) through the IM server. */
fun TestUser.sendText(to: TestUser?, text: String, groupID: String = "") = im("/msg/send", mapOf(
    "recvID" to to?.id.orEmpty(), "groupID" to groupID,
    "message" to mapOf("clientMsgID" to Store.newToken(), "contentType" to 101, "createTime" to System.currentTimeMillis(),
        "senderPlatformID" to 2, "textElem" to mapOf("content" to text)),
))

/** The messages of the single chat of [a] and [b] that the server holds, oldest first. */
fun heldTexts(a: TestUser, b: TestUser): List<Map<String, Any?>> = runBlocking {
    Store.locked { Store.table("imMsgs").filter { it["conversationID"] == "si_" + listOf(a.id, b.id).sorted().joinToString("_") }.toList() }
}

/** Taps the icon whose content description is [desc], once it shows. */
fun AppTest.tapIcon(desc: String) {
    waitUntil("icon $desc") { compose.onAllNodes(hasContentDescription(desc), true).fetchSemanticsNodes().any { it.boundsInRoot.width > 0f } }
    node(hasContentDescription(desc)).performClick()
    pump(300)
}

/**
 * The platform magnifier that a text selection shows: Robolectric draws no popup surface, and its dismiss
 * fails on the missing surface. Here it shows nothing.
 */
@Implements(Magnifier::class)
class NoMagnifier {
    @Implementation fun show(x: Float, y: Float) = Unit
    @Implementation fun show(x: Float, y: Float, mx: Float, my: Float) = Unit
    @Implementation fun update() = Unit
    @Implementation fun dismiss() = Unit
}

/** Chat jobs (CH-xx), each walked from the start as a user would, the other side through the IM server. */
@Config(shadows = [NoMagnifier::class])
class ChatTest : AppTest() {
    /** Logs in, makes [name] a friend who writes first, and opens the chat from the message list. */
    private fun openChat(name: String = "小红"): Pair<TestUser, TestUser> {
        val me = login()
        val friend = makeUser(name)
        befriend(friend, me)
        friend.sendText(me, "在吗")
        tap(name)
        waitText("请输入消息...")
        return me to friend
    }

    /** CH-01: type a text and send it; it shows in the chat and reaches the friend through the server. */
    @Test
    fun sendText() {
        val (me, friend) = openChat()
        type("请输入消息...", "今晚七点见")
        tapIcon("发送")
        waitText("今晚七点见")
        waitUntil("the message on the server") { heldTexts(me, friend).size == 2 }
        val held = heldTexts(me, friend).last()
        assertEquals(me.id, held["sendID"])
        assertEquals(friend.id, held["recvID"])
        assertEquals("今晚七点见", (held["textElem"] as Map<*, *>)["content"])
    }

    /** CH-01, drafts: text left in the box is kept as the conversation's draft, in the list and on the server. */
    @Test
    fun keepDraft() {
        val (me, friend) = openChat()
        type("请输入消息...", "还没写完")
        tapIcon("返回")
        waitText("[草稿] 还没写完")
        val conv = runBlocking { Store.locked { Store.table("imConvs").first { it["owner"] == me.id }.toMap() } }
        assertEquals("还没写完", conv["draftText"])
        tap("小红")
        waitText("还没写完")
        assertEquals(1, heldTexts(me, friend).size)
    }

    /** Long-presses the text [text]: it is selected and the chat's own toolbar shows its actions. */
    private fun longPress(text: String) {
        waitText(text)
        node(hasText(text)).performTouchInput { down(center) }
        pump(800)
        node(hasText(text)).performTouchInput { up() }
        pump(300)
    }

    /** CH-09: long-press a message, quote it, and send a reply that carries the quote. */
    @Test
    fun replyWithQuote() {
        val (me, friend) = openChat()
        longPress("在吗")
        tap("引用")
        waitText("小红：在吗")
        type("请输入消息...", "在的")
        tapIcon("发送")
        waitText("在的")
        waitUntil("the reply on the server") { heldTexts(me, friend).size == 2 }
        val quote = (heldTexts(me, friend).last()["customElem"] as Map<*, *>)["data"].toString()
        assertTrue(quote, quote.contains("\"originClientMsgID\":\"${heldTexts(me, friend)[0]["clientMsgID"]}\"") && quote.contains("\"text\":\"在的\""))
    }

    /** CH-10: copy a message; revoke one, delete one, and delete two more at once by multi-select. */
    @Test
    fun copyDeleteRevokeMultiDelete() {
        val (me, friend) = openChat()
        longPress("在吗")
        tap("复制")
        val clip = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("在吗", clip.getItemAt(0).text.toString())
        for (t in listOf("第一条", "第二条", "第三条")) { type("请输入消息...", t); tapIcon("发送"); waitText(t) }
        longPress("第一条")
        tap("撤回")
        waitText("撤回了一条消息")
        longPress("第二条")
        tap("删除")
        waitUntil("the deleted message gone") { !shows("第二条") }
        longPress("第三条")
        tap("多选")
        tap("在吗")
        waitText("转发(2)")
        tap("删除")
        waitUntil("the selected messages gone") { !shows("第三条") && !shows("在吗") }
        val held = heldTexts(me, friend).associateBy { (it["textElem"] as Map<*, *>)["content"] }
        assertEquals(2101, held["第一条"]!!["contentType"])
        assertEquals(listOf(setOf(me.id)), listOf("第二条", "第三条", "在吗").map { held[it]!!["deletedFor"] }.distinct())
    }

    /** CH-11: forward one message to another friend, then two at once merged into one chat record. */
    @Test
    fun forwardMessages() {
        val (me, friend) = openChat()
        friend.sendText(me, "明天见")
        val other = makeUser("小明")
        befriend(other, me)
        longPress("在吗")
        tap("转发")
        tap("通讯录")
        tap("小明")
        tap("发送")
        waitUntil("the forwarded message on the server") { heldTexts(me, other).size == 1 }
        assertEquals(mapOf("content" to "在吗"), heldTexts(me, other)[0]["textElem"])
        longPress("明天见")
        tap("多选")
        tap("在吗")
        tap("转发(2)")
        tap("合并转发")
        tap("通讯录")
        tap("小明")
        tap("发送")
        waitUntil("the merged record on the server") { heldTexts(me, other).size == 2 }
        assertEquals(107, heldTexts(me, other)[1]["contentType"])
        assertEquals(listOf("在吗", "明天见"), (heldTexts(me, other)[1]["mergeElem"] as Map<*, *>)["abstractList"])
    }

    /** CH-08: send a friend's contact card from ＋ → 名片; tapping the card opens that friend's profile. */
    @Test
    fun sendContactCard() {
        val (me, friend) = openChat()
        val other = makeUser("小明")
        befriend(other, me)
        node(hasContentDescription("更多"), last = true).performClick()
        tap("名片")
        tap("小明")
        waitText("个人名片")
        val card = (heldTexts(me, friend).last()["customElem"] as Map<*, *>)["data"].toString()
        assertTrue(card, card.contains("\"cardUserID\":\"${other.id}\""))
        tap("个人名片")
        waitText("发信息")
        assertTrue(shows("小明"))
    }
}
