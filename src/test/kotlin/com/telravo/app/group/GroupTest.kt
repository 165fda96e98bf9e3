package com.telravo.app.group

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.test.core.app.ApplicationProvider
import com.telravo.app.AppTest
import com.telravo.app.TestUser
import com.telravo.stub.Groups
import com.telravo.stub.Store
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test

/** Group jobs (GR-xx), each walked from the start as a user would. */
class GroupTest : AppTest() {
    /** The server's members of group [gid], by nickname. */
    private fun memberNames(gid: String) = runBlocking {
        Store.locked { Groups.members(gid).map { Store.users[it["userId"]]!!["nickname"].toString() }.sorted() }
    }

    /**
     * GR-01: 消息 ＋ → 发起群聊 → pick friends → 群类型 → 创建群聊. One friend alone is refused (a group
     * needs three); with two the server holds the group with all three, named after the friends.
     */
    @Test
    fun createGroupWithPickedFriends() {
        val me = login()
        val bob = makeUser("Bob"); val carl = makeUser("Carl")
        befriend(me, bob); befriend(me, carl)
        tapIcon("添加")
        tap("发起群聊")
        tap("Bob")
        tap("群类型")
        tap("聊天交友")
        tap("创建群聊", last = true)
        waitText("至少需要选择3人才能创建群聊")
        tap("上一步")
        tap("Carl")
        tap("创建群聊", last = true)
        waitUntil("the group made") { me.call("GET", "/group/groupList").jsonArray.isNotEmpty() }
        val g = me.call("GET", "/group/groupList").jsonArray.single().jsonObject
        assertEquals("Bob,Carl", g["groupName"]!!.jsonPrimitive.content)
        assertEquals(listOf("Bob", "Carl", "我自己"), memberNames(g["groupId"]!!.jsonPrimitive.content))
    }

    /** A group that [owner] made with [members], on the server; returns its id. */
    private fun makeGroup(owner: TestUser, name: String, vararg members: TestUser) =
        owner.call("POST", "/group/create", mapOf("group_name" to name, "member_user_ids" to members.map { it.id }))
            .jsonObject["groupId"]!!.jsonPrimitive.content

    /** GR-02: search a group by name → its profile (name, members) → 申请加入: the server now has me in it. */
    @Test
    fun findGroupAndJoin() {
        login()
        val bob = makeUser("Bob")
        val gid = makeGroup(bob, "读书会")
        tapIcon("添加")
        tap("添加好友")
        type("搜索", "读书会")
        pump(1000)
        tap("群号 $gid")
        waitText("群资料")
        waitText("1位成员")
        tap("申请加入")
        waitUntil("joined on the server") { memberNames(gid) == listOf("Bob", "我自己") }
    }

    /** GR-02 with 进群审核 on: 申请加入 sends the request with its reason, which the owner's review list holds. */
    @Test
    fun joinRequestCarriesReason() {
        login()
        val bob = makeUser("Bob")
        val gid = makeGroup(bob, "读书会")
        bob.call("POST", "/group/manager/editConfigAudit", mapOf("groupId" to gid, "configAudit" to "Y"))
        tapIcon("添加")
        tap("添加好友")
        type("搜索", "读书会")
        pump(1000)
        tap("群号 $gid")
        tap("申请加入")
        waitText("已申请，等待审核")
        assertEquals("申请加入", bob.call("GET", "/group/applyList").jsonArray.single().jsonObject["reason"]!!.jsonPrimitive.content)
    }

    /**
     * GR-03: the group's chat → 更多 → 群资料 → 群聊设置: a 群内昵称, 消息置顶 and 消息免打扰 are stored
     * on the server for me; 退出群聊 → 确定 takes me out of the group.
     */
    @Test
    fun groupChatSettingsThenQuit() {
        val me = login()
        val bob = makeUser("Bob")
        val gid = makeGroup(bob, "读书会", me)
        openGroupSettings("读书会")
        scrollTap("群内昵称")
        type("请输入群内昵称", "小王")
        tap("确定")
        toggle("消息置顶")
        toggle("消息免打扰")
        waitUntil("the settings stored") { runBlocking { Store.locked { Groups.member(gid, me.id)!!.let { listOf(it["remark"], it["top"], it["disturb"]) } } } == listOf("小王", "Y", "Y") }
        scrollTap("退出群聊")
        tap("确定")
        waitUntil("out of the group") { memberNames(gid) == listOf("Bob") }
    }

