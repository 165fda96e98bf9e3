package com.telravo.app.groupbuy.merchant

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import com.telravo.app.AppTest
import com.telravo.app.TestUser
import com.telravo.app.features.groupbuy.merchant.GroupBuyMerchantSession
import com.telravo.stub.Store
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** The group-buy merchant's management jobs (GBM-13..20), each walked from the workbench as a merchant would. */
class GroupBuyMerchantManageTest : AppTest() {
    private val p = "/merchant/groupbuy"

    /** The merchant session is a process singleton that outlives a test: start without one. */
    @Before
    fun noMerchantSession() = GroupBuyMerchantSession.clear()

    /** [u]'s approved group-buy merchant, registered with its app account bound. Returns the merchant's own client. */
    private fun merchantOf(u: TestUser, name: String = "老王烧烤"): TestUser {
        val code = u.call("POST", "$p/auth/send-code", mapOf("mobile" to u.phone, "scene" to "register")).jsonObject["verify_code"]!!.jsonPrimitive.content
        val token = u.call("POST", "$p/auth/register", mapOf("mobile" to u.phone, "sms_code" to code, "password" to "shop1234", "merchant_name" to name))
            .jsonObject["token"]!!.jsonPrimitive.content
        return u.copy(token = token, password = "shop1234").also {
            it.call("POST", "$p/apply", mapOf("company_name" to name, "legal_name" to "王五", "license_url" to "https://img/l.png", "contact_name" to "王五", "contact_mobile" to u.phone))
        }
    }

    /** [m]'s approved store. */
    private fun store(m: TestUser, name: String = "老王烧烤(徐汇店)") = m.call("POST", "$p/stores", mapOf("name" to name, "address" to "徐汇区漕溪北路1号",
        "province" to "上海市", "city" to "上海市", "city_code" to "310100", "district" to "徐汇区", "lat" to 31.19, "lng" to 121.43, "phone" to "021-1234567")).jsonObject["id"]!!.jsonPrimitive.content

    /** [m]'s deal sold at [storeId], on sale; refunds wait for the merchant's review. */
    private fun deal(m: TestUser, storeId: String): String {
        val id = m.call("POST", "$p/deals", mapOf("title" to "双人烧烤套餐", "category_id" to "11", "deal_type" to 1, "validity_type" to 2, "valid_days" to 30,
            "store_ids" to listOf(storeId), "refund_policy" to mapOf("unused_refundable" to true, "refund_audit_mode" to 1),
            "skus" to listOf(mapOf("spec_name" to "双人餐", "sale_price_cents" to 9900, "original_price_cents" to 15800, "stock" to 100, "total_uses" to 1))))
            .jsonObject["id"]!!.jsonPrimitive.content
        m.call("POST", "$p/deals/$id/submit")
        return id
    }

    /** A customer's paid order of [dealId]; returns (order id, order number). */
    private fun paidOrder(buyer: TestUser, dealId: String): Pair<String, String> {
        val sku = buyer.call("GET", "/groupbuy/deals/$dealId").jsonObject["skus"]!!.jsonArray[0].jsonObject["id"]!!.jsonPrimitive.content
        val o = buyer.call("POST", "/groupbuy/orders", mapOf("deal_id" to dealId, "sku_id" to sku, "quantity" to 1)).jsonObject
        val no = o["order_no"]!!.jsonPrimitive.content
        server.markPaid(no)
        return o["order_id"]!!.jsonPrimitive.content to no
    }

    /** A customer's voucher of [m]'s deal, bought and verified at the store: ¥99.00, ¥94.05 of it the merchant's after the platform's 5%. */
    private fun verifiedSale(m: TestUser, buyer: TestUser = makeUser("食客")): JsonObject {
        paidOrder(buyer, deal(m, store(m)))
        val voucher = buyer.call("GET", "/groupbuy/me/vouchers").jsonObject["list"]!!.jsonArray[0].jsonObject
        m.call("POST", "$p/verify", mapOf("code" to voucher["code"]!!.jsonPrimitive.content))
        return voucher
    }

