package com.telravo.app.money

import com.telravo.app.AppTest
import com.telravo.app.TestUser
import com.telravo.app.chat.chatWith
import com.telravo.app.chat.imCustom
import com.telravo.app.chat.makeGroup
import com.telravo.app.chat.openChat
import com.telravo.app.features.redpacket.RedPacketPayload
import com.telravo.app.features.transfer.TransferPayload
import com.telravo.app.chat.plus
import com.telravo.stub.Im
import com.telravo.stub.Store
import com.telravo.stub.Wallet
import com.telravo.stub.md5
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlin.coroutines.CoroutineContext
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** Money in chat (MP-xx): red packets, transfers, gifts and tips, walked from the start as a user would. */
class MoneyTest : AppTest() {
    /**
     * TransferScreen resumes after checkPayPass and clears the focus: on a device that code runs on the main thread
     * (AndroidUiDispatcher.Main); the compose test's default UnconfinedTestDispatcher resumes it on the network thread.
     * A StandardTestDispatcher queues it for the test clock, which runs it on the main thread.
     */
    override fun effectContext(): CoroutineContext = StandardTestDispatcher()

    private fun payPwd() = md5("123456")

    private fun balance(user: TestUser) = runBlocking { Store.locked { Wallet.cents(user.id) } }


    private fun keys(digits: String) = digits.forEach { tap(it.toString()) }

    /** Enters the pay password on the sheet once it has slid in. */
    private fun payPassword(digits: String = "123456") {
        waitText("请输入支付密码")
        pump(400)
        keys(digits)
    }

    /** MP-01: send a red packet in a 1:1 chat, paid with the pay password from the wallet balance. */
    @Test
    fun sendRedPacket() {
        val friend = makeUser("小红")
        val me = login()
        fund(me, 10_000)
        chatWith(me, friend, "小红")
        plus("红包")
        waitText("塞进红包")
        tap("0.00")
        keys("8.8")
        tap("塞进红包")
        payPassword()
        waitText("¥8.80")
        assertEquals(10_000L - 880, balance(me))
        val packet = runBlocking { Store.locked { Store.table("redPackets").single() } }
        assertEquals(friend.id, packet["receiver"])
        val msg = runBlocking { Store.locked { Store.table("imMsgs").last() } }
        assertEquals(110L, msg["contentType"])
        assert(msg["customElem"].toString().contains(packet["id"].toString()))
        assertEquals(friend.id, msg["recvID"])
    }

    /** MP-02: a lucky packet in a group: open it, grab a share, and see who got what. */
    @Test
    fun grabGroupRedPacket() {
        val sender = makeUser("发包人")
        val early = makeUser("早到的")
        val me = login()
        val group = makeGroup("红包群", sender, early, me)
        fund(sender, 10_000)
        val id = sender.call("POST", "/wallet/red_packet/send_group", mapOf("group_id" to group, "type" to 3, "total_amount" to 1000,
            "count" to 2, "blessing" to "新年快乐", "payPwd" to payPwd())).jsonObject["id"]!!.jsonPrimitive.content
        val payload = RedPacketPayload(redPacketId = id.toLong(), totalAmount = 1000, count = 2, blessing = "新年快乐", type = 3,
            senderUserID = sender.id, senderNickname = "发包人", groupID = group, isGroup = true)
        imCustom(sender, null, RedPacketPayload.encode(payload), "[红包] 新年快乐", group)
        early.call("POST", "/wallet/red_packet/grab/$id")
        openChat("红包群")
        tap("新年快乐")
        tap("開")
        waitText("早到的")
        val got = balance(me)
        assertEquals(1000L - balance(early), got)
        waitText("%.2f 元".format(got / 100.0))
        waitText("我自己")
    }


    /** MP-03: transfer money to a friend from the chat: ＋ → 转账 → amount and note → 转账 → pay password → the transfer in the chat. */
    @Test
    fun transferToFriend() {
        val friend = makeUser("小红")
        val me = login()
        fund(me, 10_000)
        chatWith(me, friend, "小红")
        plus("转账")
        waitText("转账给 小红")
        type("转账金额", "12.5")
        type("添加转账说明", "饭钱")
        tap("转账", last = true)
        payPassword()
        waitText("转账成功")
        back()
        waitText("¥12.50")
        assertEquals(10_000L - 1250, balance(me))
        val sent = held { Store.table("transfers").single() }
        assertEquals(friend.id, sent["receiver"])
        assertEquals(1250L, sent["amount"])
        waitUntil("the transfer message on the server") { held { Store.table("imMsgs").any { it["recvID"] == friend.id && it["customElem"].toString().contains(sent["id"].toString()) } } }
    }

    /** MP-03's guards: without a pay password the page sends the user to set one; with too little balance nothing moves and the transfer leaves the chat. */
    @Test
    fun transferNeedsPayPasswordAndBalance() {
        val friend = makeUser("小红")
        val me = login()
        chatWith(me, friend, "小红")
        plus("转账")
        type("转账金额", "50")
        tap("转账", last = true)
        tap("去设置")
        waitText("设置支付密码")
        back()
        fund(me, 1_000)
        tap("转账", last = true)
        payPassword()
        waitText("余额不足")
        back()
        pump(500)
        assertFalse(shows("¥50.00"))
        assertEquals(1_000L, balance(me))
        assertEquals(0, held { Store.table("transfers").size })
    }