    /** GR-04: 群聊设置 → 邀请 → a member shows 已在群内, a friend is picked → 邀请: the server has them in the group. */
    @Test
    fun inviteFriendIntoGroup() {
        val me = login()
        val bob = makeUser("Bob"); val carl = makeUser("Carl")
        befriend(me, bob); befriend(me, carl)
        val gid = makeGroup(me, "读书会", bob)
        openGroupSettings("读书会")
        tap("邀请")
        waitText("已在群内")
        tap("Carl")
        tap("邀请", last = true)
        waitUntil("Carl in the group") { memberNames(gid) == listOf("Bob", "Carl", "我自己") }
        waitText("Carl")
    }

    /**
     * GR-05: 群聊设置 → 共 3 人 → 群成员 lists everyone with the owner and the admin (server type
     * "manager") tagged → a member opens their profile; back, the owner's 发消息 opens a private chat
     * with them.
     */
    @Test
    fun allMembersProfileAndPrivateChat() {
        val me = login()
        val bob = makeUser("Bob"); val carl = makeUser("Carl")
        val gid = makeGroup(bob, "读书会", me, carl)
        bob.call("POST", "/group/manager/setAdmin", mapOf("groupId" to gid, "userId" to carl.id))
        openGroupSettings("读书会")
        tap("共 3 人 >")
        waitText("群主")
        waitText("管理员")
        tap("Carl")
        waitText(carl.call("GET", "/mine/getInfo").jsonObject["userNo"]!!.jsonPrimitive.content)
        back()
        tap("发消息")
        waitText("和 Bob 开始聊天吧")
    }

    /** The server's member rows of group [gid], by nickname. */
    private fun members(gid: String) = runBlocking {
        Store.locked { Groups.members(gid).associate { Store.users[it["userId"]]!!["nickname"].toString() to it.toMap() } }
    }

    /**
     * GR-06: the owner's 群聊设置 → 群管理: 设置管理员 (Bob), 成员禁言 for 10 minutes (Carl), 移出成员
     * (Dan), then 转让群主 to Bob; the server holds each change.
     */
    @Test
    fun adminKickMuteSetAdminAndTransfer() {
        val me = login()
        val bob = makeUser("Bob"); val carl = makeUser("Carl"); val dan = makeUser("Dan")
        val gid = makeGroup(me, "读书会", bob, carl, dan)
        openGroupSettings("读书会")
        scrollTap("群管理")
        tap("设置管理员")
        tap("Bob")
        tap("设置管理员（1 人）")
        tap("确定")
        waitUntil("Bob made admin") { members(gid)["Bob"]?.get("memberType") == "manager" }
        tap("成员禁言")
        tap("Carl")
        tap("禁言（1 人）")
        tap("10分钟")
        tap("确定")
        waitUntil("Carl muted") { (members(gid)["Carl"]?.get("muteUntil") as Long) > System.currentTimeMillis() }
        scrollTap("移出成员")
        tap("Dan")
        tap("确定")
        waitUntil("Dan out") { "Dan" !in members(gid) }
        scrollTap("转让群主")
        tap("Bob")
        tap("确定")
        waitUntil("Bob the owner") { members(gid)["Bob"]?.get("memberType") == "master" }
        assertEquals("member", members(gid)["我自己"]?.get("memberType"))
    }

    /** GR-07: 群管理 → 群名称 and 群公告 edited and saved: the page and the server show them, and so does a member's view. */
    @Test
    fun editGroupNameAndNotice() {
        val me = login()
        val bob = makeUser("Bob")
        val gid = makeGroup(me, "读书会", bob)
        openGroupSettings("读书会")
        scrollTap("群管理")
        tap("群名称")
        type("读书会", "读书会二群")
        tap("保存")
        waitText("读书会二群")
        tap("群公告")
        type("修改群公告", "每周六晚八点共读")
        tap("保存")
        waitText("每周六晚八点共读")
        val seen = bob.call("GET", "/group/getInfo/$gid").jsonObject
        assertEquals("读书会二群", seen["groupName"]!!.jsonPrimitive.content)
        assertEquals("每周六晚八点共读", seen["notice"]!!.jsonPrimitive.content)
    }

