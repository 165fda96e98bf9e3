package com.telravo.app.call

import com.telravo.app.AppTest
import com.telravo.app.TestUser
import com.telravo.stub.Store
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsProperties
import org.junit.Before
import com.telravo.app.features.rtc.GroupCallManager
import com.telravo.app.features.rtc.RtcCallManager
import android.Manifest
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.performClick
import java.net.HttpURLConnection
import java.net.URI

/** Call jobs (RT-xx): signalling through the stand-in server and the IM stand-in, the call screens. */
class CallTest : AppTest() {
    private val friendName = "小李"

    /** Robolectric keeps the call managers between tests; a test may end in the middle of a call. */
    @Before
    fun noCallLeft() { RtcCallManager.reset(); GroupCallManager.reset() }

    /** Calls the IM part as [user]'s IM SDK would (its own token, no signing); returns `data`. */
    private fun im(user: TestUser, path: String, body: String): String {
        val token = imTokens.getOrPut(user.id) { user.call("GET", "/auth/imToken").jsonObject["token"]!!.jsonPrimitive.content }
        val conn = URI("http://127.0.0.1:$port$path").toURL().openConnection() as HttpURLConnection
        conn.requestMethod = "POST"; conn.doOutput = true
        conn.setRequestProperty("token", token); conn.setRequestProperty("Content-Type", "application/json")
        conn.outputStream.use { it.write(body.toByteArray()) }
        val env = Json.parseToJsonElement(conn.inputStream.use { it.readBytes().decodeToString() }).jsonObject
        assertEquals(env.toString(), "0", env["errCode"]!!.jsonPrimitive.content)
        return env["data"].toString()
    }
    private val imTokens = mutableMapOf<String, String>()

    private fun sendText(from: TestUser, to: TestUser, text: String) = im(from, "/im/msg/send",
        """{"recvID":"${to.id}","groupID":"","message":{"clientMsgID":"c${System.nanoTime()}","contentType":101,"textElem":{"content":"$text"},"content":"{\"content\":\"$text\"}"}}""")

    /** Taps the chat input bar's ＋ (the lowest "更多" on the screen; the top bar has one too). */
    private fun openPlusPanel() {
        val all = compose.onAllNodes(hasContentDescription("更多"), useUnmergedTree = true)
        val i = all.fetchSemanticsNodes().withIndex().filter { it.value.boundsInRoot.height > 0f }.maxBy { it.value.boundsInRoot.bottom }.index
        all[i].performClick(); pump(300)
    }

    private fun rooms(): List<Map<String, Any?>> = runBlocking { Store.locked { Store.table("rtcRooms").map { it.toMap() } } }

    /** The call signal [from]'s app sends over IM (a custom message, as RtcCallManager.sendSignal does). */
    private fun signal(from: TestUser, to: TestUser, room: Map<String, Any?>, action: String) {
        val data = """{"roomID":"${room["roomID"]}","callType":"${room["callType"]}","inviterID":"${room["inviterID"]}","action":"$action"}"""
        val quoted = Json.encodeToString(kotlinx.serialization.json.JsonPrimitive.serializer(), kotlinx.serialization.json.JsonPrimitive(data))
        im(from, "/im/msg/send", """{"recvID":"${to.id}","groupID":"","message":{"clientMsgID":"c${System.nanoTime()}","contentType":110,"customElem":{"data":$quoted,"extension":"","description":""}}}""")
    }

    /** Logs in with the microphone and camera granted (the device's edge), with a friend who has written first. */
    private fun loginWithFriend(): Pair<TestUser, TestUser> {
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        val me = login("主叫")
        val friend = makeUser(friendName)
        befriend(friend, me)
        sendText(friend, me, "在吗")
        return me to friend
    }

    /** Opens the chat with the friend and starts a voice call from ＋ → 音视频通话. */
    private fun callFromChat() {
        tap(friendName)
        waitText("在吗")
        openPlusPanel()
        tap("音视频通话")
        tap("语音通话")
    }

    /** The friend's app calls me: the server's invite (1101), then its own invite signal over IM. */
    private fun friendCalls(friend: TestUser, me: TestUser): Map<String, Any?> {
        friend.call("POST", "/rtc/initiate_call", mapOf("inviteeIDs" to listOf(me.id), "callType" to "voice", "sessionType" to 1))
        val room = rooms().last()
        signal(friend, me, room, "invite")
        return room
    }

