package com.telravo.app.airole

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performClick
import com.telravo.app.AppTest
import com.telravo.app.TestUser
import com.telravo.stub.Store
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.junit.Test

/** AI role jobs (AI-xx), each walked from the start as a user would. */
class AiRoleTest : AppTest() {
    private fun <T> state(read: () -> T): T = runBlocking { Store.locked { read() } }

    /** A role its creator made and published, as the creator's app does. */
    private fun role(creator: TestUser, name: String, persona: String = "爱读书的图书管理员"): String {
        val id = creator.call("POST", "/ai/role/create", mapOf("name" to name, "persona" to persona, "opening_line" to "你好，我是$name"))
            .jsonObject["role_id"]!!.jsonPrimitive.content
        creator.call("POST", "/ai/role/publish", mapOf("role_id" to id, "publish" to true))
        return id
    }

    /** Holds a finger on [text] past the long-press time (the test's clock moves only by [pump]) until [menu] shows: the list may reload under the finger. */
    private fun longPress(text: String, menu: String) = waitUntil("\"$menu\" after a long press on \"$text\"") {
        runCatching {
            node(hasText(text)).performTouchInput { down(center) }
            pump(700)
            node(hasText(text)).performTouchInput { up() }
        }
        pump(300)
        shows(menu)
    }

    private fun roleRec(id: String) = state { Store.table("aiRoles").first { it["role_id"] == id } }

    /** Opens 发现 → 语聊, the plaza feed of roles. */
    private fun openPlaza(name: String) {
        tap("发现")
        tap("语聊")
        waitText(name)
    }

    /** AI-01: the plaza shows a published role; like it, then not interested: the server keeps both. */
    @Test
    fun browsePlazaLikeDislike() {
        val creator = makeUser("创作者")
        val id = role(creator, "书店老板")
        val me = login()
        openPlaza("书店老板")
        node(hasContentDescription("点赞")).performClick()
        waitUntil("the like stored") { me.id in (roleRec(id)["likes"] as Set<*>) }
        node(hasContentDescription("更多")).performClick()
        waitUntil("the dislike stored") { me.id in (roleRec(id)["dislikes"] as Set<*>) }
        waitText("还没有人发布角色")
    }

    /** AI-02: a message to the role gets its reply streamed back; the server keeps both turns. */
    @Test
    fun chatWithRole() {
        val creator = makeUser("创作者")
        val id = role(creator, "书店老板")
        val me = login()
        openPlaza("书店老板")
        type("自由输入…", "推荐一本小说")
        waitUntil("the send button") { compose.onAllNodes(hasContentDescription("发送"), true).fetchSemanticsNodes().isNotEmpty() }
        node(hasContentDescription("发送")).performClick()
        waitText("你说「推荐一本小说」")
        val msgs = state { Store.table("aiMessages").filter { it["uid"] == me.id && it["role_id"] == id } }
        assertEquals(listOf(1, 2), msgs.map { (it["sender"] as Number).toInt() })
        assertTrue(msgs[1]["content"].toString().startsWith("我是书店老板"))
    }

    /** AI-03: comment on a role: reply to a comment, like it, delete the own reply; the server holds each. */
    @Test
    fun commentOnRole() {
        val creator = makeUser("创作者")
        val id = role(creator, "书店老板")
        val first = creator.call("POST", "/ai/role/comment/create", mapOf("role_id" to id, "content" to "欢迎来聊"))
            .jsonObject["comment"]!!.jsonObject["id"]!!.jsonPrimitive.content
        val me = login()
        openPlaza("书店老板")
        node(hasContentDescription("评论")).performClick()
        tap("欢迎来聊")
        type("回复 创作者", "我来了")
        tap("发送", last = true)
        waitUntil("the reply stored") { state { Store.table("aiComments").any { it["content"] == "我来了" && it["parent_id"] == first && it["user_id"] == me.id } } }
        tap("♥ 0")
        waitUntil("the like stored") { state { me.id in (Store.table("aiComments").first { it["id"] == first }["likes"] as Set<*>) } }
        tap("展开1条回复")
        waitText("我来了")
        tap("删除")
        tap("删除", last = true)
        waitUntil("the reply deleted") { state { Store.table("aiComments").first { it["content"] == "我来了" }["deleted"] == true } }
    }

    /** AI-04: 查看全部 opens the role's details as the server holds them. */
    @Test
    fun roleDetails() {
        val creator = makeUser("创作者")
        role(creator, "书店老板", persona = "总在推荐冷门好书")
        login()
        openPlaza("书店老板")
        tap("查看全部 ›")
        waitText("角色详情")
        waitText("总在推荐冷门好书")
    }