    /**
     * GR-08: the owner's 群管理 → 全员禁言 on: the rule is stored and holds for a member, whom the
     * server now reports muted (全员禁言中).
     */
    @Test
    fun groupRulesHoldForMembers() {
        val me = login()
        val bob = makeUser("Bob")
        val gid = makeGroup(me, "读书会", bob)
        openGroupSettings("读书会")
        scrollTap("群管理")
        waitText("群 ID: $gid")
        pump(1000) // the page has the group's current rules before a switch is flipped
        toggle("全员禁言")
        waitUntil("全员禁言 stored") { runBlocking { Store.locked { Groups.get(gid)["configSpeak"] } } == "N" }
        assertEquals("全员禁言中", bob.call("GET", "/group/muteStatus/$gid").jsonObject["reason"]!!.jsonPrimitive.content)
    }

    /** GR-09: with 进群审核 on, two users ask to join → 互动通知 → 同意 one, 拒绝 the other: only the first is a member. */
    @Test
    fun approveAndRejectJoinRequests() {
        val me = login()
        val bob = makeUser("Bob"); val carl = makeUser("Carl")
        val gid = makeGroup(me, "读书会")
        me.call("POST", "/group/manager/editConfigAudit", mapOf("groupId" to gid, "configAudit" to "Y"))
        bob.call("POST", "/group/join", mapOf("groupId" to gid, "reason" to "Bob想加入"))
        carl.call("POST", "/group/join", mapOf("groupId" to gid, "reason" to "Carl想加入"))
        assertEquals(listOf("我自己"), memberNames(gid))
        tap("互动通知")
        waitText("Bob想加入")
        tap("同意") // Carl's, the newest
        waitUntil("Carl accepted") { texts().count { it == "同意" } == 1 }
        tap("拒绝")
        waitText("已拒绝")
        waitUntil("Carl in, Bob not") { memberNames(gid) == listOf("Carl", "我自己") }
        assertEquals("2", bob.call("GET", "/group/sentApplicationList").jsonArray.single().jsonObject["handleResult"]!!.jsonPrimitive.content)
    }

    /** GR-10: 群管理 → 禁抢白名单 → on, + 添加成员 Bob → 保存: the server holds the list and the group's receive rule. */
    @Test
    fun redPacketWhitelist() {
        val me = login()
        val bob = makeUser("Bob"); val carl = makeUser("Carl")
        val gid = makeGroup(me, "读书会", bob, carl)
        openGroupSettings("读书会")
        scrollTap("群管理")
        scrollTap("禁抢白名单")
        toggle("仅指定成员可领红包")
        tap("+ 添加成员")
        tap("Bob", last = true)
        tap("添加(1)")
        waitText("1人")
        tap("保存")
        waitUntil("the list stored") { runBlocking { Store.locked { Groups.get(gid).let { listOf(it["redPacketBanWhitelist"], it["redPacketWhitelist"], it["configReceiveWhitelist"]) } } } == listOf("Y", listOf(bob.id), "Y") }
    }

    /**
     * GR-11: 群管理 → 群聊扩容 → the 1000-person tier → 余额支付 from a wallet topped up with 60 yuan:
     * 扩容成功, the group's cap is 1000 and 50 yuan left the wallet.
     */
    @Test
    fun buyGroupExpansionWithBalance() {
        val me = login()
        val gid = makeGroup(me, "读书会", makeUser("Bob"))
        val topUp = me.call("POST", "/wallet/balance_recharge/orders", mapOf("custom_amount_cents" to 6000, "pay_method" to "wechat"))
        server.markPaid(topUp.jsonObject["merchant_order_no"]!!.jsonPrimitive.content)
        openGroupSettings("读书会")
        scrollTap("群管理")
        tap("群聊扩容")
        tap("立即支付", exact = false)
        tap("余额支付")
        waitText("群成员上限已提升至 1000 人")
        val g = runBlocking { Store.locked { Groups.get(gid)["maxMembers"] } }
        assertEquals(1000L, (g as Number).toLong())
        assertEquals("10.00", me.call("GET", "/wallet/info").jsonObject["wallet_amount"]!!.jsonPrimitive.content)
    }

