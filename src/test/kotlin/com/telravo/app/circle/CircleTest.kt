package com.telravo.app.circle

import com.telravo.app.AppTest
import com.telravo.app.TestUser
import com.telravo.stub.Store
import com.telravo.stub.Wallet
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Circle jobs (CI-xx) of the 发现 tab, each walked from the start as a user would. */
class CircleTest : AppTest() {
    private fun post(author: TestUser, content: String, extra: Map<String, Any?> = emptyMap()): String =
        author.call("POST", "/circle/posts", mapOf("content" to content, "visibility" to "public") + extra)
            .jsonObject["id"]!!.jsonPrimitive.content

    /** CI-01: 发现 shows the recommended feed full screen; a post seen for 5 s counts a view on the server; the chosen top tab stays after 消息 and back. */
    @Test
    fun browseFeed() {
        val author = makeUser("作者甲")
        val id = post(author, "今天天气很好")
        login()
        tap("发现")
        waitText("@作者甲")
        waitText("今天天气很好")
        pump(5_500)
        waitUntil("the view counted") { runBlocking { Store.locked { Store.table("posts").first { it["id"] == id }["views"] } } == 1 }
        tap("关注")
        waitText("先去「推荐」看看")
        tap("消息")
        tap("发现")
        waitText("先去「推荐」看看")
    }

    private fun comment(user: TestUser, postId: String, content: String, parent: String = "0"): String =
        user.call("POST", "/circle/posts/$postId/comments", mapOf("content" to content, "parent_id" to parent))
            .jsonObject["id"]!!.jsonPrimitive.content

    private fun <T> state(read: () -> T): T = runBlocking { Store.locked { read() } }

    private fun described(desc: String) = compose.onAllNodes(hasContentDescription(desc), true).fetchSemanticsNodes().any { it.boundsInRoot.width > 0f }

    private fun balance(user: TestUser) = state { Wallet.cents(user.id) }

    /** Types the pay password 888888 on the password sheet's keypad. */
    private fun payPassword() = repeat(6) { tap("8", last = true) }

    /**
     * Fills the comment field as typing does, but leaves it unfocused: the test's effect dispatcher
     * resumes the app's coroutines off the main thread, where a focused field can't be cleared.
     */
    private fun fieldsEmpty() = compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes()
        .all { it.config.getOrNull(SemanticsProperties.EditableText)?.text.isNullOrEmpty() }

