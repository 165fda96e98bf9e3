package com.telravo.app.groupbuy

import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.test.core.app.ApplicationProvider
import com.telravo.app.AppTest
import com.telravo.app.MainActivity
import com.telravo.app.TestUser
import com.telravo.app.chat.heldTexts
import com.telravo.app.chat.tapIcon
import com.telravo.stub.Settings
import com.telravo.stub.Store
import com.telravo.stub.md5
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Group-buy jobs of a customer (GB-xx), each walked from the start as a user would. */
class GroupBuyTest : AppTest() {
    /** The operator puts group-buy in the second tab (swapped with the mall, the circle on). */
    override val systemSettings = mapOf<String, Any?>("shop_groupbuy_swap" to true)

    /**
     * Before the app starts (inside the harness's server rule, outside the activity's), the home
     * tab that a new process opens on: Robolectric keeps the selected tab of the last test, and the
     * group-buy tab would load its home before the test's merchant exists.
     */
    /** A merchant: an app user who registers it from the app (so the two are bound) and passes the platform's audit. */
    private fun merchant(name: String = "好味火锅"): TestUser {
        val owner = makeUser("${name}老板")
        val code = owner.call("POST", "/merchant/groupbuy/auth/send-code", mapOf("mobile" to owner.phone)).jsonObject["verify_code"]!!.jsonPrimitive.content
        val token = owner.call("POST", "/merchant/groupbuy/auth/register", mapOf("mobile" to owner.phone, "sms_code" to code,
            "password" to "m123456", "merchant_name" to name)).jsonObject["token"]!!.jsonPrimitive.content
        return owner.copy(token = token).also {
            it.call("POST", "/merchant/groupbuy/apply", mapOf("company_name" to "${name}餐饮有限公司", "legal_name" to "张三", "license_url" to "https://x/l.png",
                "contact_name" to "张三", "contact_mobile" to owner.phone, "main_category_id" to "11"))
        }
    }

    /** A store of [m], in Shanghai, approved. */
    private fun store(m: TestUser, name: String = "好味火锅(徐汇店)", district: String = "徐汇区", tags: List<String> = listOf("免费停车")) =
        m.call("POST", "/merchant/groupbuy/stores", mapOf("name" to name, "address" to "${district}漕溪北路1号", "city_code" to "310100",
            "district" to district, "lat" to 31.19, "lng" to 121.43, "phone" to "021-1234567", "tags" to tags)).jsonObject["id"]!!.jsonPrimitive.content

    /** A deal of [m] sold at [storeId], submitted and so on sale; [skus] are (spec, price in cents). */
    private fun deal(m: TestUser, storeId: String, title: String = "双人火锅套餐", category: String = "11",
                     skus: List<Pair<String, Int>> = listOf("双人餐" to 9900), refundAudit: Int = 0): String {
        val id = m.call("POST", "/merchant/groupbuy/deals", mapOf("title" to title, "subtitle" to "含锅底", "category_id" to category, "deal_type" to 1,
            "validity_type" to 2, "valid_days" to 30, "purchase_notice" to listOf("需提前一天预约"), "store_ids" to listOf(storeId),
            "refund_policy" to mapOf("unused_refundable" to true, "refund_audit_mode" to refundAudit),
            "contents" to listOf(mapOf("group_name" to "锅底", "items" to listOf(mapOf("name" to "鸳鸯锅", "quantity" to 1, "unit" to "份", "value_cents" to 3800)))),
            "skus" to skus.map { (spec, cents) -> mapOf("spec_name" to spec, "sale_price_cents" to cents, "original_price_cents" to 15800, "stock" to 100, "total_uses" to 1) }))
            .jsonObject["id"]!!.jsonPrimitive.content
        m.call("POST", "/merchant/groupbuy/deals/$id/submit")
        return id
    }

    /** Logs in and opens the group-buy tab, answering the one-time location request with 暂不. */
    private fun openGroupBuy(): TestUser {
        val me = login()
        tap("团购")
        waitText("全部频道")
        if (shows("暂不")) tap("暂不")
        return me
    }

