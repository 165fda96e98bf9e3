package com.telravo.app.wallet

import com.telravo.app.AppTest
import com.telravo.app.TestUser
import com.telravo.stub.Accounts
import com.telravo.stub.Store
import com.telravo.stub.Wallet
import com.telravo.stub.md5
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test

/** Wallet jobs WL-05..WL-09: withdrawal accounts, gift exchange, records, pay password, payment notices. */
class WalletAccountsTest : AppTest() {
    override val systemSettings = mapOf("gift_exchange_coin_enabled" to true, "gift_switch" to true)

    /** WL-05: an Alipay account bound through 提现账号's dialog shows there and is held by the server; unbound, it is gone from both. */
    @Test
    fun bindAndUnbindAccount() {
        val me = login("小红")
        setPayPassword(me)
        openWallet()
        tap("提现账号")
        tap("+ 绑定提现账号")
        tap("支付宝")
        type("户名", "小红")
        type("支付宝账号", "hong@example.com")
        tap("绑定", last = true)
        waitText("小红  hong@example.com")
        assertEquals(listOf("alipay 小红 hong@example.com"), held { Store.table("paymentAccounts").filter { it["uid"] == me.id }.map { "${it["type"]} ${it["real_name"]} ${it["account_no"]}" } })
        tap("解绑")
        tap("解绑", last = true)
        waitUntil("the row gone") { !shows("小红  hong@example.com") }
        assertEquals(0, held { Store.table("paymentAccounts").count { it["uid"] == me.id } })
    }

    /** A bank card is bound only with its bank: without 开户银行 the dialog's 绑定 does nothing; with it the card shows with its bank. */
    @Test
    fun bankCardNeedsItsBank() {
        val me = login("小红")
        setPayPassword(me)
        openWallet()
        tap("提现账号")
        tap("+ 绑定提现账号")
        type("户名", "小红")
        type("银行卡号", "6222000011112222")
        tap("绑定", last = true)
        pump(500)
        assert(shows("开户银行"))
        assertEquals(0, held { Store.table("paymentAccounts").count { it["uid"] == me.id } })
        type("开户银行", "招商银行")
        tap("绑定", last = true)
        waitText("银行卡 · 招商银行")
        assertEquals(listOf("bank_card 招商银行"), held { Store.table("paymentAccounts").filter { it["uid"] == me.id }.map { "${it["type"]} ${it["bank_name"]}" } })
    }

    /** WL-07: two paid top-ups show in 充值记录 with their total, and one's detail; 交易流水 totals them and a withdrawal, whose detail shows its type and the balance after; a received gift in 送礼记录. */
    @Test
    fun records() {
        val me = login("小红")
        topUp(me, 2000)
        topUp(me, 1000)
        me.call("POST", "/wallet/withdraw", mapOf("amount" to 500, "account_type" to "alipay", "account_no" to "hong@example.com"))
        receiveGift(me)
        openWallet()
        tap("充值记录")
        waitText("¥10.00")
        waitText("¥30.00")
        tap("¥20.00", last = true)
        waitText("充值详情")
        back()
        back()
        tap("交易流水")
        waitText("+30.00")
        assertEquals(listOf("+30.00", "收入", "-5.00", "支出"), texts().dropWhile { it != "笔数" }.drop(1).take(4))
        tap("提现")
        waitText("交易后余额")
        val t = texts()
        assertEquals(listOf("提现", "25.00"), listOf(t[t.indexOf("交易类型") + 1], t[t.indexOf("交易后余额") + 1]))
        back()
        back()
        tap("送礼记录")
        waitText("跑车")
    }

    /** WL-08: a user without a pay password is sent from the wallet to set one with the SMS code, then changes it on 支付密码 with the old one: the server holds each. */
    @Test
    fun setAndChangePayPassword() {
        val me = toSetPayPassword()
        field(1).assertIsFocused() // the password, not its confirmation, takes the input first
        typeField(1, "123456")
        typeField(2, "123456")
        tap("确认设置")
        waitText("支付密码设置成功")
        assertEquals(md5("123456"), held { Accounts.secret(me.id)["payPwd"] })
        waitUntil("back on the wallet") { !shows("确认设置") }
        pump(1000)
        tap("支付密码")
        tap("修改支付密码")
        field(0).assertIsFocused()
        typeField(0, "123456")
        typeField(1, "654321")
        typeField(2, "654321")
        tap("确认修改")
        waitText("支付密码修改成功")
        assertEquals(md5("654321"), held { Accounts.secret(me.id)["payPwd"] })
    }

    /** A pay password sent with a wrong SMS code is refused: the page says so and the server holds none. */
    @Test
    fun payPasswordWrongCode() {
        val me = toSetPayPassword()
        typeField(0, "000000")
        typeField(1, "123456")
        typeField(2, "123456")
        tap("确认设置")
        waitText("设置失败")
        assertEquals("", held { Accounts.secret(me.id)["payPwd"] })
    }

    // ── helpers ──

    private fun <T> held(read: () -> T): T = runBlocking { Store.locked { read() } }

    /** Types into the [i]th text field on screen (the pay password boxes draw their hint inside a field of their own). */
    private fun typeField(i: Int, value: String) = field(i).performTextReplacement(value)

    private fun field(i: Int): SemanticsNodeInteraction {
        val all = compose.onAllNodes(hasSetTextAction())
        return all[all.fetchSemanticsNodes().indices.filter { seen(all.fetchSemanticsNodes()[it]) }[i]]
    }

    /** 我的 → 钱包, past the real-name prompt (a user who has none yet). */
    private fun openWallet() {
        tap("我的")
        tap("钱包")
        waitText("未实名认证")
        tap("取消", last = true)
    }

    /** [cents] topped up, the payment provider reporting the order paid. */
    private fun topUp(me: TestUser, cents: Long) = server.markPaid(me.call("POST", "/wallet/balance_recharge/orders",
        mapOf("custom_amount_cents" to cents, "pay_method" to "alipay_app")).jsonObject["merchant_order_no"]!!.jsonPrimitive.content)

    /** A friend buys coins and sends [me] a 跑车 (100 coins), which [me] takes as coins. */
    private fun receiveGift(me: TestUser) {
        val friend = makeUser("小明")
        server.markPaid(friend.call("POST", "/wallet/recharge/orders", mapOf("config_id" to 2, "pay_method" to "alipay_app")).jsonObject["merchant_order_no"]!!.jsonPrimitive.content)
        friend.call("POST", "/gift/send", mapOf("gift_id" to 2, "receiver_id" to me.id))
        val id = me.call("GET", "/gift/my").jsonArray.first().jsonObject["id"]!!.jsonPrimitive.content
        me.call("POST", "/gift/exchange", mapOf("record_id" to id))
    }

    /** A user without a pay password is sent from the wallet to set one, and has the SMS code filled in. */
    private fun toSetPayPassword(): TestUser {
        val me = login("小红")
        openWallet()
        waitText("未设置支付密码")
        tap("确定", last = true)
        tap("获取验证码")
        waitUntil("the code filled in") { held { Store.codes[me.phone] }?.let { shows(it) } == true }
        return me
    }
}
