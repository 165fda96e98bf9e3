package com.telravo.app.groupbuy.provider

import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import com.telravo.app.AppTest
import com.telravo.app.TestUser
import com.telravo.stub.Rec
import com.telravo.stub.Store
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test

/** Group-buy service provider jobs that manage its business (GBP-06..GBP-13), each walked from the start as a user would. */
class GroupBuyProviderManageTest : AppTest() {
    private val p = "/provider/groupbuy"
    private val m = "/merchant/groupbuy"

    /** [user] registers as a provider of 徐汇区 from the app (so the two are bound) and its application passes. */
    private fun provider(user: TestUser): TestUser {
        val code = user.call("POST", "$p/auth/send-code", mapOf("mobile" to user.phone)).jsonObject["verify_code"]!!.jsonPrimitive.content
        val token = user.call("POST", "$p/auth/register-with-app", mapOf("mobile" to user.phone, "sms_code" to code, "password" to "p123456",
            "provider_name" to "西湖优选", "provider_type" to 1, "region_code" to "310104", "agree_agreement" to true)).jsonObject["token"]!!.jsonPrimitive.content
        return user.copy(token = token, password = "p123456").also {
            it.call("POST", "$p/apply", mapOf("contact_name" to "李四", "contact_mobile" to user.phone, "company_name" to "西湖优选科技有限公司"))
        }
    }

    private fun table(name: String): List<Rec> = runBlocking { Store.locked { Store.table(name).map { LinkedHashMap(it) } } }

    /**
     * A merchant that registers with [pv]'s invite code (the provider confirms the binding), with a
     * store and a deal; a buyer pays two orders of it and uses the voucher of the first at the
     * store. Returns the numbers of the used and the unused order.
     */
    private fun boundMerchantWithOrders(pv: TestUser): Pair<String, String> {
        val invite = pv.call("POST", "$p/invites", mapOf("max_uses" to 1, "expire_days" to 7)).jsonObject["code"]!!.jsonPrimitive.content
        val owner = makeUser("好味火锅老板")
        val sms = owner.call("POST", "$m/auth/send-code", mapOf("mobile" to owner.phone)).jsonObject["verify_code"]!!.jsonPrimitive.content
        val mc = owner.copy(token = owner.call("POST", "$m/auth/register", mapOf("mobile" to owner.phone, "sms_code" to sms, "password" to "m123456",
            "merchant_name" to "好味火锅", "provider_invite_code" to invite)).jsonObject["token"]!!.jsonPrimitive.content)
        mc.call("POST", "$m/apply", mapOf("company_name" to "好味火锅餐饮有限公司", "legal_name" to "张三", "license_url" to "https://x/l.png",
            "contact_name" to "张三", "contact_mobile" to owner.phone, "main_category_id" to "11"))
        val binding = pv.call("GET", "$p/bindings").jsonObject["list"]!!.jsonArray[0].jsonObject["id"]!!.jsonPrimitive.content
        pv.call("POST", "$p/bindings/$binding/confirm")
        val store = mc.call("POST", "$m/stores", mapOf("name" to "好味火锅(徐汇店)", "address" to "徐汇区漕溪北路1号", "city_code" to "310100",
            "district" to "徐汇区", "lat" to 31.19, "lng" to 121.43, "phone" to "021-1234567")).jsonObject["id"]!!.jsonPrimitive.content
        val deal = mc.call("POST", "$m/deals", mapOf("title" to "双人火锅套餐", "category_id" to "11", "deal_type" to 1, "validity_type" to 2, "valid_days" to 30,
            "store_ids" to listOf(store), "refund_policy" to mapOf("unused_refundable" to true, "refund_audit_mode" to 0),
            "skus" to listOf(mapOf("spec_name" to "双人餐", "sale_price_cents" to 9900, "original_price_cents" to 15800, "stock" to 100, "total_uses" to 1))))
            .jsonObject["id"]!!.jsonPrimitive.content
        mc.call("POST", "$m/deals/$deal/submit")
        val buyer = makeUser("食客")
        val sku = buyer.call("GET", "/groupbuy/deals/$deal").jsonObject["skus"]!!.jsonArray[0].jsonObject["id"]!!.jsonPrimitive.content
        val (used, unused) = List(2) {
            buyer.call("POST", "/groupbuy/orders", mapOf("deal_id" to deal, "sku_id" to sku, "quantity" to 1)).jsonObject["order_no"]!!.jsonPrimitive.content
                .also { server.markPaid(it) }
        }
        val vouchers = buyer.call("GET", "/groupbuy/me/vouchers").jsonObject["list"]!!.jsonArray.map { it.jsonObject }
        val code = vouchers.first { v -> table("gbOrders").any { it["id"] == v["order_id"]!!.jsonPrimitive.content && it["order_no"] == used } }["code"]!!.jsonPrimitive.content
        mc.call("POST", "$m/verify", mapOf("code" to code))
        return used to unused
    }

