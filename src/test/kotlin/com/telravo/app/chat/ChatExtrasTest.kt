package com.telravo.app.chat

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.test.espresso.Espresso
import com.telravo.app.features.airole.share.AiRoleSharePayload
import com.telravo.app.features.bubblecircle.CirclePostSharePayload
import com.telravo.app.features.chat.preview.MediaPreviewController
import com.telravo.stub.Uploads
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.robolectric.shadows.ShadowToast
import kotlin.math.abs
import cafe.adriel.voyager.core.model.ScreenModelStore
import com.telravo.app.AppTest
import com.telravo.app.features.home.conversation.v2.ConversationListScreenV2
import com.telravo.app.TestUser
import com.telravo.stub.Friends
import com.telravo.stub.Groups
import com.telravo.stub.Im
import com.telravo.stub.Store
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Test

/** Makes [a] and [b] friends on the server, as an accepted request would. */
internal fun makeFriends(a: TestUser, b: TestUser) = runBlocking { Store.locked { Friends.make(a.id, b.id, "search") } }

/** [from] sends a text to [to] through the IM server, as the other user's app would. */
internal fun imText(from: TestUser, to: TestUser, text: String) = runBlocking {
    Store.locked { Im.send(from.id, mapOf("clientMsgID" to Store.newToken(), "contentType" to 101, "textElem" to mapOf("content" to text)), to.id, "") }
}

/** [from] sends a custom message (a card, a red packet …) with [data] to [to] or into [groupID], as the other user's app would. */
internal fun imCustom(from: TestUser, to: TestUser?, data: String, description: String, groupID: String = "") = runBlocking {
    Store.locked {
        Im.send(from.id, mapOf("clientMsgID" to Store.newToken(), "contentType" to 110,
            "customElem" to mapOf("data" to data, "extension" to "", "description" to description)), to?.id.orEmpty(), groupID)
    }
}

/** A group named [name] owned by [owner], with [members] in it; returns its ID. */
internal fun makeGroup(name: String, owner: TestUser, vararg members: TestUser): String = runBlocking {
    Store.locked { Groups.create(owner.id, name, "", "")["groupId"].toString().also { id -> members.forEach { Groups.addMember(id, it.id) } } }
}

/** Opens the chat named [peer] from the conversation list. */
internal fun AppTest.openChat(peer: String) {
    tap("消息")
    tap(peer)
}

/** [me] and [friend] become friends, [friend] says hello, and [me] opens their chat from the list. */
internal fun AppTest.chatWith(me: TestUser, friend: TestUser, name: String) {
    makeFriends(me, friend)
    imText(friend, me, "你好")
    openChat(name)
}

/** Opens the input bar's ＋ panel (the lowest 更多 on the screen; the top bar has one too) and taps [entry]. */
internal fun AppTest.plus(entry: String) {
    val all = compose.onAllNodes(hasContentDescription("更多"), useUnmergedTree = true)
    val i = all.fetchSemanticsNodes().withIndex().filter { it.value.boundsInRoot.width > 0f }.maxBy { it.value.boundsInRoot.top }.index
    all[i].performClick()
    pump(300)
    tap(entry)
}

/** Chat jobs, part 2 (CH-12..CH-22), each walked from the start as a user would. */
class ChatExtrasTest : AppTest() {
    /** The message list's screen model outlives a test in this JVM (Voyager keys it by class): start each test without it. */
    @Before
    fun freshList() = ScreenModelStore.onDispose(ConversationListScreenV2())

    private fun <T> held(block: () -> T): T = runBlocking { Store.locked { block() } }

    private fun longPress(text: String) {
        waitText(text)
        node(hasText(text)).performTouchInput { longClick() }
        pump(500)
    }

    /** Flips the switch drawn on the row that shows [label]. */
    private fun toggle(label: String) {
        waitText(label)
        val y = node(hasText(label)).fetchSemanticsNode().boundsInRoot.center.y
        val all = compose.onAllNodes(isToggleable(), true)
        val nodes = all.fetchSemanticsNodes()
        all[nodes.indices.filter { nodes[it].boundsInRoot.width > 0f }.minBy { abs(nodes[it].boundsInRoot.center.y - y) }].performClick()
        pump(500)
    }

    /** Opens the top bar's 更多 (the chat's settings page). */
    private fun chatSettings() {
        val all = compose.onAllNodes(hasContentDescription("更多"), useUnmergedTree = true)
        all[all.fetchSemanticsNodes().withIndex().filter { it.value.boundsInRoot.width > 0f }.minBy { it.value.boundsInRoot.top }.index].performClick()
        pump(500)
    }