    /**
     * Scrolls until [text] shows (a user's swipe): a lazy list jumps item by item (the clock moves
     * only by pump, so an animated scroll of it would never end); a plain scrolling column scrolls
     * to the text with the clock let run until the scroll ends.
     */
    private fun scrollToText(text: String) {
        val lists = compose.onAllNodes(hasScrollToIndexAction())
        lists.fetchSemanticsNodes().withIndex().maxByOrNull { it.value.boundsInRoot.height }?.let { (i, _) ->
            var item = 0
            while (!shows(text) && runCatching { lists[i].performScrollToIndex(item++) }.isSuccess) pump(100)
        }
        if (!shows(text)) {
            compose.mainClock.autoAdvance = true
            try { compose.onAllNodes(hasText(text))[0].performScrollTo() } finally { compose.mainClock.autoAdvance = false }
        }
        waitText(text)
    }

    /** An unpaid order of [dealId]'s first SKU placed by [me], as the app's order confirm page does; returns its (id, number). */
    private fun order(me: TestUser, dealId: String): Pair<String, String> {
        val sku = me.call("GET", "/groupbuy/deals/$dealId").jsonObject["skus"]!!.jsonArray[0].jsonObject["id"]!!.jsonPrimitive.content
        val o = me.call("POST", "/groupbuy/orders", mapOf("deal_id" to dealId, "sku_id" to sku, "quantity" to 1)).jsonObject
        return o["order_id"]!!.jsonPrimitive.content to o["order_no"]!!.jsonPrimitive.content
    }

    /** An order of [dealId] that the payment provider has confirmed paid; returns its id. */
    private fun paidOrder(me: TestUser, dealId: String) = order(me, dealId).also { server.markPaid(it.second) }.first

    /** [buyer]'s first voucher, verified at the store by merchant [m] (as the merchant's app does with the code). */
    private fun useVoucher(m: TestUser, buyer: TestUser) {
        val code = buyer.call("GET", "/groupbuy/me/vouchers").jsonObject["list"]!!.jsonArray[0].jsonObject["code"]!!.jsonPrimitive.content
        m.call("POST", "/merchant/groupbuy/verify", mapOf("code" to code, "request_id" to code))
    }