    /**
     * GR-12: after Bob quits and Carl is kicked, 群管理 → 群成员日志 shows the changes with their kinds;
     * with Carl invited and kicked eight times more (21 changes), scrolling to the end loads the
     * second page, which holds my own first join, and the count stays.
     */
    @Test
    fun memberJoinLeaveLogs() {
        val me = login()
        val bob = makeUser("Bob"); val carl = makeUser("Carl")
        val gid = makeGroup(me, "读书会", bob, carl)
        bob.call("GET", "/group/logout/$gid")
        me.call("POST", "/group/manager/kickMember", mapOf("groupId" to gid, "userId" to carl.id))
        repeat(8) {
            me.call("POST", "/group/invite", mapOf("groupId" to gid, "invited_user_ids" to listOf(carl.id)))
            me.call("POST", "/group/manager/kickMember", mapOf("groupId" to gid, "userId" to carl.id))
        }
        openGroupSettings("读书会")
        scrollTap("群管理")
        scrollTap("群成员日志")
        waitText("进出群记录")
        waitUntil("21 records") { "21" in texts() && shows("条记录") }
        waitText("被踢")
        waitText("邀请加入")
        waitUntil("the second page") { shows("搜索加入") || run { scrollDown(1500f); false } }
        waitText("退出")
        assertEquals(true, "21" in texts())
    }

    /**
     * GR-11, too little balance: with 10 yuan the 钱包余额 row says 不足, so the order goes to the
     * payment channel, which leaves it unpaid: the cap and the wallet stay as they were.
     */
    @Test
    fun expansionWithTooLittleBalanceStaysUnpaid() {
        val me = login()
        val gid = makeGroup(me, "读书会", makeUser("Bob"))
        topUp(me, 1000)
        openGroupSettings("读书会")
        scrollTap("群管理")
        tap("群聊扩容")
        tap("立即支付", exact = false)
        waitText("普通余额 ¥10.00，不足（平台币不可用于扩群）")
        tap("支付宝支付")
        waitUntil("the order made") { runBlocking { Store.locked { Store.table("orders").any { it["kind"] == "group_expansion" } } } }
        val order = runBlocking { Store.locked { Store.table("orders").single { it["kind"] == "group_expansion" } } }
        assertEquals(false, order["paid"])
        assertEquals(500L, runBlocking { Store.locked { (Groups.get(gid)["maxMembers"] as Number).toLong() } })
        assertEquals("10.00", me.call("GET", "/wallet/info").jsonObject["wallet_amount"]!!.jsonPrimitive.content)
    }

    /** [user]'s wallet topped up by [cents] through a recharge order the payment provider reports paid. */
    private fun topUp(user: TestUser, cents: Int) {
        val order = user.call("POST", "/wallet/balance_recharge/orders", mapOf("custom_amount_cents" to cents, "pay_method" to "wechat"))
        server.markPaid(order.jsonObject["merchant_order_no"]!!.jsonPrimitive.content)
    }

    /**
     * GR-13: Bob sends a group red packet; 群聊设置 → 红包记录 lists it unclaimed; 群管理 → 未领红包 →
     * 一键领取全部: the owner claimed it on the server and the money is in the wallet.
     */
    @Test
    fun groupRedPacketRecordsAndClaimAll() {
        val me = login()
        val bob = makeUser("Bob")
        val gid = makeGroup(me, "读书会", bob)
        topUp(bob, 2000)
        bob.call("POST", "/wallet/red_packet/send_group", mapOf("group_id" to gid, "type" to 1, "exclusive_receiver_id" to me.id, "total_amount" to 888, "blessing" to "读书快乐"))
        openGroupSettings("读书会")
        scrollTap("红包记录")
        waitText("未领取")
        back()
        scrollTap("群管理")
        tap("未领红包")
        waitText("共 1 个未领取红包")
        tap("一键领取全部")
        waitText("共领取 1 个红包")
        assertEquals("8.88", me.call("GET", "/wallet/info").jsonObject["wallet_amount"]!!.jsonPrimitive.content)
    }

