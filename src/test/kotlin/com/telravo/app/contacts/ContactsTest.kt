package com.telravo.app.contacts

import com.telravo.app.AppTest
import com.telravo.app.TestUser
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import kotlinx.serialization.json.jsonArray
import org.junit.Test

/** Contacts, friends, follows and search jobs (CT-xx), each walked from the start as a user would. */
class ContactsTest : AppTest() {
    /** [a] and [b] become friends through the server: b asks, a agrees. */
    private fun befriend(a: TestUser, b: TestUser) {
        b.call("POST", "/friend/apply", mapOf("userId" to a.id, "reason" to "hi"))
        val id = a.call("GET", "/friend/applyList").let { (it as kotlinx.serialization.json.JsonArray)[0] }
        a.call("POST", "/friend/applyAgree", mapOf("apply_id" to (id as kotlinx.serialization.json.JsonObject)["applyId"].toString()))
    }

    /** CT-01: 我的 → 好友 → the A–Z list shows the friend → the friend's profile opens. */
    @Test
    fun browseFriendsAndOpenOne() {
        val me = login()
        befriend(me, makeUser("Alice"))
        tap("我的")
        tap("好友")
        tap("通讯录")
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
        tap("黑名单")
        waitText("Bob")
        tap("取消拉黑")
        tap("确定")
        waitText("暂无拉黑好友")
        assertEquals(false, me.call("GET", "/friend/checkBlack/${bob.id}").jsonObject["is_black"]!!.jsonPrimitive.boolean)
    }

    /** CT-03: 通讯录 → 群聊 lists my groups → tapping one opens its chat. */
    @Test
    fun browseGroupsAndOpenOne() {
        val me = login()
        me.call("POST", "/group/create", mapOf("group_name" to "周末爬山", "member_user_ids" to listOf(makeUser("Bob").id)))
        tap("我的")
        tap("好友")
        tap("群聊")
        waitText("2 位成员")
        tap("周末爬山")
        waitText("和 周末爬山 开始聊天吧")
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
        tapLast("关注")
        waitText("已关注")
        waitUntil("the follow stored") { me.call("GET", "/friend/checkFollow/${bob.id}").jsonObject["is_followed"]!!.jsonPrimitive.boolean }
        tapLast("已关注")
        waitUntil("the follow dropped") { !me.call("GET", "/friend/checkFollow/${bob.id}").jsonObject["is_followed"]!!.jsonPrimitive.boolean }
        waitUntil("关注 again") { !shows("已关注") }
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
        tap("黑名单")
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

    /** 消息 ＋ → 添加好友 → search [user] by number → their profile. */
    private fun openProfileBySearch(user: TestUser) {
        val no = user.call("GET", "/mine/getInfo").jsonObject["userNo"]!!.jsonPrimitive.content
        node(hasContentDescription("添加")).performClick()
        tap("添加好友")
        type("搜索", no)
        tap(user.call("GET", "/mine/getInfo").jsonObject["nickname"]!!.jsonPrimitive.content)
        waitText(no)
    }

    /** Taps the last visible node showing exactly [text] (a button below a label of the same text). */
    private fun tapLast(text: String) {
        waitText(text)
        val all = compose.onAllNodes(hasText(text), useUnmergedTree = true)
        val i = all.fetchSemanticsNodes().indexOfLast { it.boundsInRoot.width > 0f }
        all[i].performClick()
        pump(300)
    }

    /** Scrolls the page to the node showing [text] (below the fold) and taps it. */
    private fun scrollTap(text: String) {
        waitUntil("\"$text\" composed") { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasText(text)).onLast().performScrollTo().performClick()
        pump(300)
    }
}