    /** AI-05: 我的 → 我的作品 → 角色 → 创建: AI cover, a voice, AI-written settings, publish; then 下架 and 删除. */
    @Test
    fun createPublishUnpublishDelete() {
        val me = login()
        tap("我的")
        tap("我的作品")
        tap("角色")
        tap("创建")
        type("描述你想要的画面", "夜晚的书店")
        tap("AI 生成")
        waitText("重新生成")
        tap("下一步")
        tap("温柔女声")
        tap("下一步")
        type("例如：一个嘴硬心软的江湖郎中", "爱推荐书的店主")
        tap("AI 生成")
        tap("使用")
        tap("发布")
        waitUntil("the role stored and published") { state { Store.table("aiRoles").any { it["owner_user_id"] == me.id && it["publish_status"] == 1 } } }
        val r = state { Store.table("aiRoles").first { it["owner_user_id"] == me.id } }
        assertEquals("female_1", r["voice_type"])
        assertTrue(r["cover_url"].toString().isNotBlank())
        assertTrue(r["persona"].toString().contains("爱推荐书的店主"))
        waitText(r["name"].toString())
        longPress(r["name"].toString(), "下架")
        tap("下架")
        waitUntil("unpublished") { roleRec(r["role_id"].toString())["publish_status"] == 2 }
        longPress(r["name"].toString(), "删除")
        tap("删除")
        tap("删除", last = true)
        waitUntil("deleted") { state { Store.table("aiRoles").first { it["role_id"] == r["role_id"] }["deleted"] == true } }
    }

    /** AI-06: the creator's name opens the creator's page; 关注 follows them on the server. */
    @Test
    fun followCreator() {
        val creator = makeUser("创作者")
        role(creator, "书店老板")
        val me = login()
        openPlaza("书店老板")
        tap("@创作者")
        waitText("创作者主页")
        tap("关注")
        waitText("已关注")
        waitUntil("the follow stored") { state { Store.table("follows").any { it["from"] == me.id && it["to"] == creator.id } } }
    }

    /** AI-07: 分享 → a friend found by their number → 发送: the role card reaches the friend's chat. */
    @Test
    fun shareRoleToFriend() {
        val creator = makeUser("创作者")
        role(creator, "书店老板")
        val friend = makeUser("好友丙")
        val me = makeUser("我自己")
        befriend(me, friend)
        startAsGuest(); openLogin(); loginThroughScreens(me)
        openPlaza("书店老板")
        node(hasContentDescription("分享")).performClick()
        type("搜索好友或会话", friend.id)
        tap("好友丙")
        tap("发送（1）")
        waitUntil("the card sent") { state { Store.table("imMsgs").any { it["sendID"] == me.id && it["recvID"] == friend.id && it.toString().contains("书店老板") } } }
    }

    /** AI-08: 角色详情 → 举报: a reason and a note go to the server as a report on the role. */
    @Test
    fun reportRole() {
        val creator = makeUser("创作者")
        val id = role(creator, "书店老板")
        val me = login()
        openPlaza("书店老板")
        tap("查看全部 ›")
        tap("举报")
        tap("垃圾广告")
        type("请描述具体情况", "冒充官方")
        tap("提交举报")
        waitUntil("the report stored") { state { Store.table("reports").any { it["uid"] == me.id && it["type"] == "ai_role" && it["target_id"] == id } } }
    }

    /** AI-09: 语音通话 with the role: the call starts a voice session on the server, and hanging up ends it. */
    @Test
    fun voiceChat() {
        shadowOf(compose.activity.application).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        val creator = makeUser("创作者")
        role(creator, "书店老板")
        val me = login()
        openPlaza("书店老板")
        node(hasContentDescription("语音通话")).performClick()
        tap("开始聊天")
        waitUntil("the session started") { state { Store.table("aiVoice").any { it["uid"] == me.id && it["active"] == true } } }
        node(hasContentDescription("挂断")).performClick()
        waitUntil("the session stopped") { state { Store.table("aiVoice").none { it["active"] == true } } }
    }

    /** AI-09: a hang-up while the call still connects ends it; the server's later answer to the start does not bring it back. */
    @Test
    fun hangUpWhileConnecting() {
        shadowOf(compose.activity.application).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        role(makeUser("创作者"), "书店老板")
        val me = login()
        openPlaza("书店老板")
        node(hasContentDescription("语音通话")).performClick()
        // The server is held, so it answers the start only after the hang-up.
        runBlocking { Store.locked {
            tap("开始聊天")
            waitText("正在接通…")
            node(hasContentDescription("挂断")).performClick()
            waitText("通话已结束")
        } }
        waitUntil("the start and the stop served") { state { Store.table("aiVoice").any { it["uid"] == me.id && it["active"] == false } } }
        pump(300)
        assertFalse(shows("正在接通…"))
    }

    /** Only published roles reach the plaza: a creator's draft stays out of other users' feed. */
    @Test
    fun draftsStayOffThePlaza() {
        val creator = makeUser("创作者")
        creator.call("POST", "/ai/role/create", mapOf("name" to "未发布的草稿", "persona" to "还在写"))
        role(creator, "书店老板")
        login()
        openPlaza("书店老板")
        assertFalse(shows("未发布的草稿"))
    }
}