    /**
     * GR-14: 群管理 → 开启打赏 → 打赏设置: Bob receives, at least 2 yuan → 保存; Carl tips 5 yuan;
     * 群聊设置 → 打赏记录 lists Carl's tip. The server holds the setting and Bob got the money.
     */
    @Test
    fun groupTipSettingsAndRecords() {
        val me = login()
        val bob = makeUser("Bob"); val carl = makeUser("Carl")
        val gid = makeGroup(me, "读书会", bob, carl)
        openGroupSettings("读书会")
        scrollTap("群管理")
        toggle("开启打赏")
        waitUntil("打赏 on") { runBlocking { Store.locked { Groups.get(gid)["configReward"] } } == "Y" }
        scrollTap("打赏设置")
        tap("请选择 ›")
        tap("Bob", last = true)
        type("每笔最低打赏金额", "2")
        tap("保存")
        waitText("打赏设置已保存")
        val setting = carl.call("GET", "/wallet/reward/setting?group_id=$gid").jsonObject
        assertEquals(listOf(bob.id, "200"), listOf(setting["receiver_user_id"]!!.jsonPrimitive.content, setting["min_reward_amount"]!!.jsonPrimitive.content))
        topUp(carl, 1000)
        carl.call("POST", "/wallet/reward/do", mapOf("group_id" to gid, "amount" to 500, "remark" to "谢谢群主"))
        assertEquals("5.00", bob.call("GET", "/wallet/info").jsonObject["wallet_amount"]!!.jsonPrimitive.content)
        back()
        back()
        tapIcon("群聊设置")
        scrollTap("打赏记录")
        waitText("Carl")
    }

    /** GR-15: 群聊设置 → 群二维码 shows the group's QR and number → 复制群号 puts the number on the clipboard. */
    @Test
    fun showGroupQrCode() {
        val me = login()
        val gid = makeGroup(me, "读书会", makeUser("Bob"))
        openGroupSettings("读书会")
        tapIcon("群二维码")
        waitText("扫一扫二维码，加入群聊")
        waitText("群号: $gid")
        tap("复制群号")
        val clip = ApplicationProvider.getApplicationContext<android.content.Context>().getSystemService(android.content.ClipboardManager::class.java)!!
        assertEquals(gid, clip.primaryClip!!.getItemAt(0).text.toString())
    }

    /**
     * GR-16: entering a group's chat checks my standing there: with 我的 → 好友 → 群聊 open, the owner
     * kicks me from one group and mutes me in another; in the first the input reads 你已不在该群聊中,
     * in the second 你已被禁言.
     */
    @Test
    fun kickedAndMutedOnEnteringGroupChat() {
        val me = login()
        val bob = makeUser("Bob")
        val left = makeGroup(bob, "读书会", me)
        val quiet = makeGroup(bob, "跑步群", me)
        tap("我的")
        tap("好友")
        tap("群聊", last = true)
        waitText("跑步群")
        bob.call("POST", "/group/manager/kickMember", mapOf("groupId" to left, "userId" to me.id))
        bob.call("POST", "/group/manager/muteMember", mapOf("groupId" to quiet, "userId" to me.id, "seconds" to 600))
        tap("读书会")
        waitText("你已不在该群聊中")
        back()
        tap("跑步群")
        waitText("你已被禁言")
    }

    /** 我的 → 好友 → 群聊 → the group → its chat → 更多 → 群资料 → 群聊设置. */
    private fun openGroupSettings(name: String) {
        tap("我的")
        tap("好友")
        tap("群聊", last = true)
        tap(name)
        tapIcon("更多")
        waitText("群资料")
        waitText("进入群聊") // a member's action, not 申请加入
        tapIcon("群聊设置")
        waitText("群成员")
    }

    /** Swipes the page up until [text] shows (it sits below the fold). */
    private fun reveal(text: String) {
        repeat(8) {
            if (text in texts()) return@repeat
            // A slow, short swipe: a fling would carry the page past the row.
            compose.onAllNodes(isRoot()).onLast().performTouchInput { swipeUp(bottom * 0.7f, bottom * 0.45f, 800) }
            pump(300)
        }
    }

    private fun scrollTap(text: String) {
        reveal(text)
        tap(text, last = true)
    }

    /** Flips the switch on the row titled [title] (the one drawn nearest to it). */
    private fun toggle(title: String) {
        reveal(title)
        val row = node(hasText(title), last = true).fetchSemanticsNode().boundsInRoot
        val switches = compose.onAllNodes(isToggleable(), useUnmergedTree = true)
        val i = switches.fetchSemanticsNodes().withIndex().filter { it.value.boundsInRoot.width > 0f }
            .minBy { kotlin.math.abs(it.value.boundsInRoot.center.y - row.center.y) }.index
        switches[i].performClick()
        pump(1000) // the change is saved and the page redrawn before the next tap
    }

    /** Taps the icon described as [desc], once it shows. */
    private fun tapIcon(desc: String) {
        waitUntil("icon $desc") { compose.onAllNodes(hasContentDescription(desc), true).fetchSemanticsNodes().any { it.boundsInRoot.width > 0f } }
        node(hasContentDescription(desc)).performClick()
        pump(300)
    }
}
