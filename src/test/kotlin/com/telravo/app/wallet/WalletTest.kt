package com.telravo.app.wallet

import com.telravo.app.AppTest
import com.telravo.app.TestUser
import com.telravo.stub.Store
import com.telravo.stub.Wallet
import com.telravo.stub.now
import com.telravo.stub.timeStr
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test

/** Wallet jobs (WL-xx), each walked from the start as a user would. */
class WalletTest : AppTest() {
    override val systemSettings = mapOf("gift_exchange_coin_enabled" to true)

    /** WL-01: the wallet shows the balance, the coins and the income that the server holds. */
    @Test
    fun seeBalanceAndCoins() {
        val me = login("小红")
        fund(me, 5000)
        paid(me.call("POST", "/wallet/recharge/orders", mapOf("config_id" to 1, "pay_method" to "alipay_app")))
        openWallet()
        waitText("50.00")
        assertEquals(listOf("60", "金币"), texts().dropWhile { it != "50.00" }.drop(1).filter { it != "账户余额（元）" }.take(2))
        waitText("钱包收益")
        tap("50.00")
        waitText("钱包总余额(元)")
        assertEquals(5000L, held { Wallet.cents(me.id) })
    }

    /** WL-01: 钱包明细 shows the balance less the platform coins in whole cents: 1.14 less 0.14 is 1.00. */
    @Test
    fun detailBalanceLessPlatformCoins() {
        val me = login("小红")
        fund(me, 114)
        held { Store.users[me.id]!!["platformBalance"] = 14L }
        openWallet()
        tap("1.14")
        waitUntil("1.00 on 钱包明细") { "1.00" in texts() }
    }

    /** WL-02: a top-up of 20 yuan makes an unpaid order (the channel answers unpaid); once the provider reports it paid, the wallet shows it. */
    @Test
    fun topUpBalance() {
        val me = login("小红")
        setPayPassword(me)
        openWallet()
        tap("余额充值")
        tap("2", last = true)
        tap("0", last = true)
        tap("确认")
        val order = waitFor("the unpaid order") { held { Store.table("orders").firstOrNull { it["uid"] == me.id && it["kind"] == "balance_recharge" } } }
        assertEquals(listOf(2000L, false), listOf(order["amount_cents"], order["paid"]))
        server.markPaid(order["merchant_order_no"].toString())
        back()
        back()
        tap("钱包")
        cancelRealName()
        waitText("20.00")
    }

    /** WL-03: a coin package, at its price, bought through a payment channel ends at its unpaid order; paid by the provider, the coins arrive. */
    @Test
    fun buyCoins() {
        val me = login("小红")
        setPayPassword(me)
        openWallet()
        tap("充值金币")
        tap("300")
        tap("支付宝")
        tap("确认支付 (¥30.0)")
        val order = waitFor("the unpaid coin order") { held { Store.table("orders").firstOrNull { it["uid"] == me.id && it["kind"] == "coins" } } }
        assertEquals(listOf(3000L, false), listOf(order["amount_cents"], order["paid"]))
        server.markPaid(order["merchant_order_no"].toString())
        assertEquals(300L, held { Wallet.cents(me.id, "coins") })
    }

    /**
     * WL-04/07: 10 yuan withdrawn to a bound Alipay account with the pay password: the balance drops and the request waits for
     * review; 充值记录 → 近30天 leaves out a top-up of two months ago and its ¥50.00 from 累计充值; 提现 counts the withdrawal
     * under 累计提现, and its 交易详情 shows the amount and the holder's account.
     */
    @Test
    fun withdrawToBoundAccount() {
        val me = withdrawTen(5000)
        payPassword()
        waitText("提现申请已提交")
        val w = held { Store.table("withdraws").single { it["uid"] == me.id } }
        assertEquals(listOf(1000L, "hong@example.com", 0), listOf(w["amount"], w["account_no"], w["status"]))
        assertEquals(4000L, held { Wallet.cents(me.id) })
        val old = timeStr(now() - 60 * 86_400_000L)
        held { Store.table("orders").single { it["uid"] == me.id }["create_time"] = old }
        tap("完成")
        tap("充值记录")
        waitText(old)
        tap("筛选 ▼")
        tap("近30天")
        waitUntil("近30天 without the top-up of two months ago") { !shows(old) && texts().let { it[it.indexOf("累计充值") + 1] == "¥0.00" } }
        tap("提现")
        waitUntil("累计提现 ¥10.00") { texts().let { it[it.indexOf("累计提现") + 1] == "¥10.00" } }
        back()
        tap("交易流水")
        tap("提现")
        waitText("提现明细")
        val t = texts()
        assertEquals(listOf("支付宝 小红 hong@example.com", "10.00"), listOf(t[t.indexOf("收款账户") + 1], t[t.indexOf("提现金额") + 1]))
    }