    /** RT-01: from a 1:1 chat, ＋ → 音视频通话 → 语音通话; the callee answers, then hangs up, which ends it here. */
    @Test
    fun startVoiceCall() {
        val (me, friend) = loginWithFriend()
        callFromChat()
        waitText("正在等待对方接受语音通话邀请")
        waitUntil("the room on the server") { rooms().isNotEmpty() }
        val room = rooms().last()
        assertEquals(me.id, room["inviterID"]); assertEquals(setOf(friend.id), room["invitees"])
        // The callee's app answers: the server first, then the accept signal over IM.
        friend.call("POST", "/rtc/answer_call", mapOf("roomID" to room["roomID"]))
        signal(friend, me, room, "accept")
        waitText("00:0")
        assertTrue(shows("挂断"))
        friend.call("POST", "/rtc/hangup_call", mapOf("roomID" to room["roomID"]))
        signal(friend, me, room, "hangup")
        waitUntil("back in the chat") { shows("在吗") && !shows("挂断") }
        waitUntil("this side released the room") { me.id !in (rooms().last()["joined"] as Set<*>) }
        assertEquals(false, rooms().last()["active"])
    }

    /** A call to a friend who is in another call fails on the server, and the call page says so. */
    @Test
    fun callToBusyFriendFails() {
        val (_, friend) = loginWithFriend()
        val other = makeUser("老张")
        befriend(other, friend)
        other.call("POST", "/rtc/initiate_call", mapOf("inviteeIDs" to listOf(friend.id), "callType" to "voice", "sessionType" to 1))
        friend.call("POST", "/rtc/answer_call", mapOf("roomID" to rooms().last()["roomID"]))
        callFromChat()
        waitText("呼叫失败")
        assertEquals(1, rooms().size)
    }