    /** CH-12: long-press a message → 收藏; the favourite is kept on the server and listed under ＋ → 收藏. */
    @Test
    fun favouriteMessage() {
        val friend = makeUser("小红")
        val me = login()
        chatWith(me, friend, "小红")
        sendRecord(friend, me, "周末计划", "周末去哪玩")
        longPress("周末计划")
        tap("收藏")
        waitUntil("the favourite on the server") { held { Store.table("mineFavorites").any { it["uid"] == me.id && it["content"] == "周末计划" } } }
        plus("收藏")
        waitText("周末计划")
    }

    /** [from] forwards a merged chat record titled [title] to [to], as the other user's app would. */
    private fun sendRecord(from: TestUser, to: TestUser, title: String, vararg lines: String) {
        val inner = lines.mapIndexed { i, text ->
            mapOf("senderNickname" to listOf("张某", "李某")[i % 2], "contentType" to 101, "textElem" to mapOf("content" to text), "sendTime" to System.currentTimeMillis())
        }
        held { Im.send(from.id, mapOf("clientMsgID" to Store.newToken(), "contentType" to 107,
            "mergeElem" to mapOf("title" to title, "abstractList" to lines.toList(), "multiMessage" to inner)), to.id, "") }
    }

    /** Taps the icon or picture whose content description is [desc], once it shows. */
    private fun tapDesc(desc: String) {
        waitUntil("icon $desc") { compose.onAllNodes(hasContentDescription(desc), true).fetchSemanticsNodes().any { it.boundsInRoot.width > 0f } }
        node(hasContentDescription(desc)).performClick()
        pump(300)
    }

    /** CH-13: a merged chat record opens its detail page with each message and its sender. */
    @Test
    fun openMergedRecord() {
        val friend = makeUser("小红")
        val me = login()
        chatWith(me, friend, "小红")
        sendRecord(friend, me, "张三和李四的聊天记录", "周末去哪玩", "去爬山吧")
        tap("张三和李四的聊天记录")
        waitText("去爬山吧")
        waitText("李某")
    }

    /** CH-14: chat settings → 聊天记录 → search a word → the hit opens the read-only history at that message. */
    @Test
    fun searchInChat() {
        val friend = makeUser("小红")
        val me = login()
        chatWith(me, friend, "小红")
        imText(friend, me, "周六去爬山")
        imText(friend, me, "今天下雨")
        waitText("今天下雨")
        chatSettings()
        tap("聊天记录")
        type("搜索聊天记录", "爬山")
        tap("周六去爬山")
        waitText("今天下雨")
    }