    /** Swipes the open sheet's form (the one that shows [label]) up, as a finger does, to bring its button below the fold into view. */
    private fun swipeSheetUp(label: String = "收款户名") {
        node(hasScrollAction() and hasAnyDescendant(hasText(label)), last = true).performTouchInput { swipeUp(startY = bottom - 40f, endY = top + 40f, durationMillis = 400) }
        pump(500)
    }

    /** Swipes the draft form up, as a finger does, until [text] below the fold shows. */
    private fun below(text: String) = waitUntil("\"$text\" scrolled up") {
        shows(text) || false.also {
            node(hasScrollAction() and hasAnyDescendant(hasText("商家信息"))).performTouchInput { swipeUp(startY = centerY + 150f, endY = centerY - 150f, durationMillis = 300) }
            pump(300)
        }
    }
    private fun typeBelow(hint: String, value: String) { below(hint); type(hint, value) }

    /** Logs in to the app, makes its user a provider (with [setup] done on the server), opens 团购服务商 and signs in with the current account. */
    private fun <T> enterWorkbench(setup: (TestUser) -> T): Pair<TestUser, T> {
        val pv = provider(login())
        val made = setup(pv)
        openMiniProgram("团购服务商")
        tap("我已阅读并同意")
        tap("使用当前荟音账号快捷登录")
        waitText("经营功能")
        return pv to made
    }

    /** A group-buy merchant [name] registers as its app would and applies to bind with the invite [code]; returns its merchant id. */
    private fun merchantApplies(name: String, code: String): String {
        val owner = makeUser(name)
        val sms = owner.call("POST", "$m/auth/send-code", mapOf("mobile" to owner.phone)).jsonObject["verify_code"]!!.jsonPrimitive.content
        val mc = owner.copy(token = owner.call("POST", "$m/auth/register", mapOf("mobile" to owner.phone, "sms_code" to sms, "password" to "m123456",
            "merchant_name" to name)).jsonObject["token"]!!.jsonPrimitive.content)
        mc.call("POST", "$m/provider-binding/apply", mapOf("code" to code))
        return table("gbMerchants").single { it["merchant_name"] == name }["id"].toString()
    }

    /**
     * GBP-06: 拓展绑定: the provider generates an invite code for 3 uses, two merchants apply with it; the code is revoked,
     * one merchant's binding request is confirmed and the other's rejected.
     */
    @Test
    fun invitesAndBindings() {
        enterWorkbench { }
        tap("拓展绑定")
        tap("生成邀请码")
        type("可用次数", "3")
        tap("生成")
        waitText("新邀请码：")
        val code = table("gpInvites").single()["code"]
        waitText("新邀请码：$code")
        assertEquals(3, table("gpInvites").single()["max_uses"])
        val (a, b) = merchantApplies("好味火锅", "$code") to merchantApplies("老李串串", "$code")
        back()
        tap("拓展绑定")
        waitText("2 / 3")
        tap("撤销")
        waitText("已撤销")
        assertEquals(40, table("gpInvites").single()["status"])
        tap("绑定记录（2）")
        waitText("商家发起")
        tap("确认绑定", last = true)
        waitText("已绑定")
        tap("拒绝")
        waitUntil("no request left") { !shows("确认绑定") }
        fun binding(id: String) = table("gpBindings").single { it["merchant_id"] == id }["status"]
        assertEquals(listOf(20, 40), listOf(binding(a), binding(b)))
        assertEquals(table("gpProviders").single()["id"], table("gbMerchants").single { it["id"] == a }["provider_id"])
    }