    /** An approved service provider in 徐汇区, made through its own endpoints; returns its client. */
    private fun provider(): TestUser {
        val u = makeUser("拓展服务商")
        val pp = "/provider/groupbuy"
        val code = u.call("POST", "$pp/auth/send-code", mapOf("mobile" to u.phone)).jsonObject["verify_code"]!!.jsonPrimitive.content
        val token = u.call("POST", "$pp/auth/register-with-app", mapOf("mobile" to u.phone, "sms_code" to code, "agree_agreement" to true, "region_code" to "310104",
            "provider_name" to "徐汇拓展", "password" to "prov1234")).jsonObject["token"]!!.jsonPrimitive.content
        return u.copy(token = token).also { it.call("POST", "$pp/apply", mapOf("contact_name" to "赵六", "contact_mobile" to u.phone)) }
    }

    /** 消息 → pull the list down → 团购商家 → agree → the workbench. */
    private fun openWorkbench() {
        tap("消息")
        node(hasScrollToIndexAction()).performTouchInput { swipeDown(startY = top + 10f, endY = bottom, durationMillis = 400) }
        pump(500)
        tap("团购商家")
        tap("我已阅读并同意")
        tap("进入团购商家")
        waitText("今日经营")
    }

    /** Taps [text] lower down the page, scrolled to first as a user's swipe would (the clock runs until the scroll ends). */
    private fun tapBelow(text: String) {
        waitUntil(text) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
        compose.mainClock.autoAdvance = true
        try { compose.onAllNodes(hasText(text))[0].performScrollTo() } finally { compose.mainClock.autoAdvance = false }
        tap(text)
    }

    private fun <T> held(block: () -> T): T = runBlocking { Store.locked { block() } }

    /** A customer's paid order that the customer asks to refund, opened by its merchant from 退款审核. */
    private fun openRefund() {
        val me = login("老王")
        val m = merchantOf(me)
        val buyer = makeUser("食客")
        val (orderId, no) = paidOrder(buyer, deal(m, store(m)))
        buyer.call("POST", "/groupbuy/orders/$orderId/refund", mapOf("reason_code" to "no_need", "reason_text" to "不想要了"))
        openWorkbench()
        tapBelow("退款审核")
        tap("订单 $no")
    }

    /** GBM-13: a customer's refund waiting for review is opened from 退款审核 and approved. */
    @Test
    fun approveRefund() {
        openRefund()
        tap("同意退款")
        tap("同意退款", last = true)
        waitText("已退款")
        assertEquals(40, held { Store.table("gbRefunds").single()["status"] })
    }

    /** GBM-13: a refund is rejected from its detail; a reason under two characters is refused first, then the voucher is usable again. */
    @Test
    fun rejectRefund() {
        openRefund()
        tap("拒绝退款")
        type("如：券码已核销，不符合退款条件", "券")
        tap("拒绝退款", last = true)
        waitText("请填写 2-255 个字的拒绝原因")
        tapBelow("拒绝退款")
        type("券", "套餐已备餐，不符合退款条件")
        tap("拒绝退款", last = true)
        waitText("已拒绝退款")
        val f = held { Store.table("gbRefunds").single() }
        assertEquals(listOf(60, "套餐已备餐，不符合退款条件"), listOf(f["status"], f["fail_reason"]))
        assertEquals(10, held { Store.table("gbVouchers").single()["status"] })
    }

    /** GBM-14: a one-star review of a used voucher is read under 评价管理 and appealed; a one-character reason is refused first, then the appeal waits for the platform. */
    @Test
    fun appealReview() {
        val me = login("老王")
        val m = merchantOf(me)
        val buyer = makeUser("食客")
        val voucher = verifiedSale(m, buyer)
        buyer.call("POST", "/groupbuy/reviews", mapOf("voucher_id" to voucher["id"]!!.jsonPrimitive.content, "rating" to 1, "content" to "肉不新鲜"))
        openWorkbench()
        tapBelow("评价管理")
        waitText("肉不新鲜")
        assertTrue(shows("商品：双人烧烤套餐"))
        tap("申诉")
        type("如：评价内容与订单无关 / 恶意差评", "差")
        tap("提交申诉")
        waitText("请填写至少 2 个字的申诉理由")
        tap("申诉")
        type("差", "当天食材均为新鲜进货")
        tap("提交申诉")
        waitText("申诉已提交，等待平台审核")
        val a = held { Store.table("gbAppeals").single() }
        assertEquals(listOf(10, "当天食材均为新鲜进货"), listOf(a["status"], a["reason"]))
    }