    /** CH-15: tap a picture → full-screen preview; long-press → 保存图片 puts it in the gallery. */
    @Test
    fun previewAndSaveImage() {
        val friend = makeUser("小红")
        val me = login()
        chatWith(me, friend, "小红")
        val png = java.io.ByteArrayOutputStream().also {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val url = held { Uploads.put("im/test/photo.png", png) }
        held { Im.send(friend.id, mapOf("clientMsgID" to Store.newToken(), "contentType" to 102, "pictureElem" to mapOf(
            "sourcePicture" to mapOf("url" to url, "width" to 8, "height" to 8), "snapshotPicture" to mapOf("url" to url))), me.id, "") }
        tapDesc("图片消息")
        waitUntil("the preview") { MediaPreviewController.state.value != null }
        compose.onAllNodes(isRoot()).onFirst().performTouchInput { longClick(center) }
        pump(500)
        tap("保存图片")
        waitUntil("the saved toast") { ShadowToast.showedToast("已保存到相册") }
    }

    /** CH-16: a message to someone who is no longer a friend fails; send a friend request; once accepted, resend it. */
    @Test
    fun resendAfterFriendVerification() {
        val friend = makeUser("小红")
        val me = login()
        chatWith(me, friend, "小红")
        waitText("你好")
        friend.call("POST", "/friend/delFriend", mapOf("userId" to me.id))
        type("请输入消息", "还在吗")
        pump(300)
        tapDesc("发送")
        waitText("你们还不是好友，发送好友验证")
        tap("你们还不是好友，发送好友验证")
        val apply = waitFor("the request on the server") { held { Store.table("friendApply").firstOrNull { it["from"] == me.id && it["to"] == friend.id } } }
        friend.call("POST", "/friend/applyAgree", mapOf("apply_id" to apply["applyId"].toString()))
        tapDesc("重新发送")
        waitUntil("the message on the server") { held { Store.table("imMsgs").any { it["sendID"] == me.id && (it["textElem"] as? Map<*, *>)?.get("content") == "还在吗" } } }
        waitUntil("no failed mark") { compose.onAllNodes(hasContentDescription("重新发送"), true).fetchSemanticsNodes().isEmpty() }
    }

    /** CH-17: chat settings: remark, pin, mute, block, clear history, delete friend; each lands on the server. */
    @Test
    fun chatSettingsPage() {
        val friend = makeUser("小红")
        val me = login()
        chatWith(me, friend, "小红")
        chatSettings()
        tap("设置好友备注")
        type("请输入备注", "红红")
        tap("确定")
        waitText("红红")
        toggle("消息置顶")
        toggle("消息免打扰")
        toggle("拉进黑名单")
        waitUntil("settings on the server") {
            held { Friends.row(me.id, friend.id)!!.let { it["remark"] == "红红" && it["top"] == "Y" && it["disturb"] == "Y" } && Friends.blocked(me.id, friend.id) }
        }
        tap("清空消息")
        tap("确定")
        waitUntil("history cleared on the server") { held { Im.messages(me.id, Im.convId(me.id, friend.id, null)).isEmpty() } }
        compose.onAllNodes(hasText("删除用户"))[0].performScrollTo()
        tap("删除用户")
        tapLast("确定")
        waitUntil("friend deleted on the server") { held { !Friends.are(me.id, friend.id) } }
    }

    /** CH-20: shared cards in a chat open their pages: a circle post, an AI role (a short drama goes to the player stand-in, which shows nothing). */
    @Test
    fun openSharedCards() {
        val friend = makeUser("小红")
        val me = login()
        chatWith(me, friend, "小红")
        val post = friend.call("POST", "/circle/posts", mapOf("content" to "山顶的日出")).jsonObject["id"]!!.jsonPrimitive.content
        imCustom(friend, me, CirclePostSharePayload.encode(CirclePostSharePayload(postId = post, userId = friend.id, username = "小红", content = "山顶的日出")), "[动态]")
        val role = friend.call("POST", "/ai/role/create", mapOf("name" to "月下诗人", "persona" to "爱写诗")).jsonObject["role_id"]!!.jsonPrimitive.content
        friend.call("POST", "/ai/role/publish", mapOf("role_id" to role, "publish" to true))
        imCustom(friend, me, AiRoleSharePayload.encode(AiRoleSharePayload(roleId = role, name = "月下诗人", tagline = "一起写诗")), "[AI角色]")
        tap("山顶的日出")
        waitUntil("the post page") { shows("山顶的日出") && !shows("请输入消息") }
        Espresso.pressBack()
        pump(500)
        tap("月下诗人")
        waitUntil("the role page") { shows("月下诗人") && !shows("请输入消息") }
    }

    /** CH-21: a banned group shows it at the input bar and asks for the appeal status; a high-risk group warns once. */
    @Test
    fun bannedAndRiskyGroup() {
        val owner = makeUser("群主")
        val me = login()
        val banned = makeGroup("被封的群", owner, me)
        val risky = makeGroup("风险群", owner, me)
        held { Groups.get(banned)["isBanned"] = true; Groups.get(risky)["riskLevel"] = "高" }
        held { Im.send(owner.id, mapOf("clientMsgID" to Store.newToken(), "contentType" to 101, "textElem" to mapOf("content" to "通知")), "", banned) }
        held { Im.send(owner.id, mapOf("clientMsgID" to Store.newToken(), "contentType" to 101, "textElem" to mapOf("content" to "大家好")), "", risky) }
        openChat("被封的群")
        waitText("该群已被封禁")
        Espresso.pressBack()
        pump(500)
        tap("风险群")
        waitText("该群聊存在高风险，请注意甄别群内信息，谨防诈骗。")
        tap("我知道了")
    }

    /** CH-22: 聊天气泡 lists the bubbles each time it opens; the chosen one rides on the messages I send. */
    @Test
    fun chooseAndUseChatBubble() {
        val friend = makeUser("小红")
        val me = login()
        tap("我的")
        tap("聊天气泡")
        waitText("经典")
        Espresso.pressBack()
        pump(500)
        tap("聊天气泡")
        waitText("经典")
        tap("经典")
        waitUntil("bubble saved") { held { Store.users[me.id]!!["bubbleId"] } == "1" }
        Espresso.pressBack()
        pump(500)
        chatWith(me, friend, "小红")
        type("请输入消息", "换了新气泡")
        pump(300)
        tapDesc("发送")
        waitUntil("the message with its bubble on the server") {
            held { Store.table("imMsgs").any { it["sendID"] == me.id && it.toString().contains("\"bubbleId\":\"1\"") } }
        }
    }

    private fun tapLast(text: String) {
        waitText(text)
        val all = compose.onAllNodes(hasText(text), useUnmergedTree = true)
        all[all.fetchSemanticsNodes().indexOfLast { it.boundsInRoot.width > 0f }].performClick()
        pump(300)
    }

    private fun <T : Any> waitFor(what: String, get: () -> T?): T {
        var got: T? = null
        waitUntil(what) { get()?.also { got = it } != null }
        return got!!
    }
}
