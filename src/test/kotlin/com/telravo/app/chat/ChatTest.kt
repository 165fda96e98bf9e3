package com.telravo.app.chat

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import org.robolectric.RuntimeEnvironment
import com.telravo.app.AppTest
import com.telravo.app.GalleryProvider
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
import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.media.MediaRecorder
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.ByteArrayOutputStream
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

/** The microphone, at the device's edge: what it heard lands where MediaRecorder was told to record. */
@Implements(MediaRecorder::class)
class FakeMic : ShadowMediaRecorder() {
    @Implementation override fun stop() {
        super.stop()
        File(outputPath).writeBytes(ByteArray(4096) { (it % 251).toByte() })
    }
    @Implementation fun getMaxAmplitude() = 12_000
}

/** The camera roll (MediaStore) that the camera app writes its photo into, at the device's edge: one file per entry. */
class FakeGallery : ContentProvider() {
    companion object {
        val files = linkedMapOf<Long, File>()
        private var seq = 1L
        /** A small real picture, as a camera or the gallery holds one. */
        fun photo(): ByteArray = ByteArrayOutputStream().also {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 120, 40)) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()
    }
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, sel: String?, args: Array<String>?, order: String?): Cursor {
        val cols = projection ?: arrayOf(MediaStore.MediaColumns._ID)
        return MatrixCursor(cols).apply {
            if ("video" !in uri.pathSegments) files.keys.reversed().forEach { id -> addRow(Array<Any>(cols.size) { id }) }
        }
    }
    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(uri, seq).also { files[seq++] = File.createTempFile("media", ".jpg") }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(files[ContentUris.parseId(uri)]!!, ParcelFileDescriptor.parseMode(mode))
    override fun delete(uri: Uri, sel: String?, args: Array<String>?) = if (files.remove(ContentUris.parseId(uri)) != null) 1 else 0
    override fun update(uri: Uri, values: ContentValues?, sel: String?, args: Array<String>?) = 0
    override fun getType(uri: Uri): String? = null
}

/** The device's video decoder, at its edge: a gallery clip is as long as the library says, and each frame is a picture. */
@Implements(MediaMetadataRetriever::class)
class FakeDecoder : ShadowMediaMetadataRetriever() {
    @Implementation override fun extractMetadata(keyCode: Int): String? =
        if (keyCode == MediaMetadataRetriever.METADATA_KEY_DURATION) "3000" else super.extractMetadata(keyCode)
    @Implementation override fun getFrameAtTime(timeUs: Long, option: Int): Bitmap =
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(40, 120, 200)) }
}