    /**
     * GBP-07: 代商家入驻: the provider fills in a merchant's onboarding (location declined, address by hand, licence from the
     * gallery) and the draft goes out for the merchant's confirmation; the SMS is resent, the merchant confirms with it as
     * its app would and the provider submits the draft, which makes the merchant bound to it; an older draft is revoked.
     */
    @Test
    fun draftForMerchant() {
        val (_, old) = enterWorkbench { it.call("POST", "$p/merchants/drafts", mapOf("merchant_name" to "老李串串", "contact_mobile" to "13900001111",
            "district_code" to "310104")).jsonObject["id"]!!.jsonPrimitive.content }
        val owner = makeUser("好味火锅老板")
        addPhoto()
        tap("代商家入驻")
        tap("代商家提交入驻资料")
        tap("暂不")
        type("对外展示的店铺名", "好味火锅")
        type("用于接收确认短信", owner.phone)
        type("营业执照上的名称", "好味火锅餐饮有限公司")
        type("18 位统一社会信用代码", "91310104MA1FL0XX1X")
        type("法人 / 经营者", "张三")
        type("18 位身份证号", "31010419900101123X")
        tap("上传图片")
        pickPhotos(1, "上传")
        waitText("已上传")
        tap("请选择主营类目")
        tap("美食")
        typeBelow("商家联系人", "张三")
        typeBelow("如：人民路 88 号 1 层", "徐汇区漕溪北路1号")
        typeBelow("如 中国工商银行", "招商银行")
        typeBelow("与主体名称一致", "好味火锅餐饮有限公司")
        typeBelow("8-32 位", "6225888812345678")
        typeBelow("如 西湖店", "好味火锅(徐汇店)")
        below("生成草稿并发送确认短信")
        tap("生成草稿并发送确认短信")
        tap("知道了")
        waitText("好味火锅")
        fun draft() = table("gpDrafts").single { it["merchant_name"] == "好味火锅" }
        tap("重发短信")
        waitText("确认短信已发送（测试验证码 ${draft()["test_code"]}）")
        owner.call("POST", "$m/provider-drafts/${draft()["claim_token"]}/confirm", mapOf("code" to draft()["test_code"]))
        tap("待提交")
        waitText("商家已确认")
        tap("提交入驻")
        tap("提交")
        waitText("已提交入驻，等待平台审核")
        assertEquals(30, draft()["status"])
        val mc = table("gbMerchants").single { it["id"] == draft()["merchant_id"] }
        assertEquals(listOf("好味火锅餐饮有限公司", table("gpProviders").single()["id"]), listOf(mc["company_name"], mc["provider_id"]))
        tap("全部")
        waitText("已提交")
        tap("撤销")
        tap("撤销", last = true)
        waitText("已撤销")
        assertEquals(40, table("gpDrafts").single { it["id"] == old }["status"])
    }

    /** GBP-08: 我的商家 lists the bound merchant with its store count and commission; its detail shows the store and its orders. */
    @Test
    fun viewMyMerchants() {
        val (_, orders) = enterWorkbench { boundMerchantWithOrders(it) }
        tap("我的商家")
        waitText("1 家门店 · 累计佣金 ¥2.97")
        tap("好味火锅")
        waitText("商家详情")
        waitText("好味火锅(徐汇店)")
        waitText(orders.first)
        val v = table("gbVerifies").single()
        assertEquals(listOf(9900L, 30L, 297L), listOf(v["verify_amount_cents"], v["provider_rate_bp"], v["provider_commission_cents"]))
    }

    /** GBP-09: 订单明细 lists the orders of the provider's merchants, filtered by status and searched by number. */
    @Test
    fun viewOrders() {
        val (_, orders) = enterWorkbench { boundMerchantWithOrders(it) }
        val (used, unused) = orders
        tap("订单明细")
        waitText("共 2 笔")
        tap("已完成")
        waitText("共 1 笔")
        assertEquals(true to false, shows(used) to shows(unused))
        tap("全部")
        type("输入订单号搜索", unused)
        waitUntil("only the searched order") { shows(unused) && !shows(used) }
    }

    /** GBP-10: 佣金结算 shows the wallet, the commission (verified amount × the 3% rate the workbench shows) and the day's settlement; the provider withdraws the balance to a bank card. */
    @Test
    fun commissionsAndWithdraw() {
        val (pv, _) = enterWorkbench { boundMerchantWithOrders(it) }
        waitText("佣金比例 3%")
        tap("佣金结算")
        waitText("佣金入账")
        tap("佣金")
        waitText("佣金 ¥2.97 · 核销 ¥99.00 × 3%")
        tap("结算")
        waitText("结算金额 ¥2.97")
        tap("提现")
        tap("申请提现")
        type("元", "2.97")
        type("如 招商银行杭州分行", "招商银行")
        type("与开户名一致", "李四")
        type("银行卡号", "6225888812345678")
        swipeSheetUp()
        waitText("提交后由平台审核并打款")
        tap("提交申请")
        waitText("有一笔提现在处理中")
        val w = table("gbWithdraws").single()
        assertEquals(listOf(297L, "6225888812345678", 10), listOf(w["amount_cents"], w["account_no"], w["status"]))
        assertEquals("p" + table("gpProviders").single()["id"], w["owner"])
    }