    /** An intent handed to the running activity, as the system hands it a notification tap or a link. */
    private fun deliver(intent: Intent) {
        compose.activityRule.scenario.onActivity { a ->
            MainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }.invoke(a, intent)
        }
        pump(300)
    }

    /** A tap on a group-buy push notification: the push SDK hands its extras to the activity. */
    private fun pushTap() = deliver(Intent().putExtra("target", "groupbuy_notice").putExtra("title", "团购通知"))

    /** GB-01: the group-buy home shows categories, the hot list and the recommended deals; a city is picked, and 上海 (a municipality) shows its deals again. */
    @Test
    fun browseHomeAndPickCity() {
        val m = merchant(); deal(m, store(m))
        openGroupBuy()
        listOf("美食", "休闲娱乐", "热销榜", "双人火锅套餐", "好味火锅(徐汇店)").forEach { waitText(it) }
        tap("上海")
        type("搜索城市名或拼音", "beijing")
        tap("北京")
        waitUntil("the Beijing home") { shows("北京") && !shows("双人火锅套餐") }
        tap("北京")
        type("搜索城市名或拼音", "shanghai")
        tap("上海")
        waitText("双人火锅套餐")
    }

    /** GB-02 (and GB-01's hot list): a category lists its stores and its hot deals; sorting, the area and tag filters run on the server. */
    @Test
    fun browseCategoryWithFilters() {
        val m = merchant()
        deal(m, store(m), "双人火锅套餐")
        deal(m, store(m, "好味火锅(浦东店)", "浦东新区", emptyList()), "四人火锅套餐", skus = listOf("四人餐" to 19900))
        val c = merchant("豆香咖啡")
        deal(c, store(c, "豆香咖啡(闵行店)", "闵行区"), "拿铁双杯", skus = listOf("双杯" to 6800))
        deal(c, store(c, "豆香咖啡(静安店)", "静安区"), "美式单杯", skus = listOf("单杯" to 2500))
        openGroupBuy()
        tap("美食")
        tap("综合排序")
        tap("高价优先")
        waitUntil("the dearer store first") { texts().indexOf("好味火锅(浦东店)") in 0 until texts().indexOf("好味火锅(徐汇店)") }
        tap("筛选")
        tap("50以下")
        tap("确定")
        waitUntil("only the store under ¥50 a head") { shows("豆香咖啡(静安店)") && !shows("豆香咖啡(闵行店)") }
        tap("筛选(1)")
        tap("不限")
        tap("确定")
        tap("附近")
        tap("浦东新区")
        tap("确定")
        waitUntil("only the Pudong store") { shows("好味火锅(浦东店)") && !shows("好味火锅(徐汇店)") }
        tap("筛选")
        tap("免费停车")
        tap("确定")
        waitText("附近暂无相关门店")
        tap("榜单")
        waitText("美食热销榜")
        waitText("四人火锅套餐")
    }

    /** GB-03: search from a category: hot words show, typing offers the city's suggestions (not another city's), a suggestion finds its deal. */
    @Test
    fun searchDeals() {
        val m = merchant(); val s = store(m)
        deal(m, s); deal(m, s, "精品咖啡双杯", "12"); store(m, "豆香面馆(静安店)", "静安区")
        deal(m, m.call("POST", "/merchant/groupbuy/stores", mapOf("name" to "豆香茶馆(西湖店)", "address" to "西湖区北山街1号", "city_code" to "330100"))
            .jsonObject["id"]!!.jsonPrimitive.content, "豆香龙井下午茶")
        openGroupBuy()
        tap("美食")
        tap("搜索美食团购")
        waitText("热门搜索")
        waitText("精品咖啡双杯")
        type("搜索美食团购", "豆香")
        waitText("豆香面馆(静安店)")
        assertTrue("Hangzhou's store and deal are not suggested in Shanghai", !shows("豆香茶馆(西湖店)") && !shows("豆香龙井下午茶"))
        type("豆香", "咖啡")
        waitUntil("the suggestion") { texts().count { it == "精品咖啡双杯" } == 2 }
        tap("精品咖啡双杯")
        waitUntil("the results") { shows("门店") && !shows("热门搜索") }
    }

    /** GB-04: a deal shows its SKUs, contents, notes, reviews and recommendations; it is favourited. */
    @Test
    fun openDealAndFavourite() {
        val m = merchant(); val s = store(m)
        val id = deal(m, s, skus = listOf("双人餐" to 9900, "三人餐" to 13900)); deal(m, s, "精品咖啡双杯", "11")
        val me = openGroupBuy()
        tap("双人火锅套餐", last = true)
        node(hasContentDescription("收藏")).performClick()
        waitText("已收藏")
        listOf("选择规格", "三人餐", "鸳鸯锅").forEach { waitText(it) }
        listOf("需提前一天预约", "暂无评价", "小伙伴们还喜欢").forEach { scrollToText(it) }
        val favs = me.call("GET", "/groupbuy/favorites").jsonObject["list"]!!.jsonArray
        assertEquals(id, favs.single().jsonObject["target_id"]!!.jsonPrimitive.content)
    }

    /** GB-05: a store opens from a deal: its deals, its qualification, and its location on the in-app map (no map app here). */
    @Test
    fun openStore() {
        val m = merchant(); deal(m, store(m))
        openGroupBuy()
        tap("双人火锅套餐", last = true)
        scrollToText("徐汇区漕溪北路1号")
        tap("好味火锅(徐汇店)", last = true)
        waitText("团购套餐")
        waitText("徐汇区漕溪北路1号")
        node(hasContentDescription("资质")).performClick()
        listOf("商家资质", "好味火锅餐饮有限公司", "平台已认证").forEach { waitText(it) }
        node(hasContentDescription("返回")).performClick()
        waitText("团购套餐")
        node(hasContentDescription("导航")).performClick()
        waitText("门店位置")
    }

    /** Buys the first deal on the group-buy home and pays with the balance and pay password 123456. */
    private fun buyWithBalance() {
        tap("双人火锅套餐", last = true)
        tap("立即抢购")
        waitText("商品金额")
        assertTrue(!shows("-\u00A5")) // no discount line: the goods are not a discount
        tap("提交订单")
        tap("余额支付")
        waitText("⌫")
        "123456".forEach { node(hasText(it.toString()) and hasClickAction(), unmerged = false).performClick(); pump(100) }
    }

    /** GB-06: a deal is ordered and paid from the balance: the vouchers are issued and the money is taken. */
    @Test
    fun placeOrderAndPayWithBalance() {
        val m = merchant(); deal(m, store(m))
        val me = openGroupBuy()
        fund(me, 20000)
        buyWithBalance()
        waitText("支付成功")
        waitText("已发放券码")
        val order = me.call("GET", "/groupbuy/orders").jsonObject["list"]!!.jsonArray.single().jsonObject
        assertEquals("20", order["status"]!!.jsonPrimitive.content)
        assertEquals(1, order["vouchers"]!!.jsonArray.size)
        assertEquals("101.00", me.call("GET", "/wallet/info").jsonObject["wallet_amount"]!!.jsonPrimitive.content)
    }

    /** GB-06 rule: a balance short of the price leaves the order unpaid and says why. */
    @Test
    fun balanceTooLow() {
        val m = merchant(); deal(m, store(m))
        val me = openGroupBuy()
        fund(me, 5000)
        buyWithBalance()
        waitText("支付未完成")
        waitText("余额不足")
        val order = me.call("GET", "/groupbuy/orders").jsonObject["list"]!!.jsonArray.single().jsonObject
        assertEquals("10", order["status"]!!.jsonPrimitive.content)
        assertEquals("50.00", me.call("GET", "/wallet/info").jsonObject["wallet_amount"]!!.jsonPrimitive.content)
    }

    /** GB-07: my orders list group-buy and mall orders together; a group-buy order opens its detail. */
    @Test
    fun viewAllOrders() {
        val m = merchant(); val d = deal(m, store(m))
        val seller = makeUser("小卖家")
        seller.call("POST", "/shop/merchant/apply", mapOf("shop_name" to "小卖家的店"))
        val goods = seller.call("POST", "/merchant/goods", mapOf("title" to "话费充值卡", "goods_type" to "virtual",
            "skus" to listOf(mapOf("spec_name" to "50元", "price_cents" to 4800, "stock" to 10)))).jsonObject["id"]!!.jsonPrimitive.content
        val sku = seller.call("GET", "/merchant/goods/$goods").jsonObject["skus"]!!.jsonArray[0].jsonObject["id"]!!.jsonPrimitive.content
        val me = openGroupBuy()
        val (_, no) = order(me, d)
        me.call("POST", "/shop/orders", mapOf("items" to listOf(mapOf("sku_id" to sku, "quantity" to 1))))
        tap("我的订单", last = true)
        waitText("团购 · $no")
        waitText("商城 · SO")
        tap("团购 · $no")
        listOf("订单详情", "待支付", "双人火锅套餐").forEach { waitText(it) }
    }

    /** GB-08: an unpaid order shows its 15 minutes' pay countdown, is paid again through a payment channel (which stays unpaid here), then cancelled. */
    @Test
    fun repayThenCancelUnpaidOrder() {
        val m = merchant(); val d = deal(m, store(m))
        val me = openGroupBuy()
        val (id, no) = order(me, d)
        tap("我的订单", last = true)
        tap("团购 · $no")
        waitUntil("the pay countdown") { texts().any { Regex("剩余支付时间 00:1[0-4]:\\d\\d").matches(it) } }
        tap("在线支付", last = true)
        tap("微信")
        waitText("支付未完成")
        assertEquals("10", me.call("GET", "/groupbuy/orders/$id").jsonObject["status"]!!.jsonPrimitive.content)
        node(hasContentDescription("返回")).performClick()
        tap("团购 · $no")
        tap("取消订单")
        tap("取消订单", last = true)
        waitText("已关闭")
        assertEquals("60", me.call("GET", "/groupbuy/orders/$id").jsonObject["status"]!!.jsonPrimitive.content)
    }

    /** GB-09: the voucher pack lists a paid order's voucher; its QR code shows with the code the server issued. */
    @Test
    fun showVoucherQr() {
        val m = merchant(); val d = deal(m, store(m))
        val me = openGroupBuy()
        paidOrder(me, d)
        node(hasContentDescription("券包")).performClick()
        waitText("我的券包")
        waitText("双人火锅套餐")
        tap("查看券码")
        waitText("刷新二维码")
        val v = runBlocking { Store.locked { Store.table("gbVouchers").single() } }
        assertTrue(shows(v["voucher_code"].toString().takeLast(4)))
        assertTrue((v["qr"] as Map<*, *>)["token"].toString().isNotBlank())
    }

    /** GB-10: a voucher is gifted (its claim code shown, the friend claims it), and a friend's gift is claimed by code. */
    @Test
    fun giftAndClaimVoucher() {
        val m = merchant(); val d = deal(m, store(m))
        val friend = makeUser("好友小李")
        paidOrder(friend, d)
        val gift = friend.call("GET", "/groupbuy/me/vouchers").jsonObject["list"]!!.jsonArray[0].jsonObject["id"]!!.jsonPrimitive.content
        val code = friend.call("POST", "/groupbuy/vouchers/$gift/transfer").jsonObject["code"]!!.jsonPrimitive.content
        val me = openGroupBuy()
        paidOrder(me, d)
        node(hasContentDescription("券包")).performClick()
        waitText("查看券码")
        tap("转赠")
        tap("确认转赠")
        waitText("我知道了")
        val mine = runBlocking { Store.locked { Store.table("gbGifts").single { it["from"] == me.id } } }
        assertTrue(shows(mine["code"].toString()))
        friend.call("POST", "/groupbuy/vouchers/gift-claim", mapOf("code" to mine["code"]))
        tap("我知道了")
        tap("领取转赠")
        type("请输入领取口令", code)
        tap("确认领取")
        waitText("领取成功，券已放入券包")
        val owners = runBlocking { Store.locked { Store.table("gbVouchers").associate { it["id"] to it["uid"] } } }
        assertEquals(me.id, owners[gift])
        assertEquals(listOf(friend.id, me.id), owners.values.sortedBy { it == me.id })
    }

    /** GB-10 rule: a claim code that no gift holds claims nothing. */
    @Test
    fun claimWithWrongCode() {
        openGroupBuy()
        node(hasContentDescription("券包")).performClick()
        tap("领取转赠")
        type("请输入领取口令", "NOSUCH01")
        tap("确认领取")
        waitText("领取码无效")
    }

    /** GB-11: a refund of an order paid from the balance, approved at once by the deal's rule: the money goes back. */
    @Test
    fun refundToBalance() {
        val m = merchant(); val d = deal(m, store(m))
        val me = openGroupBuy()
        fund(me, 20000)
        val (id, no) = order(me, d)
        me.call("POST", "/groupbuy/orders/$id/pay", mapOf("pay_type" to "balance", "pay_password" to md5("123456")))
        tap("我的订单", last = true)
        tap("团购 · $no")
        tap("申请退款")
        tap("不想要了 / 行程有变")
        tap("提交申请")
        waitText("已退款")
        val refund = me.call("GET", "/groupbuy/me/refunds").jsonObject["list"]!!.jsonArray.single().jsonObject
        assertEquals("40", refund["status"]!!.jsonPrimitive.content)
        assertEquals("200.00", me.call("GET", "/wallet/info").jsonObject["wallet_amount"]!!.jsonPrimitive.content)
    }

    /** GB-11 and GB-17: a refund the merchant must approve is applied for, opened from its notice, and cancelled. */
    @Test
    fun cancelPendingRefund() {
        val m = merchant(); val d = deal(m, store(m), refundAudit = 1)
        val me = openGroupBuy()
        val (id, no) = order(me, d); server.markPaid(no)
        tap("我的订单", last = true)
        tap("团购 · $no")
        tap("申请退款")
        tap("不想要了 / 行程有变")
        tap("提交申请")
        waitText("退款中")
        pushTap()
        tap("退款申请已提交")
        waitText("退款详情")
        tap("取消申请")
        tap("取消申请", last = true)
        waitText("已取消")
        assertEquals("70", me.call("GET", "/groupbuy/me/refunds").jsonObject["list"]!!.jsonArray.single().jsonObject["status"]!!.jsonPrimitive.content)
        assertEquals("20", me.call("GET", "/groupbuy/orders/$id").jsonObject["status"]!!.jsonPrimitive.content)
    }

    /** GB-12: a used voucher's order is reviewed with five stars and a text. */
    @Test
    fun reviewUsedOrder() {
        val m = merchant(); val d = deal(m, store(m))
        val me = openGroupBuy()
        val (_, no) = order(me, d); server.markPaid(no)
        useVoucher(m, me)
        tap("我的订单", last = true)
        tap("团购 · $no")
        tap("评价", last = true)
        waitText("发表评价")
        node(hasContentDescription("5 星")).performClick()
        type("这次团购体验怎么样？写下来帮助更多人", "锅底很香，服务周到")
        tap("提交评价")
        waitText("已评价")
        val review = runBlocking { Store.locked { Store.table("gbReviews").single() } }
        assertEquals(listOf(me.id, 5, "锅底很香，服务周到"), listOf(review["uid"], review["rating"], review["content"]))
    }

    /** GB-13: a deal's reviews are read, 好评 alone; one is liked and reported. */
    @Test
    fun likeAndReportReview() {
        val m = merchant(); val d = deal(m, store(m))
        for ((name, rating, text) in listOf(Triple("好友小李", 4, "分量足，值得再来"), Triple("路人小王", 2, "排队太久"))) {
            val friend = makeUser(name)
            paidOrder(friend, d); useVoucher(m, friend)
            val voucher = friend.call("GET", "/groupbuy/me/vouchers?status=30").jsonObject["list"]!!.jsonArray[0].jsonObject["id"]!!.jsonPrimitive.content
            friend.call("POST", "/groupbuy/reviews", mapOf("voucher_id" to voucher, "rating" to rating, "content" to text))
        }
        val me = openGroupBuy()
        tap("双人火锅套餐", last = true)
        scrollToText("查看全部")
        tap("查看全部")
        waitText("排队太久")
        tap("好评")
        waitUntil("the good review alone") { shows("分量足，值得再来") && !shows("排队太久") }
        tap("有用")
        waitText("1")
        tap("举报")
        tap("广告营销")
        pump(500)
        val review = runBlocking { Store.locked { Store.table("gbReviews").single { it["rating"] == 4 } } }
        assertEquals(listOf(me.id), review["likes"])
        val report = runBlocking { Store.locked { Store.table("reports").single() } }
        assertEquals(listOf("groupbuy_review", "广告营销"), listOf(report["type"], report["inform_type_text"]))
    }

    /** GB-14: a store is reported with a reason and the promise ticked. */
    @Test
    fun reportStore() {
        val m = merchant(); val s = store(m); deal(m, s)
        openGroupBuy()
        tap("双人火锅套餐", last = true)
        scrollToText("徐汇区漕溪北路1号")
        tap("好味火锅(徐汇店)", last = true)
        node(hasContentDescription("举报")).performClick()
        tap("虚假宣传")
        scrollToText("我承诺以上举报内容真实有效，如有虚假愿承担相应责任")
        tap("我承诺以上举报内容真实有效，如有虚假愿承担相应责任")
        tap("提交举报")
        waitText("举报已提交，平台会尽快核实")
        val report = runBlocking { Store.locked { Store.table("reports").single() } }
        assertEquals(listOf("groupbuy_store", s, "虚假宣传"), listOf(report["type"], report["target_id"], report["inform_type_text"]))
    }

    /** GB-17: a push about a paid order opens the group-buy notices; all are marked read; the notice opens the order. */
    @Test
    fun readNotifications() {
        val m = merchant(); val d = deal(m, store(m))
        val me = openGroupBuy()
        paidOrder(me, d)
        pushTap()
        waitText("团购通知")
        waitText("支付成功")
        tap("全部已读")
        waitUntil("all read on the server") { me.call("GET", "/groupbuy/me/notifications").jsonObject["unread_count"]!!.jsonPrimitive.content == "0" }
        tap("支付成功")
        waitText("订单详情")
    }

    /** GB-15: a deal is shared to a friend's chat as a group-buy card, its link is copied, and a second share arrives too. */
    @Test
    fun shareDealToFriend() {
        val m = merchant(); val d = deal(m, store(m))
        val friend = makeUser("好友小李")
        val me = makeUser("我自己")
        befriend(friend, me)
        startAsGuest(); openLogin(); loginThroughScreens(me)
        tap("团购")
        waitText("全部频道")
        if (shows("暂不")) tap("暂不")
        tap("双人火锅套餐", last = true)
        node(hasContentDescription("分享")).performClick()
        tap("站内好友")
        tap("好友小李")
        val conv = "si_" + listOf(me.id, friend.id).sorted().joinToString("_")
        fun cards() = runBlocking { Store.locked { Store.table("imMsgs").count { it["conversationID"] == conv && it["sendID"] == me.id && it.toString().contains(d) } } }
        waitUntil("the card on the server, the picker closed") { cards() == 1 && !shows("选择会话") }
        node(hasContentDescription("分享")).performClick()
        tap("复制链接")
        waitText("链接已复制")
        val clip = ApplicationProvider.getApplicationContext<android.app.Application>().getSystemService(ClipboardManager::class.java)!!
        assertEquals("${Settings.baseUrl}/groupbuy/deal/$d", clip.primaryClip!!.getItemAt(0).text.toString())
        node(hasContentDescription("分享")).performClick()
        tap("站内好友")
        tap("好友小李")
        waitUntil("the second card on the server") { cards() == 2 }
    }

    /** GB-16: group-buy favourites are listed under 我的收藏 and by kind; one is deleted. */
    @Test
    fun manageFavourites() {
        val m = merchant(); val s = store(m); val d = deal(m, s)
        val me = login()
        me.call("POST", "/groupbuy/favorites", mapOf("target_type" to "store", "target_id" to s))
        me.call("POST", "/groupbuy/deals/$d/favorite", mapOf("favorite" to 1))
        tap("我的")
        tap("我的收藏")
        tap("团购")
        waitText("双人火锅套餐")
        tap("按套餐 / 门店查看团购收藏 ›")
        tap("门店")
        waitText("好味火锅(徐汇店)")
        node(hasContentDescription("返回")).performClick()
        tap("删除")
        tap("删除", last = true)
        waitUntil("the deal gone") { !shows("双人火锅套餐") }
        val left = me.call("GET", "/groupbuy/favorites").jsonObject["list"]!!.jsonArray.map { it.jsonObject["target_type"]!!.jsonPrimitive.content }
        assertEquals(listOf("store"), left)
    }

    /** GB-18: 客服 on a deal opens a chat with the merchant's owner, the server keeps that conversation as the merchant's service chat, and two texts reach the owner. */
    @Test
    fun chatWithMerchantService() {
        val m = merchant(); val d = deal(m, store(m))
        val me = openGroupBuy()
        tap("双人火锅套餐", last = true)
        node(hasContentDescription("客服")).performClick()
        waitText("好味火锅老板")
        waitText("请输入消息...")
        val conv = runBlocking { Store.locked { Store.table("gbServiceConv").single() } }
        assertEquals(listOf(me.id, m.id), listOf(conv["uid"], conv["peer"]))
        for (text in listOf("你好，在吗", "今晚有位吗")) { type("请输入消息...", text); tapIcon("发送") }
        waitUntil("both texts on the server") { heldTexts(me, m).count { it["sendID"] == me.id } == 2 }
    }

    /** GB-19: a deal link opened while a guest waits for the login, then opens the deal. */
    @Test
    fun openDealFromLink() {
        val m = merchant(); val d = deal(m, store(m))
        val me = makeUser("我自己")
        startAsGuest()
        deliver(Intent(Intent.ACTION_VIEW, Uri.parse("https://share.example.com/groupbuy/deal/$d")))
        assertTrue(!shows("立即抢购"))
        openLogin()
        type("手机号 / 萧韵号 / 邮箱", me.phone)
        type("请输入密码", me.password)
        tap("立即登录")
        if (shows("同意并继续")) tap("同意并继续")
        waitText("立即抢购")
        waitText("双人火锅套餐")
        node(hasContentDescription("返回")).performClick()
        waitText("消息")
    }

    /** GB-20: a merchant's profile shows its deals; 查看全部套餐 lists them all. */
    @Test
    fun merchantDealsOnProfile() {
        val m = merchant(); val s = store(m); deal(m, s); deal(m, s, "精品咖啡双杯", "12")
        val me = makeUser("我自己")
        befriend(userByPhone(m.phone, m.password), me)
        startAsGuest(); openLogin(); loginThroughScreens(me)
        tap("我的")
        tap("好友")
        tap("好味火锅老板")
        tap("团购")
        scrollToText("精品咖啡双杯")
        scrollToText("查看全部套餐")
        tap("查看全部套餐")
        waitText("好味火锅")
        waitText("双人火锅套餐")
    }

    /** GB-20: a merchant's video post in 发现 carries its deal's card; the card opens the deal, and the server counts the click. */
    @Test
    fun videoDealCard() {
        val m = merchant(); val d = deal(m, store(m))
        val post = userByPhone(m.phone, m.password).call("POST", "/circle/posts", mapOf("content" to "今晚吃火锅",
            "videos" to listOf("http://127.0.0.1:$port/oss/hotpot.mp4"), "relation_type" to "groupbuy_deal", "relation_id" to d))
            .jsonObject["id"]!!.jsonPrimitive.content
        login()
        tap("发现")
        tap("双人火锅套餐", last = true)
        waitText("立即抢购")
        val events = runBlocking { Store.locked { Store.table("gbEvents").map { listOf(it["event_type"], it["deal_id"], it["video_id"]) } } }
        assertTrue(events.toString(), listOf("click", d, post) in events)
    }
}