    /** GBM-17: the day's settlement of a verified voucher is listed under 结算管理 and opened with its rows, the 5% the workbench shows taken. */
    @Test
    fun readSettlements() {
        val me = login("老王")
        val m = merchantOf(me)
        verifiedSale(m)
        openWorkbench()
        waitText("平台抽成 5%（平台默认）")
        tapBelow("结算管理")
        waitText("¥94.05")
        tap("结算单号", exact = false)
        waitText("结算单详情")
        waitText("按券明细（1）")
        waitText("核销 ¥99.00 · 佣金率 5% · 结算 ¥94.05")
        assertEquals(9405L, held { Store.table("gbVerifies").single()["settle_amount_cents"] as Number }.toLong())
    }

    /** GBM-18: part of the earnings is withdrawn to a bank account and the request is listed; the payee is the settlement account's holder. */
    @Test
    fun withdrawEarnings() {
        val me = login("老王")
        val m = merchantOf(me)
        m.call("POST", "$p/apply", mapOf("company_name" to "老王烧烤", "legal_name" to "王五", "license_url" to "https://img/l.png", "contact_name" to "王五",
            "contact_mobile" to me.phone, "settlement_bank_name" to "中国银行", "settlement_account_name" to "王五", "settlement_account_no" to "6222020000001234"))
        verifiedSale(m)
        openWorkbench()
        tapBelow("提现管理")
        waitText("¥94.05")
        type("0.00", "20")
        type("请输入完整银行卡号", "6222020000001234")
        type("如：中国工商银行深圳分行", "中国银行")
        tap("提交提现申请")
        waitText("提现申请已提交，等待平台审核")
        waitText("¥74.05")
        val w = held { Store.table("gbWithdraws").single() }
        assertEquals(listOf(2000L, "6222020000001234", "王五"), listOf((w["amount_cents"] as Number).toLong(), w["account_no"], w["account_name"]))
    }

    /** GBM-19: a provider's invite code is checked under 服务商绑定 and a binding applied for; it waits for the provider. */
    @Test
    fun bindProviderByInvite() {
        val me = login("老王")
        merchantOf(me)
        val invite = provider().call("POST", "/provider/groupbuy/invites", mapOf("max_uses" to 1)).jsonObject["code"]!!.jsonPrimitive.content
        openWorkbench()
        tapBelow("服务商绑定")
        type("粘贴邀请码或填写服务商编号", invite)
        pump() // the button is enabled once a code stands in the field
        tap("校验")
        waitText("徐汇拓展")
        tap("提交绑定申请")
        waitText("待服务商确认")
        assertEquals(10, held { Store.table("gpBindings").single()["status"] })
    }

    /** GBM-19: with a provider's binding in force, 申请解绑 sends a release request once its reason has two characters; the card then shows it waiting. */
    @Test
    fun requestProviderRelease() {
        val me = login("老王")
        val m = merchantOf(me)
        val pv = provider()
        m.call("POST", "$p/provider-binding/apply", mapOf("code" to pv.call("POST", "/provider/groupbuy/invites", mapOf("max_uses" to 1)).jsonObject["code"]!!.jsonPrimitive.content))
        pv.call("POST", "/provider/groupbuy/bindings/${held { Store.table("gpBindings").single()["id"] }}/confirm")
        openWorkbench()
        tapBelow("服务商绑定")
        waitText("生效中")
        tap("申请解绑")
        type("如：更换合作服务商", "换")
        tap("提交申请")
        waitText("请填写 2-255 个字的原因")
        type("换", "更换合作服务商")
        tap("提交申请")
        waitText("解绑申请已提交")
        val b = held { Store.table("gpBindings").single() }
        assertEquals(listOf(true, "更换合作服务商"), listOf(b["release_requested"], b["release_reason"]))
    }