    /** GBP-11: from the wallet the provider changes its settlement account; the review passes and the new card is the current one. */
    @Test
    fun changeSettlementAccount() {
        enterWorkbench { }
        tap("佣金结算")
        tap("修改提现账户（需平台审核）")
        type("如 招商银行杭州分行", "招商银行")
        type("与开户名一致", "李四")
        type("银行卡号", "6225888812345678")
        tap("提交申请")
        waitText("修改申请已提交，等待平台审核")
        waitText("****5678")
        assertEquals("6225888812345678", table("gpProviders").single()["settlement_account_no"])
    }

    /** GBP-12: the owner adds a finance sub-account, disables it, then deletes it. */
    @Test
    fun manageSubAccounts() {
        enterWorkbench { }
        tap("子账号")
        tap("新建子账号")
        val phone = "13912345678"
        type("子账号登录手机号", phone)
        type("如「杭州运营小王」", "杭州财务小王")
        tap("财务")
        type("至少 6 位", "s123456")
        swipeSheetUp("初始密码")
        tap("创建")
        waitText("财务 · $phone")
        fun sub() = table("gpAccounts").single { it["mobile"] == phone }
        assertEquals(listOf("finance", "s123456", 1), listOf(sub()["role"], sub()["password"], sub()["status"]))
        tap("停用")
        waitText("已停用")
        assertEquals(0, sub()["status"])
        tap("删除")
        tap("删除", last = true)
        waitUntil("the deleted account gone") { !shows("杭州财务小王") }
        assertEquals(-1, sub()["status"])
    }

    /** A draft submitted with the code the merchant received: a wrong code is refused and the draft waits on; the right one submits it. */
    @Test
    fun draftSubmitWithMerchantCode() {
        val (_, id) = enterWorkbench { it.call("POST", "$p/merchants/drafts", mapOf("merchant_name" to "老李串串", "contact_mobile" to "13900001111",
            "district_code" to "310104")).jsonObject["id"]!!.jsonPrimitive.content }
        fun draft() = table("gpDrafts").single { it["id"] == id }
        val code = draft()["test_code"].toString()
        val wrong = if (code == "111111") "222222" else "111111"
        tap("代商家入驻")
        tap("输入验证码提交")
        type("商家收到的验证码", wrong)
        tap("确认并提交")
        waitText("验证码错误")
        assertEquals(10, draft()["status"])
        type(wrong, code)
        tap("确认并提交")
        waitText("已提交入驻，等待平台审核")
        assertEquals(30, draft()["status"])
    }

    /** A draft form sent empty is stopped at its first field, and nothing reaches the server. */
    @Test
    fun draftFormIncomplete() {
        enterWorkbench { }
        tap("代商家入驻")
        tap("代商家提交入驻资料")
        tap("暂不")
        below("生成草稿并发送确认短信")
        tap("生成草稿并发送确认短信")
        waitText("商家名称需为 2-128 个字")
        assertEquals(0, table("gpDrafts").size)
    }

    /** A withdrawal above the balance is flagged and cannot be sent. */
    @Test
    fun withdrawAboveBalance() {
        enterWorkbench { boundMerchantWithOrders(it) }
        tap("佣金结算")
        tap("提现")
        tap("申请提现")
        type("元", "3")
        swipeSheetUp()
        waitText("提现金额超过可提现余额")
        tap("提交申请")
        assertEquals(0, table("gbWithdraws").size)
    }

    /** A settlement account number shorter than 8 digits is refused before it is sent; the account stays unset. */
    @Test
    fun settlementAccountTooShort() {
        enterWorkbench { }
        tap("佣金结算")
        tap("修改提现账户（需平台审核）")
        type("如 招商银行杭州分行", "招商银行")
        type("与开户名一致", "李四")
        type("银行卡号", "1234567")
        tap("提交申请")
        waitText("收款账号需为 8-32 位数字")
        assertEquals(null, table("gpProviders").single()["settlement_account_no"])
    }

    /** A sub-account cannot take a mobile that already has a provider account. */
    @Test
    fun subAccountMobileTaken() {
        val (pv, _) = enterWorkbench { }
        tap("子账号")
        tap("新建子账号")
        type("子账号登录手机号", pv.phone)
        type("至少 6 位", "s123456")
        swipeSheetUp("初始密码")
        tap("创建")
        waitText("手机号已存在")
        assertEquals(1, table("gpAccounts").size)
    }
}
