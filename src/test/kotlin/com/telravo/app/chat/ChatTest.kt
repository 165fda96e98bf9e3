package com.telravo.app.chat

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.performClick
import cafe.adriel.voyager.core.model.ScreenModelStore
import com.telravo.app.AppTest
import com.telravo.app.TestUser
import com.telravo.app.features.home.conversation.v2.ConversationListScreenV2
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
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test

/** Makes [a] and [b] friends as their apps would: [a] applies, [b] agrees. */
fun befriend(a: TestUser, b: TestUser) {
    a.call("POST", "/friend/apply", mapOf("userId" to b.id, "reason" to "hi"))
    val id = b.call("GET", "/friend/applyList").jsonArray[0].jsonObject["applyId"]!!.jsonPrimitive.content
    b.call("POST", "/friend/applyAgree", mapOf("apply_id" to id))
}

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

/** [this] user sends [text] to [to] in a single chat through the IM server. */
fun TestUser.sendText(to: TestUser, text: String) = im("/msg/send", mapOf(
    "recvID" to to.id, "groupID" to "",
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

/** Chat jobs (CH-xx), each walked from the start as a user would, the other side through the IM server. */
class ChatTest : AppTest() {
    /** The message list's screen model outlives a test in this JVM (Voyager keys it by class): start each test without it. */
    @Before
    fun freshList() = ScreenModelStore.onDispose(ConversationListScreenV2())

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
}