    private fun enterComment(text: String) =
        node(hasSetTextAction()).performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(text)) }

    private fun postRec(id: String) = state { Store.table("posts").first { it["id"] == id } }

    /** CI-02: the comment icon opens the post's detail; a thread shows two replies, then all of them. */
    @Test
    fun readCommentsAndReplies() {
        val author = makeUser("作者甲")
        val other = makeUser("路人乙")
        val id = post(author, "周末去爬山")
        val c = comment(other, id, "带上我")
        listOf("好啊", "几点出发", "早上八点").forEach { comment(author, id, it, c) }
        login()
        tap("发现")
        waitText("周末去爬山")
        node(hasContentDescription("4")).performClick()
        waitText("动态详情")
        waitText("带上我")
        waitText("几点出发")
        assertFalse(shows("早上八点"))
        tap("展开3条回复")
        waitText("早上八点")
    }

    /** CI-03: the heart likes the post and likes it no more on a second tap; the server holds each. */
    @Test
    fun likeAndUnlike() {
        val author = makeUser("作者甲")
        val id = post(author, "新开的面馆")
        val me = login()
        tap("发现")
        waitText("新开的面馆")
        node(hasContentDescription("0")).performClick()
        waitUntil("liked") { described("1") && state { me.id in (Store.table("posts").first { it["id"] == id }["likes"] as Set<*>) } }
        node(hasContentDescription("1")).performClick()
        waitUntil("unliked") { state { (Store.table("posts").first { it["id"] == id }["likes"] as Set<*>).isEmpty() } }
    }

    /** CI-04: comment on a post with a photo, reply to a comment, delete the own comment; report the commenter. */
    @Test
    fun commentReplyDeleteReport() {
        val author = makeUser("作者甲")
        val other = makeUser("路人乙")
        val id = post(author, "新书推荐")
        comment(other, id, "已经买了")
        val me = login()
        tap("发现")
        waitText("新书推荐")
        node(hasContentDescription("1")).performClick()
        waitText("已经买了")
        addPhoto()
        tap("+")
        pickPhotos(1, "完成")
        enterComment("写得真好")
        tap("发送")
        waitUntil("my comment listed") { shows("写得真好") && fieldsEmpty() }
        val mine = state { Store.table("comments").first { it["user_id"] == me.id } }
        assertEquals("0", mine["parent_id"])
        assertEquals(1, (mine["images"] as List<*>).size)
        tap(" · 回复", exact = false)
        waitText("回复 @")
        enterComment("同感")
        tap("发送")
        waitUntil("the reply stored") { state { Store.table("comments").any { it["content"] == "同感" && it["parent_id"] != "0" } } }
        tap("删除")
        if (shows("确定")) tap("确定")
        waitUntil("the comment deleted") { state { Store.table("comments").any { it["id"] == mine["id"] && it["deleted"] == true } } }
        tap(" · 举报", exact = false)
        waitText("提交举报")
    }

    /** CI-05: 我的 → 我的动态 → 发布动态: text and a photo from the gallery, for friends only; the server holds it so. */
    @Test
    fun publishPost() {
        val me = login()
        tap("我的")
        tap("我的动态")
        node(hasContentDescription("发布动态")).performClick()
        type("分享新鲜事…", "第一次发动态")
        addPhoto()
        tap("＋")
        pickPhotos(1, "完成")
        tap("好友可见")
        tap("发布")
        waitUntil("the post stored") { state { Store.table("posts").any { it["user_id"] == me.id } } }
        val p = state { Store.table("posts").first { it["user_id"] == me.id } }
        assertEquals("第一次发动态", p["content"])
        assertEquals("friends", p["visibility"])
        assertEquals(1, (p["images"] as List<*>).size)
        waitText("发布成功")
        waitText("第一次发动态")
    }

    /** CI-06: 分享 → 私信 → a friend: the post goes to the chat as a card, and the server counts the share. */
    @Test
    fun sharePostToFriend() {
        val author = makeUser("作者甲")
        val id = post(author, "城市夜景")
        val friend = makeUser("好友丙")
        val me = makeUser("我自己")
        befriend(me, friend)
        startAsGuest(); openLogin(); loginThroughScreens(me)
        tap("发现")
        waitText("城市夜景")
        tap("分享", last = true)
        tap("私信")
        tap("好友丙")
        waitText("已发送给 好友丙")
        waitUntil("the share counted") { postRec(id)["share_count"] == 1 }
    }

    /** CI-07: boost the own post, then bid it to the top for 24 h: both paid from the wallet balance. */
    @Test
    fun boostAndBid() {
        val me = makeUser("我自己")
        val own = post(me, "我的置顶帖")
        fund(me, 20_000, "888888")
        startAsGuest(); openLogin(); loginThroughScreens(me)
        tap("发现")
        waitText("我的置顶帖")
        tap("分享", last = true)
        tap("助力", last = true)
        tap("基础", exact = false)
        tap("确认助力")
        payPassword()
        waitUntil("the boost paid") { postRec(own)["boost_heat"] == 50.0 }
        assertEquals(19_500L, balance(me))
        tap("分享", last = true)
        tap("置顶", last = true)
        waitText("第1名")
        tap("确认置顶")
        payPassword()
        waitUntil("the bid stored") { state { Store.table("bids").any { it["post_id"] == own && it["rank_slot"] == 1 } } }
        assertEquals(9_500L, balance(me))
    }

    /** CI-08: 收藏 keeps the post among the user's favourites on the server, and a second tap removes it. */
    @Test
    fun favouritePost() {
        val author = makeUser("作者甲")
        val id = post(author, "值得收藏")
        val me = login()
        tap("发现")
        waitText("值得收藏")
        tap("收藏", last = true)
        waitText("已收藏")
        waitUntil("the favourite stored") { state { Store.table("mineFavorites").any { it["uid"] == me.id && it["url"] == id } } }
        tap("已收藏")
        waitUntil("the favourite removed") { state { Store.table("mineFavorites").none { it["uid"] == me.id } } }
    }

    /** CI-09: a post's group card opens the group, and its author opens the author's profile. */
    @Test
    fun openGroupAndAuthorFromPost() {
        val author = makeUser("作者甲")
        val group = author.call("POST", "/group/create", mapOf("group_name" to "读书会"))
        val gid = group.jsonObject["groupId"]!!.jsonPrimitive.content
        post(author, "欢迎加入", mapOf("relation_type" to "group", "relation_id" to gid))
        login()
        tap("发现")
        waitText("读书会")
        tap("读书会")
        waitText("申请加入")
        node(hasContentDescription("返回")).performClick()
        tap("@作者甲")
        waitText("作者甲")
    }

    /** CI-10: with the group-buy channel on, 发现 shows its 团购 tab with the group-buy home. */
    @Test
    fun commerceTab() {
        login()
        tap("发现")
        tap("团购")
        waitUntil("the group-buy home") { shows("全部") || shows("附近") || shows("推荐") }
    }

    /** Boosting with too little balance is refused: the user is told, nothing is paid, the heat stays. */
    @Test
    fun boostWithTooLittleBalance() {
        val me = makeUser("我自己")
        val own = post(me, "余额不够")
        fund(me, 100, "888888")
        startAsGuest(); openLogin(); loginThroughScreens(me)
        tap("发现")
        waitText("余额不够")
        tap("分享", last = true)
        tap("助力", last = true)
        tap("确认助力")
        payPassword()
        waitText("余额不足")
        assertEquals(100L, balance(me))
        assertEquals(0.0, postRec(own)["boost_heat"])
    }

    /** Visibility: a friends-only post stays out of a stranger's feed; a post with comments closed takes none. */
    @Test
    fun friendsOnlyAndClosedComments() {
        val author = makeUser("作者甲")
        post(author, "只给好友看", mapOf("visibility" to "friends"))
        val id = post(author, "不接受评论", mapOf("comment_disabled" to true))
        login()
        tap("发现")
        waitText("不接受评论")
        assertFalse(shows("只给好友看"))
        node(hasContentDescription("0"), last = true).performClick()
        waitText("作者已关闭评论")
        assertFalse(shows("写评论..."))
        assertTrue(state { Store.table("comments").none { it["post_id"] == id } })
    }
}
