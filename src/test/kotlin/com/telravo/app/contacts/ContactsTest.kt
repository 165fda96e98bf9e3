package com.telravo.app.contacts

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.test.core.app.ApplicationProvider
import com.telravo.app.AppTest
import com.telravo.app.PNG
import com.telravo.app.TestUser
import com.telravo.stub.Store
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Contacts, friends, follows and search jobs (CT-xx), each walked from the start as a user would. */
class ContactsTest : AppTest() {
    /** CT-01: 我的 → 好友 → the A–Z list shows the friend → the friend's profile opens. */
    @Test
    fun browseFriendsAndOpenOne() {
        val me = login()
        befriend(me, makeUser("Alice"))
        tap("我的")
        tap("好友")
        tap("通讯录", last = true)
        tap("Alice")
        waitText("发信息")
    }

    /** CT-02: 通讯录 → 黑名单 shows the blocked user → 取消拉黑 → confirmed: the row goes, the server drops the block. */
    @Test
    fun unblockFromBlacklist() {
        val me = login()
        val bob = makeUser("Bob")
        me.call("POST", "/friend/addBlack", mapOf("friend_id" to bob.id))
        tap("我的")
        tap("好友")
        tap("黑名单", last = true)
        waitText("Bob")
        tap("取消拉黑")
        tap("确定")
        waitText("暂无拉黑好友")
        assertEquals(false, me.call("GET", "/friend/checkBlack/${bob.id}").jsonObject["is_black"]!!.jsonPrimitive.boolean)
    }