    /** WL-04: 1.15 yuan typed on the keypad is asked for as 115 fen, not one fen less. */
    @Test
    fun withdrawYuanWithFen() {
        val me = withdrawTen(5000, "1.15")
        payPassword()
        waitText("提现申请已提交")
        assertEquals(115L, held { Store.table("withdraws").single { it["uid"] == me.id }["amount"] })
    }

    /** A withdrawal is refused with a wrong pay password, and with more than the balance: nothing leaves the wallet. */
    @Test
    fun withdrawRefused() {
        val me = withdrawTen(500)
        payPassword("654321")
        waitText("支付密码错误，请重新输入")
        payPassword()
        waitText("余额不足")
        assertEquals(500L, held { Wallet.cents(me.id) })
        assertEquals(0, held { Store.table("withdraws").count { it["uid"] == me.id } })
    }

    /** WL-09: a top-up shows in the payment notices under 消息 with the balance after it, and opens its transaction detail with its type and the balance after. */
    @Test
    fun paymentNotices() {
        val me = login("小红")
        fund(me, 5000)
        tap("示例支付")
        waitText("余额 ¥50.00")
        tap("充值")
        waitText("交易后余额")
        waitText("+50.00")
        val t = texts()
        assertEquals(listOf("充值", "50.00"), listOf(t[t.indexOf("交易类型") + 1], t[t.indexOf("交易后余额") + 1]))
    }

    /** WL-06: coins turn into balance at the operator's rate, behind the pay password. */
    @Test
    fun exchangeCoinsToBalance() {
        val me = login("小红")
        setPayPassword(me)
        paid(me.call("POST", "/wallet/recharge/orders", mapOf("config_id" to 1, "pay_method" to "alipay_app")))
        openWallet()
        tap("礼物提现")
        tap("全部")
        tap("确认兑换", exact = false)
        payPassword()
        waitText("兑换成功！已到账 ¥6.00")
        assertEquals(listOf(0L, 600L), held { listOf(Wallet.cents(me.id, "coins"), Wallet.cents(me.id)) })
    }

    // ── helpers ──


    private fun <T> held(read: () -> T): T = runBlocking { Store.locked { read() } }

    private fun <T : Any> waitFor(what: String, read: () -> T?): T {
        var v: T? = null
        waitUntil(what) { v = read(); v != null }
        return v!!
    }

    /** 我的 → 钱包, past the real-name prompt (a user who has none yet). */
    private fun openWallet() {
        tap("我的")
        tap("钱包")
        cancelRealName()
    }

    private fun cancelRealName() {
        waitText("未实名认证")
        tap("取消", last = true)
    }

    /** A user with [cents] and a bound Alipay account asks on 钱包提现 to withdraw 10 yuan (or [yuan]), up to the pay password. */
    private fun withdrawTen(cents: Long, yuan: String = "10"): TestUser {
        val me = login("小红")
        fund(me, cents)
        me.call("POST", "/wallet/payment/bind", mapOf("type" to "alipay", "real_name" to "小红", "account_no" to "hong@example.com"))
        openWallet()
        tap("钱包提现")
        cancelRealName()
        tap("0.00")
        yuan.forEach { tap(it.toString(), last = true) }
        tap("确认")
        return me
    }

    private fun paid(order: kotlinx.serialization.json.JsonElement) = server.markPaid(order.jsonObject["merchant_order_no"]!!.jsonPrimitive.content)

    /** Taps the pay password on the sheet's keypad. */
    private fun payPassword(digits: String = PAY_PWD) {
        waitText("忘记密码？")
        pump(400)
        digits.forEach { tap(it.toString(), last = true) }
    }

    private companion object {
        const val PAY_PWD = "123456"
    }
}