/** Chat jobs (CH-xx), each walked from the start as a user would, the other side through the IM server. */
@Config(shadows = [NoMagnifier::class, FakeMic::class, FakeDecoder::class])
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

    /** CH-11: forward one message to another friend (refused while he blocks me), then two at once merged into one chat record. */
    @Test
    fun forwardMessages() {
        val (me, friend) = openChat()
        friend.sendText(me, "明天见")
        val other = makeUser("小明")
        befriend(other, me)
        other.call("POST", "/friend/addBlack", mapOf("friend_id" to me.id))
        longPress("在吗")
        tap("转发")
        tap("通讯录")
        tap("小明")
        tap("发送")
        waitText("转发失败，请重试")
        other.call("POST", "/friend/removeBlack", mapOf("friend_id" to me.id))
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
        assertEquals(107L, heldTexts(me, other)[1]["contentType"])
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

    private fun grant(vararg permissions: String) = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)

    private fun openPlus(entry: String) {
        node(hasContentDescription("更多"), last = true).performClick()
        pump(500)
        tap(entry)
    }

    /**
     * CH-02: ＋ → 相册, pick two photos and a video, 发送. Each passes the content check (the local model, README)
     * and is uploaded: the friend gets two pictures and the video, and my chat shows them.
     */
    @Test
    fun sendPhotoFromGallery() {
        val (me, friend) = openChat()
        addPhoto(FakeGallery.photo())
        addPhoto(FakeGallery.photo())
        val clip = ByteArray(4096) { (it % 251).toByte() }
        GalleryProvider.videos += clip
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStreamSupplier(Uri.parse("content://media/external/video/media/1")) { clip.inputStream() }
        grant(Manifest.permission.CAMERA)
        openPlus("相册")
        pickPhotos(3, "发送")
        waitUntil("the pictures and the video on the server") { heldTexts(me, friend).size == 4 }
        assertEquals(listOf(102L, 102L, 104L), heldTexts(me, friend).drop(1).map { it["contentType"] })
        val picture = (heldTexts(me, friend)[1]["pictureElem"] as Map<*, *>)["sourcePicture"] as Map<*, *>
        assertTrue(URI(picture["url"].toString()).toURL().readBytes().isNotEmpty())
        waitUntil("their bubbles") { compose.onAllNodes(hasContentDescription("图片消息"), true).fetchSemanticsNodes().size == 2 && shows("发送中").not() }
    }

    /** CH-03: ＋ → 相机; the camera app hands back a photo, which passes the same content check as CH-02 and reaches the friend. */
    @Test
    fun takePhotoAndSend() {
        val (me, friend) = openChat()
        FakeGallery.files.clear()
        Robolectric.setupContentProvider(FakeGallery::class.java, MediaStore.AUTHORITY)
        grant(Manifest.permission.CAMERA)
        openPlus("相机")
        val camera = shadowOf(compose.activity)
        waitUntil("the camera app started") { camera.peekNextStartedActivityForResult() != null }
        val started = camera.nextStartedActivityForResult
        val out = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        RuntimeEnvironment.getApplication().contentResolver.openOutputStream(out)!!.use { it.write(FakeGallery.photo()) }
        camera.receiveResult(started.intent, Activity.RESULT_OK, Intent())
        waitUntil("the photo on the server") { heldTexts(me, friend).size == 2 }
        assertEquals(102L, heldTexts(me, friend)[1]["contentType"])
    }

    /** CH-04: 语音, hold 按住 说话, release: the recording is uploaded and sent as a voice message. */
    @Test
    fun sendVoice() {
        val (me, friend) = openChat()
        grant(Manifest.permission.RECORD_AUDIO)
        tapIcon("语音")
        val hold = node(hasText("按住 说话"))
        hold.performTouchInput { down(center) }
        pump(2500)
        waitText("松开 发送")
        hold.performTouchInput { up() }
        waitUntil("the voice message on the server") { heldTexts(me, friend).size == 2 }
        val sound = heldTexts(me, friend).last()["soundElem"] as Map<*, *>
        assertTrue(sound.toString(), (sound["duration"] as Number).toInt() >= 2)
        assertEquals(4096, URI(sound["sourceUrl"].toString()).toURL().readBytes().size)
    }

    /** CH-01, @ in a group: long-press a member's avatar, pick @name, send; the message names that member. */
    @Test
    fun mentionInGroup() {
        val me = login()
        val friend = makeUser("小红")
        val group = friend.call("POST", "/group/create", mapOf("group_name" to "周末爬山", "member_user_ids" to listOf(me.id)))
            .jsonObject["groupId"]!!.jsonPrimitive.content
        friend.sendText(null, "大家好", group)
        tap("周末爬山")
        waitText("大家好")
        // 小红 has no picture: her avatar is the first letter of her name, beside her message
        val y = node(hasText("大家好")).fetchSemanticsNode().boundsInRoot.center.y
        val letters = compose.onAllNodes(hasText("小"), true)
        val avatar = letters[letters.fetchSemanticsNodes().withIndex().filter { seen(it.value) }.minBy { kotlin.math.abs(it.value.boundsInRoot.center.y - y) }.index]
        avatar.performTouchInput { down(center) }
        pump(800)
        avatar.performTouchInput { up() }
        tap("@小红")
        type("@小红", "@小红 一起去吗")
        tapIcon("发送")
        val held = { runBlocking { Store.locked { Store.table("imMsgs").filter { it["groupID"] == group }.toList() } } }
        waitUntil("the @ message on the server") { held().size == 2 }
        assertEquals(mapOf("text" to "@小红 一起去吗", "atUserList" to listOf(friend.id)), (held()[1]["atTextElem"] as Map<*, *>).filterKeys { it in setOf("text", "atUserList") })
    }

    /** CH-05: add a sticker from the gallery to 喜欢, send it, then delete it from the favourites. */
    @Test
    fun customSticker() {
        val (me, friend) = openChat()
        addPhoto(FakeGallery.photo())
        tapIcon("表情包")
        tap("喜欢")
        tapIcon("添加表情")
        pickPhotos(1, "添加")
        waitUntil("the sticker kept on the server") { runBlocking { Store.locked { Store.table("emojiFavorites").count { it["uid"] == me.id } } } == 1 }
        pump(1000)
        val add = node(hasContentDescription("添加表情")).fetchSemanticsNode().boundsInRoot
        val cells = compose.onAllNodes(hasClickAction(), true)
        val sticker = cells.fetchSemanticsNodes().indexOfFirst { seen(it) && it.boundsInRoot.left >= add.right && kotlin.math.abs(it.boundsInRoot.center.y - add.center.y) < add.height }
        cells[sticker].performClick()
        waitUntil("the sticker sent") { heldTexts(me, friend).size == 2 }
        val url = runBlocking { Store.locked { Store.table("emojiFavorites").first()["url"] } }
        assertTrue((heldTexts(me, friend)[1]["customElem"] as Map<*, *>)["data"].toString().contains("\"emojiUrl\":\"$url\""))
        cells[sticker].performTouchInput { longClick() }
        tap("删除", last = true)
        waitText("已删除")
        assertEquals(0, runBlocking { Store.locked { Store.table("emojiFavorites").size } })
    }

    /**
     * CH-06: ＋ → 位置 opens the map picker; the map page (WebView) hands its bridge the picked point, 确定.
     * Sending needs the map provider's static image, which needs its key and service (README): the user is
     * asked to pick again, and nothing is sent.
     */
    @Test
    fun sendLocation() {
        val (me, friend) = openChat()
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        openPlus("位置")
        waitText("选择地图")
        fun find(v: android.view.View): android.webkit.WebView? = v as? android.webkit.WebView
            ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val bridge = shadowOf(find(compose.activity.window.decorView)!!).getJavascriptInterface("_paopaoBridge") as com.telravo.app.features.webview.NativeBridgeJsInterface
        bridge.callNative("onLocationPicked", """{"latlng":{"lat":31.2397,"lng":121.4998},"poiname":"外滩","poiaddress":"上海市黄浦区中山东一路","province":"上海市","city":"上海市","district":"黄浦区","adcode":"310101"}""", "cb1")
        pump(500)
        tap("确定")
        waitText("位置预览生成失败")
        assertEquals(1, heldTexts(me, friend).size)
    }

    /** CH-07: a friend's location shows as a bubble; tapping it opens the location page. */
    @Test
    fun viewReceivedLocation() {
        val (me, friend) = openChat()
        friend.im("/msg/send", mapOf("recvID" to me.id, "groupID" to "", "message" to mapOf("clientMsgID" to Store.newToken(), "contentType" to 109,
            "createTime" to System.currentTimeMillis(), "locationElem" to mapOf("latitude" to 31.2397, "longitude" to 121.4998,
                "description" to "{\"address\":\"上海市黄浦区中山东一路 外滩\",\"mapURL\":\"\"}"))))
        tap("外滩", exact = false)
        waitText("上海市黄浦区中山东一路 外滩")
        waitUntil("the location page") { !shows("请输入消息...") }
    }

    /** CH-10's rules: a friend's message offers no 撤回; the server refuses to revoke an old one of mine, which stays. */
    @Test
    fun revokeRules() {
        val (me, friend) = openChat()
        longPress("在吗")
        waitText("引用")
        assertFalse(shows("撤回"))
        tap("复制")
        type("请输入消息...", "早上好")
        tapIcon("发送")
        waitUntil("the message on the server") { heldTexts(me, friend).size == 2 }
        runBlocking { Store.locked { Store.table("imMsgs").last()["sendTime"] = System.currentTimeMillis() - 20 * 60_000 } }
        longPress("早上好")
        tap("撤回")
        pump(1500)
        assertTrue(shows("早上好") && !shows("撤回了一条消息"))
        assertEquals(101L, heldTexts(me, friend)[1]["contentType"])
    }

    /** CH-01's rule: a text of blanks offers no 发送, and nothing is sent. */
    @Test
    fun blankTextNotSent() {
        val (me, friend) = openChat()
        type("请输入消息...", "   ")
        pump(300)
        assertTrue(compose.onAllNodes(hasContentDescription("发送"), true).fetchSemanticsNodes().none { seen(it) })
        assertEquals(1, heldTexts(me, friend).size)
    }

    /** CH-01 in a group the owner has muted: a member's input bar says so instead of taking text. */
    @Test
    fun mutedGroupCannotSend() {
        val me = login()
        val owner = makeUser("群主")
        val group = owner.call("POST", "/group/create", mapOf("group_name" to "安静群", "member_user_ids" to listOf(me.id)))
            .jsonObject["groupId"]!!.jsonPrimitive.content
        owner.sendText(null, "都别说话", group)
        owner.call("POST", "/group/manager/editConfigSpeak", mapOf("groupId" to group, "configSpeak" to "N"))
        tap("安静群")
        waitText("全员禁言中")
        assertFalse(shows("请输入消息..."))
    }
}