    /** MP-03 when the chat message can't follow (the friend removes me while I pay): the money has moved; the chat says so and keeps the transfer. */
    @Test
    fun transferSaysPaidWhenMessageFails() {
        val friend = makeUser("小红")
        val me = login()
        fund(me, 10_000)
        chatWith(me, friend, "小红")
        plus("转账")
        type("转账金额", "12.5")
        friend.call("POST", "/friend/delFriend", mapOf("userId" to me.id))
        tap("转账", last = true)
        payPassword()
        waitText("转账已成功，消息发送失败")
        back()
        waitText("¥12.50")
        assertEquals(10_000L - 1250, balance(me))
    }

    /** MP-01 when the chat message can't follow (the friend removes me while I pay): the chat says the packet is paid and keeps it. */
    @Test
    fun redPacketSaysPaidWhenMessageFails() {
        val friend = makeUser("小红")
        val me = login()
        fund(me, 10_000)
        chatWith(me, friend, "小红")
        plus("红包")
        tap("0.00")
        keys("8.8")
        friend.call("POST", "/friend/delFriend", mapOf("userId" to me.id))
        tap("塞进红包")
        payPassword()
        waitText("红包已支付，消息发送失败")
        waitText("¥8.80")
        assertEquals(10_000L - 880, balance(me))
    }

    /** MP-04: a friend's transfer arrives in the chat; open it, take the money, see it received. */
    @Test
    fun receiveTransfer() {
        val friend = makeUser("小红")
        val me = login()
        fund(friend, 10_000)
        befriend(friend, me)
        val id = friend.call("POST", "/wallet/transfer/send", mapOf("receiver_id" to me.id, "amount" to 2000, "remark" to "还你的",
            "payPwd" to payPwd())).jsonObject["id"]!!.jsonPrimitive.content
        val payload = TransferPayload(transferId = id.toLong(), amount = 2000, remark = "还你的", senderUserID = friend.id,
            senderNickname = "小红", receiverUserID = me.id, receiverNickname = "我自己")
        imCustom(friend, me, TransferPayload.encode(payload), "还你的")
        openChat("小红")
        tap("还你的")
        tap("确认收款")
        waitText("已收款")
        assertEquals(2000L, balance(me))
        assertEquals(1, runBlocking { Store.locked { Store.table("transfers").single()["status"] } })
    }

    /** MP-05: top up coins from the gift sheet (the channel answers unpaid; the provider's callback pays it), then send a gift. */
    @Test
    fun topUpAndSendGift() {
        val friend = makeUser("小红")
        val me = login()
        chatWith(me, friend, "小红")
        plus("送礼物")
        tap("充值 ›", exact = false)
        tap("60")
        tap("支付宝")
        tap("确认支付", exact = false)
        val order = waitFor("the unpaid coin order") { held { Store.table("orders").firstOrNull { it["uid"] == me.id && it["kind"] == "coins" } } }
        assertEquals(false, order["paid"])
        server.markPaid(order["merchant_order_no"].toString())
        tap("玫瑰")
        tap("赠送")
        waitText("你送给 小红")
        waitUntil("the gift on the server") { held { Store.table("giftRecords").any { it["sender"] == me.id && it["receiver"] == friend.id } } }
        assertEquals(59L, held { Wallet.cents(me.id, "coins") })
    }

    /** MP-06: tip in a group: the owner named who receives; a member tips from the ＋ panel with the pay password. */
    @Test
    fun tipInGroup() {
        val owner = makeUser("群主")
        val me = login()
        val group = makeGroup("打赏群", owner, me)
        owner.call("POST", "/wallet/reward/setting", mapOf("group_id" to group,
            "receiver_user_no" to held { Store.users[owner.id]!!["userNo"] }, "min_reward_amount" to 100))
        fund(me, 10_000)
        held { Im.send(owner.id, mapOf("clientMsgID" to Store.newToken(), "contentType" to 101, "textElem" to mapOf("content" to "欢迎")), "", group) }
        openChat("打赏群")
        plus("打赏")
        waitText("打赏对象：群主")
        type("输入打赏金额", "6.66")
        tap("确认打赏", exact = false)
        payPassword()
        waitUntil("the tip on the server") { held { Store.table("rewards").any { it["user_id"] == me.id } } }
        assertEquals(10_000L - 666, balance(me))
        assertEquals(666L, balance(owner))
        waitText("打赏", 5_000)
    }

    /** The pay password and the balance guard every payment: a wrong password is refused on the sheet; with too little balance nothing is sent and the packet leaves the chat. */
    @Test
    fun wrongPasswordAndTooLittleBalance() {
        val friend = makeUser("小红")
        val me = login()
        fund(me, 1_000)
        chatWith(me, friend, "小红")
        plus("红包")
        tap("0.00")
        keys("20")
        tap("塞进红包")
        payPassword("654321")
        waitText("支付密码错误，请重新输入")
        keys("123456")
        waitText("请输入消息")
        pump(1500)
        assertFalse(shows("¥20.00"))
        assertEquals(1_000L, balance(me))
        assertEquals(0, held { Store.table("redPackets").size })
    }

    private fun <T> held(block: () -> T): T = runBlocking { Store.locked { block() } }

    private fun <T : Any> waitFor(what: String, get: () -> T?): T {
        var got: T? = null
        waitUntil(what) { get()?.also { got = it } != null }
        return got!!
    }
}
