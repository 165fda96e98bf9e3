package com.telravo.app.chat

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.swipeUp
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.performTouchInput
import com.telravo.app.PNG
import com.telravo.app.features.airole.share.AiRoleSharePayload
import com.telravo.app.features.bubblecircle.CirclePostSharePayload
import com.telravo.app.features.chat.preview.MediaPreviewController
import com.telravo.stub.Uploads
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import kotlin.math.abs
import com.telravo.app.AppTest
import com.telravo.app.TestUser
import com.telravo.stub.Friends
import com.telravo.stub.Groups
import com.telravo.stub.Im
import com.telravo.stub.Store
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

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
    befriend(friend, me)
    imText(friend, me, "你好")
    openChat(name)
}

/** Opens the input bar's ＋ panel (the lowest 更多 on the screen; the top bar has one too) and taps [entry]. */
internal fun AppTest.plus(entry: String) {
    val all = compose.onAllNodes(hasContentDescription("更多"), useUnmergedTree = true)
    val i = all.fetchSemanticsNodes().withIndex().filter { it.value.boundsInRoot.width > 0f }.maxBy { it.value.boundsInRoot.top }.index
    all[i].performClick()
    pump(300)
    if (!shows(entry)) { // on the panel's next page: swipe it in
        val at = node(hasText("相册")).fetchSemanticsNode().boundsInRoot.center
        val pages = compose.onAllNodes(hasScrollAction(), true)
        val ns = pages.fetchSemanticsNodes()
        pages[ns.indices.filter { ns[it].boundsInRoot.contains(at) }.minBy { ns[it].boundsInRoot.height }].performTouchInput { swipeLeft() }
        pump(500)
    }
    tap(entry)
}

/** Chat jobs, part 2 (CH-12..CH-22), each walked from the start as a user would. */
class ChatExtrasTest : AppTest() {
    // the mall's goods lead to a shop's service chat (CH-18, CH-19)
    override val systemSettings = mapOf<String, Any?>("mall_switch" to true)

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