    /** GBM-20: a provider's onboarding draft for this merchant's phone is looked up under 代提确认 and confirmed with the SMS code sent to that phone. */
    @Test
    fun confirmProviderDraft() {
        val me = login("老王")
        merchantOf(me)
        val d = provider().call("POST", "/provider/groupbuy/merchants/drafts", mapOf("merchant_name" to "老王烧烤二店", "contact_mobile" to me.phone, "district_code" to "310104")).jsonObject
        openWorkbench()
        tapBelow("代提确认")
        type("粘贴服务商给您的确认码或确认链接", d["claim_token"]!!.jsonPrimitive.content)
        pump()
        tap("查询")
        waitText("老王烧烤二店")
        type("6 位验证码", d["test_code"]!!.jsonPrimitive.content)
        tap("我已阅读并同意")
        tap("确认由该服务商代我入驻")
        waitText("商家已确认")
        assertEquals(20, held { Store.table("gpDrafts").single()["status"] })
    }

    /** GBM-15: under 店铺管理 a store is paused and shown as such. */
    @Test
    fun manageStores() {
        val me = login("老王")
        val m = merchantOf(me)
        store(m)
        openWorkbench()
        tapBelow("店铺管理")
        tap("暂停营业")
        waitText("已暂停营业")
        waitText("恢复营业")
        assertEquals(2, held { Store.table("gbStores").single()["business_status"] })
    }

    /** GBM-15: a store's name and opening hours are edited under 店铺管理; hours that end before they start are refused first. */
    @Test
    fun editStore() {
        val me = login("老王")
        store(merchantOf(me))
        openWorkbench()
        tapBelow("店铺管理")
        tap("编辑")
        waitText("编辑门店")
        type("老王烧烤(徐汇店)", "老王烧烤(漕溪店)")
        type("10:00", "17:00")
        type("22:00", "02:00")
        tapBelow("保存修改")
        waitText("第 1 段营业结束时间必须晚于开始时间（跨天请拆成两段）")
        type("02:00", "23:30")
        tapBelow("保存修改")
        waitText("老王烧烤(漕溪店)")
        val s = held { Store.table("gbStores").single() }
        assertEquals("老王烧烤(漕溪店)", s["name"])
        assertTrue(s["business_hours"].toString().let { "17:00" in it && "23:30" in it && "02:00" !in it })
    }

    /** GBM-15: a store that a deal on sale names is kept on 删除 with the server's reason; a store with none is deleted. */
    @Test
    fun deleteStore() {
        val me = login("老王")
        val m = merchantOf(me)
        deal(m, store(m))
        store(m, "老王烧烤(闵行店)")
        openWorkbench()
        tapBelow("店铺管理")
        waitText("老王烧烤(闵行店)")
        tapBelow("删除")
        tap("删除", last = true)
        waitUntil("the store gone") { !shows("老王烧烤(闵行店)") }
        tap("删除")
        tap("删除", last = true)
        waitText("门店下有在售套餐")
        assertEquals(listOf("老王烧烤(徐汇店)"), held { Store.table("gbStores").map { it["name"] } })
    }

    /** GBM-16: from 切换店铺 another merchant's store is invited into a chain by its owner's phone and the store's name. */
    @Test
    fun inviteStoreOfOtherMerchant() {
        val me = login("老王")
        val m = merchantOf(me)
        val other = makeUser("老李")
        store(merchantOf(other, "老李串串"), "老李串串(徐汇店)")
        openWorkbench()
        tapBelow("切换店铺")
        waitText("当前商家：老王烧烤")
        tap("邀请商铺（连锁通用券）")
        type("手机号 / 荟音号", other.phone)
        type("必填，需与对方店铺名称一致，最多 128 字", "老李串串(徐汇店)")
        pump()
        tap("发送邀请")
        waitText("已按手机号发出邀请，对方同意后即成为连锁商铺")
        waitText("我发出的邀请（1）")
        val link = held { Store.table("gbLinks").single() }
        assertEquals(listOf("老李串串", 10), listOf(link["target_merchant_name"], link["status"]))
    }