    /**
     * CT-03: 通讯录 → 群聊 lists my groups, a VIP owner's name in purple; renamed meanwhile, it keeps
     * the purple → tapping one opens its chat.
     */
    @Test
    fun browseGroupsAndOpenOne() {
        val me = login()
        val vip = me.call("POST", "/vip/orders", mapOf("package_id" to "1", "pay_method" to "alipay"))
        server.markPaid(vip.jsonObject["merchant_order_no"]!!.jsonPrimitive.content)
        me.call("GET", "/mine/getInfo") // the server reckons the VIP standing as the profile is read
        val gid = me.call("POST", "/group/create", mapOf("group_name" to "周末爬山", "member_user_ids" to listOf(makeUser("Bob").id)))
            .jsonObject["groupId"]!!.jsonPrimitive.content
        tap("我的")
        tap("好友")
        tap("群聊", last = true)
        waitText("2 位成员")
        me.call("POST", "/group/manager/editGroupName", mapOf("groupId" to gid, "groupName" to "周末去爬山"))
        waitText("周末去爬山")
        val layout = mutableListOf<TextLayoutResult>()
        node(hasText("周末去爬山")).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layout) }
        assertEquals(Color(0xFFA855F7), layout.first().layoutInput.style.color)
        tap("周末去爬山")
        waitText("和 周末去爬山 开始聊天吧")
    }

    /** CT-04: 消息 ＋ → 添加好友 → search by number → 添加: the request waits on the server for the other user. */
    @Test
    fun searchUserAndAddFriend() {
        val me = login()
        val bob = makeUser("Bob")
        val no = bob.call("GET", "/mine/getInfo").jsonObject["userNo"]!!.jsonPrimitive.content
        node(hasContentDescription("添加")).performClick()
        tap("添加好友")
        type("搜索", no)
        waitText("Bob")
        tap("添加")
        waitText("等待验证")
        val sent = bob.call("GET", "/friend/applyList").jsonArray.single().jsonObject
        assertEquals(me.id, sent["fromUserId"]!!.jsonPrimitive.content)
    }

    /** CT-05: a user found by number → the profile shows their name, number and their public post. */
    @Test
    fun viewUserProfileWithPosts() {
        login()
        val bob = makeUser("Bob")
        bob.call("POST", "/circle/posts", mapOf("content" to "今天天气不错"))
        openProfileBySearch(bob)
        waitText("今天天气不错")
    }

    /** CT-06: 互动通知 lists two friend requests → 同意 one, 拒绝 the other: one friend made, the other refused on the server. */
    @Test
    fun acceptAndRejectFriendRequests() {
        val me = login()
        val bob = makeUser("Bob"); val carl = makeUser("Carl")
        bob.call("POST", "/friend/apply", mapOf("userId" to me.id, "reason" to "我是Bob"))
        carl.call("POST", "/friend/apply", mapOf("userId" to me.id, "reason" to "我是Carl"))
        tap("互动通知")
        waitText("我是Bob")
        tap("同意") // Carl's, the newest
        waitUntil("Carl accepted") { texts().count { it == "同意" } == 1 }
        tap("拒绝")
        waitText("已拒绝")
        assertEquals(listOf(carl.id), me.call("GET", "/friend/list").jsonArray.map { it.jsonObject["userId"]!!.jsonPrimitive.content })
        assertEquals("3", bob.call("GET", "/friend/sentApplicationList").jsonArray.single().jsonObject["status"]!!.jsonPrimitive.content)
    }

    /** CT-07: a user's profile → 关注 → 已关注, the server holds the follow → 已关注 again → unfollowed. */
    @Test
    fun followAndUnfollowFromProfile() {
        val me = login()
        val bob = makeUser("Bob")
        openProfileBySearch(bob)
        tap("关注", last = true)
        waitUntil("已关注 on the button") { "已关注" in texts() }
        waitUntil("the follow stored") { me.call("GET", "/friend/checkFollow/${bob.id}").jsonObject["is_followed"]!!.jsonPrimitive.boolean }
        tap("已关注", last = true)
        waitUntil("the follow dropped") { !me.call("GET", "/friend/checkFollow/${bob.id}").jsonObject["is_followed"]!!.jsonPrimitive.boolean }
        waitUntil("关注 again") { "已关注" !in texts() }
    }

    /** CT-07 from the feed: 发现 → ＋ on one of Bob's posts follows him, and his other post drops its ＋ as well. */
    @Test
    fun followFromFeedMarksEveryPostOfTheAuthor() {
        val me = login()
        val bob = makeUser("Bob")
        bob.call("POST", "/circle/posts", mapOf("content" to "第一条"))
        bob.call("POST", "/circle/posts", mapOf("content" to "第二条"))
        tap("发现")
        waitUntil("a post of Bob's") { "第一条" in texts() || "第二条" in texts() }
        tap("+")
        waitUntil("the follow stored") { me.call("GET", "/friend/checkFollow/${bob.id}").jsonObject["is_followed"]!!.jsonPrimitive.boolean }
        val other = if ("第一条" in texts()) "第二条" else "第一条"
        repeat(4) { if (other !in texts()) { compose.onAllNodes(isRoot()).onLast().performTouchInput { swipeUp(bottom * 0.8f, bottom * 0.2f, 300) }; pump(800) } }
        waitText(other)
        assert("+" !in texts())
        tap("消息")
    }

    /** CT-08: 新增粉丝 lists the new fan → 回关 → 互相关注 and the server holds the follow; 我的 → 关注 lists them. */
    @Test
    fun fansAndFollowingLists() {
        val me = login()
        val bob = makeUser("Bob")
        bob.call("POST", "/friend/follow", mapOf("userId" to me.id))
        tap("新增粉丝")
        waitText("Bob")
        tap("回关")
        waitText("互相关注")
        waitUntil("the follow stored") { me.call("GET", "/friend/checkFollow/${bob.id}").jsonObject["is_followed"]!!.jsonPrimitive.boolean }
        node(hasContentDescription("返回")).performClick()
        tap("我的")
        tap("关注")
        waitText("Bob")
    }

    /** CT-09: 黑名单 → a blocked friend's profile → 取消拉黑 (the server drops the block) → 设置 → 删除用户 → 确定: no longer friends on either side. */
    @Test
    fun unblockThenDeleteFriendFromProfile() {
        val me = login()
        val bob = makeUser("Bob")
        befriend(me, bob)
        me.call("POST", "/friend/addBlack", mapOf("friend_id" to bob.id))
        tap("我的")
        tap("好友")
        tap("黑名单", last = true)
        tap("Bob")
        tap("取消拉黑")
        waitText("发信息")
        waitUntil("the block dropped") { !me.call("GET", "/friend/checkBlack/${bob.id}").jsonObject["is_black"]!!.jsonPrimitive.boolean }
        node(hasContentDescription("设置")).performClick()
        scrollTap("删除用户")
        tap("确定")
        waitUntil("the friend deleted") { bob.call("GET", "/friend/list").jsonArray.isEmpty() }
        assertEquals(0, me.call("GET", "/friend/list").jsonArray.size)
    }

    /**
     * CT-10: a user's profile → 设置 → 举报用户 → a reason, a description and a photo from the gallery
     * → 提交举报: the server holds the report; opening the page again says it can't be reported twice.
     */
    @Test
    fun reportUser() {
        val me = login()
        val bob = makeUser("Bob")
        befriend(me, bob)
        addPhoto()
        addPhoto(PNG + 0.toByte()) // newest, so first in the picker
        tap("我的")
        tap("好友")
        tap("通讯录", last = true)
        tap("Bob")
        node(hasContentDescription("设置")).performClick()
        scrollTap("举报用户")
        tap("垃圾广告")
        type("请描述具体情况", "一直发广告")
        scrollTap("+ 添加图片")
        // the first picture is taken out while both upload (their upload tokens wait on the server)
        runBlocking { Store.locked { pickPhotos(2, "添加"); tap("✕") } }
        pump(2000) // the photo uploads
        scrollTap("提交举报")
        waitUntil("the report stored") { runBlocking { Store.locked { Store.table("reports").toList() } }.any { it["uid"] == me.id && it["target_id"] == bob.id } }
        val report = runBlocking { Store.locked { Store.table("reports").single() } }
        assertEquals(listOf("user", "一直发广告"), listOf(report["type"], report["content"]))
        assertEquals(PNG.size, java.net.URL(report["images"].toString()).readBytes().size) // the kept picture alone
        node(hasContentDescription("返回")).performClick()
        pump(300)
        scrollTap("举报用户")
        waitText("暂时不能举报")
    }

    /** CT-11: 发现 → 搜索 → a word → the 综合 results show the matching post; 动态 → 视频 keeps only posts with a video. */
    @Test
    fun unifiedSearchFindsPost() {
        login()
        makeUser("Bob").call("POST", "/circle/posts", mapOf("content" to "周末去爬山"))
        makeUser("Carl").call("POST", "/circle/posts", mapOf("content" to "今天吃火锅"))
        makeUser("Dan").call("POST", "/circle/posts", mapOf("content" to "爬山的视频", "videos" to listOf("http://127.0.0.1:$port/oss/hotpot.mp4")))
        tap("发现")
        node(hasContentDescription("搜索")).performClick()
        type("搜索动态、语聊、短剧、团购、商品", "爬山")
        tap("搜索", last = true)
        waitText("周末去爬山")
        assert(!shows("今天吃火锅"))
        // 动态 → 视频 leaves out the post without a video (the pager settles first: a tap while it slides is lost)
        tap("动态")
        pump(1000)
        tap("视频")
        waitUntil("the video post alone") { shows("爬山的视频") && !shows("周末去爬山") }
        // The home keeps its tab between tests in one JVM: leave it on 消息, where the app starts.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        tap("消息")
    }

    /**
     * CT-11: 动态 → 视频 shows 20 of 25; at the list's end, while the next page is on its way, 图片 is
     * picked: its first page shows 20 of 25 with the end still in view, and the rest follows.
     */
    @Test
    fun unifiedSearchPagesOnAfterFilterChange() {
        login()
        val bob = makeUser("Bob")
        repeat(25) {
            bob.call("POST", "/circle/posts", mapOf("content" to "爬山视频$it", "videos" to listOf("http://127.0.0.1:$port/oss/hotpot.mp4")))
            bob.call("POST", "/circle/posts", mapOf("content" to "爬山图片$it", "images" to listOf("http://127.0.0.1:$port/oss/x.png")))
        }
        tap("发现")
        node(hasContentDescription("搜索")).performClick()
        type("搜索动态、语聊、短剧、团购、商品", "爬山")
        tap("搜索", last = true)
        tap("动态")
        pump(1000)
        tap("视频")
        waitUntil("the video posts alone") { shows("爬山视频") && !shows("爬山图片") }
        val spinner = androidx.compose.ui.test.hasProgressBarRangeInfo(androidx.compose.ui.semantics.ProgressBarRangeInfo.Indeterminate)
        fun spinning() = compose.onAllNodes(spinner).fetchSemanticsNodes().any { seen(it) }
        // the server answers only once both the next video page and 图片 are asked for
        runBlocking { Store.locked { repeat(10) { if (!spinning()) scrollDown(3000f) }; tap("图片") } }
        waitUntil("the second page of pictures") { shows("爬山图片") && !spinning() }
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        tap("消息")
    }

    /** 消息 ＋ → 添加好友 → search [user] by number → their profile. */
    private fun openProfileBySearch(user: TestUser) {
        val no = user.call("GET", "/mine/getInfo").jsonObject["userNo"]!!.jsonPrimitive.content
        node(hasContentDescription("添加")).performClick()
        tap("添加好友")
        type("搜索", no)
        tap(user.call("GET", "/mine/getInfo").jsonObject["nickname"]!!.jsonPrimitive.content)
        waitText(no)
    }

    /** Swipes the page up until [text] shows (below the fold), then taps it. */
    private fun scrollTap(text: String) {
        repeat(8) {
            if (text in texts()) return@repeat
            // A slow, short swipe: a fling would carry the page past the row.
            compose.onAllNodes(isRoot()).onLast().performTouchInput { swipeUp(bottom * 0.7f, bottom * 0.45f, 800) }
            pump(300)
        }
        tap(text, last = true)
    }
}