    /** RT-01, cancelled at the microphone prompt: allowing it afterwards leaves no room open (which would keep me busy). */
    @Test
    fun cancelCallAtPermissionPrompt() {
        loginWithFriend()
        shadowOf(compose.activity.application).denyPermissions(Manifest.permission.RECORD_AUDIO)
        callFromChat()
        waitText("权限申请")
        tap("取消")
        tap("允许")
        val asked = shadowOf(compose.activity).lastRequestedPermission
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        compose.runOnUiThread { compose.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0)) }
        waitUntil("the room made") { rooms().isNotEmpty() }
        waitUntil("the room released") { rooms().none { it["active"] == true } }
    }

    /** RT-02: the friend calls; the call page rings, 接听 joins the room and 挂断 ends it on the server. */
    @Test
    fun answerIncomingCall() {
        val (me, friend) = loginWithFriend()
        val room = friendCalls(friend, me)
        waitText("邀请你语音通话")
        assertTrue(shows(friendName))
        tap("接听")
        waitUntil("joined on the server") { me.id in (rooms().last()["joined"] as Set<*>) }
        waitText("挂断")
        waitUntil("the accept signal sent to the caller") { sentSignals(me).any { "\"accept\"" in it } }
        node(hasContentDescription("挂断")).performClick()
        waitUntil("the room ended") { rooms().last()["active"] == false }
        waitUntil("the call page gone") { !shows("挂断") }
        assertEquals(room["roomID"], rooms().last()["roomID"])
    }

    /** RT-02, rejecting: 拒绝 ends the room on the server and tells the caller. */
    @Test
    fun rejectIncomingCall() {
        val (me, friend) = loginWithFriend()
        friendCalls(friend, me)
        tap("拒绝")
        waitUntil("the room ended") { rooms().last()["active"] == false }
        assertTrue((rooms().last()["invitees"] as Set<*>).isEmpty())
        waitUntil("the reject signal sent to the caller") { sentSignals(me).any { "\"reject\"" in it } }
        waitUntil("the call page gone") { !shows("接听") }
    }

    /** RT-05: 收起 leaves the call running in a floating window over the chat; tapping it returns to the call. */
    @Test
    fun minimiseCallToFloatingWindow() {
        loginWithFriend()
        callFromChat()
        waitText("正在等待对方接受语音通话邀请")
        node(hasContentDescription("收起")).performClick()
        pump(300)
        waitText("正在呼叫…")
        assertTrue(shows("请输入消息"))
        // the window's own click (a finger on its middle may land on its 挂断)
        node(hasText("正在呼叫…", substring = true), unmerged = false).performSemanticsAction(SemanticsActions.OnClick)
        pump(300)
        waitText("正在等待对方接受语音通话邀请")
        assertTrue(!shows("正在呼叫…"))
        assertEquals(true, rooms().last()["active"])
    }

    /** A group of me, the friend and [more], made on the server by me, in which the friend writes first. */
    private fun groupWithFriend(me: TestUser, friend: TestUser, vararg more: TestUser): String {
        val gid = me.call("POST", "/group/create", mapOf("group_name" to "通话群", "member_user_ids" to listOf(friend.id) + more.map { it.id }))
            .jsonObject["groupId"]!!.jsonPrimitive.content
        im(friend, "/im/msg/send", """{"recvID":"","groupID":"$gid","message":{"clientMsgID":"c${System.nanoTime()}","contentType":101,"textElem":{"content":"开会了"},"content":"{\"content\":\"开会了\"}"}}""")
        return gid
    }

    /** RT-03: group chat → ＋ → 音视频通话 → 语音通话 opens the call; ＋ in the call picks a member, who is invited and joins. */
    @Test
    fun startGroupCallAndPickMember() {
        val (me, friend) = loginWithFriend()
        val gid = groupWithFriend(me, friend)
        tap("通话群")
        waitText("开会了")
        openPlusPanel()
        tap("音视频通话")
        tap("语音通话")
        waitUntil("the group room on the server") { rooms().any { it["groupID"] == gid && it["inviterID"] == me.id } }
        val room = rooms().last()
        // the grid's last cell is the ＋ that opens the member picker
        addMemberCell().performClick(); pump(300)
        waitText("邀请成员语音通话")
        tap(friendName, last = true)
        tap("邀请(1)")
        waitUntil("the invite sent to the friend") { sentSignals(me).any { "\"invite\"" in it && friend.id in it } }
        friend.call("POST", "/rtc/answer_call", mapOf("roomID" to room["roomID"]))
        groupSignal(friend, gid, room, "accept")
        waitUntil("the friend shown in the call") { shows(friendName) && !shows("邀请成员") }
        assertTrue(friend.id in (rooms().last()["joined"] as Set<*>))
        node(hasContentDescription("挂断")).performClick()
        waitUntil("me out of the room") { me.id !in (rooms().last()["joined"] as Set<*>) }
        waitUntil("the call page gone") { !shows("挂断") }
    }

    /** RT-04: the friend calls the group; the group call page rings (another invitee joining and leaving doesn't end it) and 接听 joins the room. */
    @Test
    fun joinIncomingGroupCall() {
        val (me, friend) = loginWithFriend()
        val other = makeUser("老王")
        val gid = groupWithFriend(me, friend, other)
        friend.call("POST", "/rtc/initiate_call", mapOf("groupID" to gid, "inviteeIDs" to listOf(me.id, other.id), "callType" to "voice", "sessionType" to 2))
        waitText("邀请你加入群语音通话")
        val room = rooms().last()
        other.call("POST", "/rtc/answer_call", mapOf("roomID" to room["roomID"]))
        other.call("POST", "/rtc/hangup_call", mapOf("roomID" to room["roomID"]))
        groupSignal(other, gid, room, "hangup")
        pump(1500)
        tap("接听")
        waitUntil("joined on the server") { me.id in (rooms().last()["joined"] as Set<*>) }
        waitUntil("the accept signal sent to the group") { sentSignals(me).any { "\"accept\"" in it && gid in it } }
        waitText("挂断")
        node(hasContentDescription("挂断")).performClick()
        waitUntil("me out of the room") { me.id !in (rooms().last()["joined"] as Set<*>) }
        waitUntil("the call page gone") { !shows("挂断") }
    }

    /** RT-04, rejecting: 拒绝 leaves the group room, which ends when nobody else is invited. */
    @Test
    fun rejectIncomingGroupCall() {
        val (me, friend) = loginWithFriend()
        val gid = groupWithFriend(me, friend)
        friend.call("POST", "/rtc/initiate_call", mapOf("groupID" to gid, "inviteeIDs" to listOf(me.id), "callType" to "voice", "sessionType" to 2))
        tap("拒绝")
        waitUntil("the room ended") { rooms().last()["active"] == false }
        assertTrue(me.id !in (rooms().last()["joined"] as Set<*>))
        waitUntil("the call page gone") { !shows("接听") }
    }

    /** The ＋ cell of the call's member grid: clickable, square, and showing no text nor described icon. */
    private fun addMemberCell() = compose.onAllNodes(androidx.compose.ui.test.hasClickAction(), useUnmergedTree = true).let { all ->
        val nodes = all.fetchSemanticsNodes()
        val i = nodes.indexOfLast { n -> seen(n) && n.children.none { it.config.contains(SemanticsProperties.Text) || it.config.contains(SemanticsProperties.ContentDescription) } &&
            kotlin.math.abs(n.boundsInRoot.width - n.boundsInRoot.height) < 2f && n.boundsInRoot.width > 100f }
        all[i]
    }

    /** A call status signal the friend's app sends to the group (GroupCallManager.sendSignal). */
    private fun groupSignal(from: TestUser, gid: String, room: Map<String, Any?>, action: String) {
        val data = """{"roomID":"${room["roomID"]}","callType":"${room["callType"]}","inviterID":"${room["inviterID"]}","action":"$action","groupID":"$gid"}"""
        val quoted = Json.encodeToString(kotlinx.serialization.json.JsonPrimitive.serializer(), kotlinx.serialization.json.JsonPrimitive(data))
        im(from, "/im/msg/send", """{"recvID":"","groupID":"$gid","message":{"clientMsgID":"c${System.nanoTime()}","contentType":110,"customElem":{"data":$quoted,"extension":"","description":""}}}""")
    }

    /** The custom messages [user] has sent over IM (the call signals), as the server holds them. */
    private fun sentSignals(user: TestUser): List<String> = runBlocking {
        Store.locked { Store.table("imMsgs").filter { it["sendID"] == user.id && it["contentType"].toString() == "110" }.map { it.toString() } }
    }
}