    /** GBM-16: of two merchants' invites to this merchant's store, one is refused and one accepted; the accepted one gets a delegate account here. */
    @Test
    fun answerStoreInvites() {
        val me = login("老王")
        store(merchantOf(me), "老王烧烤(徐汇店)")
        val li = merchantOf(makeUser("老李"), "老李串串")
        val zhang = merchantOf(makeUser("老张"), "老张火锅")
        for (m in listOf(li, zhang)) m.call("POST", "$p/store-links", mapOf("target" to me.phone, "invite_store_name" to "老王烧烤(徐汇店)"))
        openWorkbench()
        tapBelow("切换店铺")
        tap("邀请商铺（连锁通用券）")
        waitText("待我确认（2）")
        tap("拒绝") // the newest invite comes first: 老张火锅's
        waitText("待我确认（1）")
        tap("接受邀请")
        waitText("待我确认（0）")
        val links = held { Store.table("gbLinks").associate { it["requester_merchant_name"] to it["status"] } }
        assertEquals(mapOf("老李串串" to 20, "老张火锅" to 30), links)
        assertTrue(held { Store.table("gbAccounts").any { it["role"] == "manager" && it["mobile"] == li.phone } })
    }

    /** GBM-16: once another merchant accepted this merchant's invite, 切换店铺 enters that store; the link is then undone from 邀请商铺. */
    @Test
    fun switchToLinkedStoreAndRevoke() {
        val me = login("老王")
        val m = merchantOf(me)
        val other = makeUser("老李")
        val li = merchantOf(other, "老李串串")
        store(li, "老李串串(徐汇店)")
        val link = m.call("POST", "$p/store-links", mapOf("target" to other.phone, "invite_store_name" to "老李串串(徐汇店)")).jsonObject["link"]!!.jsonObject
        li.call("POST", "$p/store-links/${link["id"]!!.jsonPrimitive.content}/accept")
        openWorkbench()
        tapBelow("切换店铺")
        tap("切换到该店铺（绑定的）")
        waitText("已切换到老李串串(徐汇店)")
        waitText("老李串串")
        assertEquals("老李串串", GroupBuyMerchantSession.activeSession()?.merchantName)
        tapBelow("切换店铺")
        waitText("当前商家：老李串串")
        tap("切换到该店铺")
        waitText("老王烧烤")
        tapBelow("切换店铺")
        tap("邀请商铺（连锁通用券）")
        tap("解除绑定")
        tap("确认解除绑定")
        waitText("已撤销")
        assertEquals(40, held { Store.table("gbLinks").single()["status"] })
    }

    /** GBM-16: an invite whose store name is not one of the other merchant's stores is refused with the server's reason. */
    @Test
    fun inviteNeedsTheStoresName() {
        val me = login("老王")
        merchantOf(me)
        val other = makeUser("老李")
        store(merchantOf(other, "老李串串"), "老李串串(徐汇店)")
        openWorkbench()
        tapBelow("切换店铺")
        tap("邀请商铺（连锁通用券）")
        type("手机号 / 荟音号", other.phone)
        type("必填，需与对方店铺名称一致，最多 128 字", "老李烧烤")
        pump()
        tap("发送邀请")
        waitText("店铺名称与对方店铺不一致")
        assertTrue(held { Store.table("gbLinks").isEmpty() })
    }

    /** GBM-18: more than the earnings is refused before anything is sent. */
    @Test
    fun withdrawMoreThanEarned() {
        val me = login("老王")
        verifiedSale(merchantOf(me))
        openWorkbench()
        tapBelow("提现管理")
        waitText("¥94.05")
        type("0.00", "200")
        type("与银行开户名一致", "王五")
        type("请输入完整银行卡号", "6222020000001234")
        type("如：中国工商银行深圳分行", "中国银行")
        tap("提交提现申请")
        waitText("超出可提现余额")
        assertTrue(held { Store.table("gbWithdraws").isEmpty() })
    }

    /** GBM-19: a code no provider gave out is answered as unknown and no binding is offered. */
    @Test
    fun unknownInviteCode() {
        val me = login("老王")
        merchantOf(me)
        openWorkbench()
        tapBelow("服务商绑定")
        type("粘贴邀请码或填写服务商编号", "NOSUCH99")
        pump()
        tap("校验")
        waitText("邀请码不存在")
        assertTrue("提交绑定申请" !in texts() && held { Store.table("gpBindings").isEmpty() })
    }
}