    /**
     * CH-14: chat settings → 聊天记录 → search a word → the hit opens the read-only history at that message;
     * in a group the same from 群资料 → 群聊设置 → 聊天记录.
     */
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
        val group = makeGroup("读书会", friend, me)
        friend.sendText(null, "周日读完第三章", group)
        friend.sendText(null, "下周换书", group)
        repeat(4) { back() } // the history, the search, the settings, the chat
        openChat("读书会")
        waitText("下周换书")
        chatSettings()
        tapDesc("群聊设置")
        tap("聊天记录")
        type("搜索聊天记录", "第三章")
        tap("周日读完第三章")
        waitText("下周换书")
    }

    /**
     * CH-15: a picture in the chat opens full-screen; long-press → 保存图片 puts it in the gallery. A picture in
     * a forwarded record opens the same way, and a voice message plays.
     */
    @Test
    fun previewAndSaveImage() {
        val friend = makeUser("小红")
        val me = login()
        chatWith(me, friend, "小红")
        val url = held { Uploads.put("im/test/photo.png", PNG) }
        val pictureElem = mapOf("sourcePicture" to mapOf("url" to url, "width" to 1, "height" to 1))
        val picture = mapOf("senderNickname" to "张某", "contentType" to 102, "sendTime" to System.currentTimeMillis(), "pictureElem" to pictureElem)
        held { Im.send(friend.id, mapOf("clientMsgID" to Store.newToken(), "contentType" to 102, "pictureElem" to pictureElem), me.id, "") }
        held { Im.send(friend.id, mapOf("clientMsgID" to Store.newToken(), "contentType" to 103,
            "soundElem" to mapOf("sourceUrl" to Uploads.put("im/test/voice.m4a", ByteArray(64)), "duration" to 3)), me.id, "") }
        held { Im.send(friend.id, mapOf("clientMsgID" to Store.newToken(), "contentType" to 107,
            "mergeElem" to mapOf("title" to "山顶照片", "abstractList" to listOf("张某: [图片]"), "multiMessage" to listOf(picture))), me.id, "") }
        Robolectric.setupContentProvider(SavingGallery::class.java, "media")
        val saved = java.io.ByteArrayOutputStream()
        shadowOf(compose.activity.contentResolver).registerOutputStream(
            android.net.Uri.withAppendedPath(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "saved"), saved)
        tapDesc("图片消息")
        waitUntil("the full-screen preview") { MediaPreviewController.state.value != null }
        compose.onAllNodes(isRoot()).onFirst().performTouchInput { longClick(center) }
        pump(500)
        tap("保存图片")
        waitText("已保存到相册")
        assertEquals(PNG.size, saved.size())
        back() // the preview is a global overlay: close it as the user would
        // the device's player knows the clip, a minute long
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        tapDesc("播放")
        waitUntil("the voice playing") { compose.onAllNodes(hasContentDescription("暂停"), true).fetchSemanticsNodes().isNotEmpty() }
        tap("山顶照片")
        tapDesc("图片")
        waitUntil("the record's picture full-screen") { MediaPreviewController.state.value != null }
        back()
    }

    /** CH-16: a message refused by the server (the friend blocked me) fails and is resent once let through; a friend who deleted me gets a friend request from the banner. */
    @Test
    fun resendAndFriendVerification() {
        val friend = makeUser("小红")
        val me = login()
        chatWith(me, friend, "小红")
        waitText("你好")
        friend.call("POST", "/friend/addBlack", mapOf("friend_id" to me.id))
        type("请输入消息", "还在吗")
        pump(300)
        tapDesc("发送")
        waitUntil("the failed mark") { compose.onAllNodes(hasContentDescription("重新发送"), true).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(0, held { Store.table("imMsgs").count { it["sendID"] == me.id } })
        friend.call("POST", "/friend/removeBlack", mapOf("friend_id" to me.id))
        tapDesc("重新发送")
        waitUntil("the message on the server") { held { Store.table("imMsgs").any { it["sendID"] == me.id && (it["textElem"] as? Map<*, *>)?.get("content") == "还在吗" } } }
        friend.call("POST", "/friend/delFriend", mapOf("userId" to me.id))
        tap("你们还不是好友，发送好友验证")
        waitUntil("the request on the server") { held { Store.table("friendApply").any { it["from"] == me.id && it["to"] == friend.id && it["status"] == 1 } } }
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
        // below the fold (clipped to nothing, so tap does not find it to scroll to): the finger scrolls the page
        node(hasScrollAction()).performTouchInput { swipeUp() }
        pump(500)
        tap("删除用户")
        tap("确定", last = true)
        waitUntil("friend deleted on the server") { held { !Friends.are(me.id, friend.id) } }
    }

    /** A seller with an approved shop and one goods item on sale, made as the seller's app would; returns the goods id. */
    private fun seller(title: String): String {
        val s = makeUser("卖家")
        s.call("POST", "/shop/merchant/apply", mapOf("shop_name" to "好物小店", "contact_name" to "张三", "contact_phone" to s.phone, "merchant_type" to 0))
        return s.call("POST", "/merchant/goods", mapOf("title" to title, "category_id" to 1, "goods_type" to "physical", "images" to listOf("http://127.0.0.1/x.png"),
            "freight_cents" to 0, "skus" to listOf(mapOf("spec_text" to "默认", "price_cents" to 1990, "stock" to 10, "status" to 1))))
            .jsonObject["id"]!!.jsonPrimitive.content
    }

    /** Opens the shop's service chat from the goods detail (商城 → goods → 客服). */
    private fun serviceChat(title: String) {
        tap("商城")
        tap(title, last = true)
        tap("客服")
        waitText("请输入消息")
    }

    /** CH-18: in the shop's service chat, ＋ → 商品 sends a goods card; tapping the card opens the goods. */
    @Test
    fun shareGoodsInServiceChat() {
        seller("蓝牙耳机")
        val me = login()
        serviceChat("蓝牙耳机")
        plus("商品")
        waitText("选择商品")
        tap("蓝牙耳机", last = true)
        waitUntil("the card on the server") { held { Store.table("imMsgs").any { it["sendID"] == me.id && it.toString().contains("蓝牙耳机") } } }
        tap("蓝牙耳机", last = true)
        waitText("加入购物车")
    }

    /** CH-19: in the shop's service chat, ＋ → 订单 lists my orders there and sends one as a card; the card opens the order. */
    @Test
    fun shareOrderInServiceChat() {
        val goods = seller("蓝牙耳机")
        val me = login()
        me.call("POST", "/shop/addresses", mapOf("receiver_name" to "李四", "receiver_phone" to "13900001111",
            "province" to "北京市", "city" to "北京市", "district" to "东城区", "detail" to "长安街1号", "is_default" to 1))
        val sku = me.call("GET", "/shop/goods/$goods").jsonObject["skus"]!!.toString().substringAfter("\"id\":").takeWhile { it.isDigit() }
        val addr = me.call("GET", "/shop/addresses").toString().substringAfter("\"id\":").takeWhile { it.isDigit() }
        val orderNo = me.call("POST", "/shop/orders", mapOf("items" to listOf(mapOf("sku_id" to sku, "quantity" to 1)), "address_id" to addr, "source" to "buy_now"))
            .jsonObject["order_no"]!!.jsonPrimitive.content
        serviceChat("蓝牙耳机")
        plus("订单")
        waitText("选择订单")
        tap("订单号 $orderNo")
        waitUntil("the card on the server") { held { Store.table("imMsgs").any { it["sendID"] == me.id && it.toString().contains(orderNo) } } }
        tap("订单 $orderNo", last = true)
        waitText(orderNo)
        waitText("长安街1号")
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
        back()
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
        back()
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
        back()
        tap("聊天气泡")
        waitText("经典")
        tap("经典")
        waitUntil("bubble saved") { held { Store.users[me.id]!!["bubbleId"] } == "1" }
        back()
        chatWith(me, friend, "小红")
        type("请输入消息", "换了新气泡")
        pump(300)
        tapDesc("发送")
        waitUntil("the message with its bubble on the server") {
            held { Store.table("imMsgs").any { it["sendID"] == me.id && it.toString().contains("\"bubbleId\":\"1\"") } }
        }
    }

}

/** The device's gallery as a picture is saved into it: MediaStore's insert gives the entry the bytes then go to. */
class SavingGallery : android.content.ContentProvider() {
    override fun onCreate() = true
    override fun insert(uri: android.net.Uri, values: android.content.ContentValues?): android.net.Uri = android.net.Uri.withAppendedPath(uri, "saved")
    override fun query(uri: android.net.Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
    override fun getType(uri: android.net.Uri) = "image/png"
    override fun delete(uri: android.net.Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: android.net.Uri, v: android.content.ContentValues?, s: String?, a: Array<out String>?) = 1
}
