package com.telravo.app.merchant

import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.swipeUp
import androidx.compose.ui.test.performTouchInput
import com.telravo.app.AppTest
import com.telravo.app.PNG
import com.telravo.app.TestUser
import androidx.compose.ui.test.performClick
import com.telravo.stub.md5
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test

/** Mall seller jobs (MC-xx), each walked from the start as a user would. */
class MerchantTest : AppTest() {
    override val systemSettings = mapOf<String, Any?>("mall_switch" to true)

    /** A user whose shop the platform approved, made as that user's app would. */
    private fun sellerUser(nickname: String = "店主"): TestUser = makeUser(nickname).also {
        it.call("POST", "/shop/merchant/apply", mapOf("shop_name" to "好物小店", "contact_name" to "张三", "contact_phone" to it.phone, "merchant_type" to 0))
    }

    /** Logs the signed-in app user into the seller centre with the quick login. */
    private fun enterSellerCentre() {
        openMiniProgram("商城商家")
        tap("我已阅读并同意")
        tap("使用当前荟音账号快捷登录")
        waitText("我的钱")
    }

    /** MC-01: the seller centre's password login with the app account's phone (filled in) and password lands on the seller home (the other tests use the quick login). */
    @Test
    fun logInToSellerCentre() {
        val me = sellerUser()
        startAsGuest(); openLogin(); loginThroughScreens(me)
        openMiniProgram("商城商家")
        waitText(me.phone)
        type("荟音账号登录密码", me.password)
        tap("我已阅读并同意")
        tap("登录")
        waitText("我的钱")
        waitText("好物小店")
        waitText("店铺设置")
    }

    /** MC-01: signed in to the app as a buyer, the password login with a seller's account opens that seller's shop. */
    @Test
    fun logInToAnotherAccountsShop() {
        val seller = sellerUser()
        val me = makeUser("买家")
        startAsGuest(); openLogin(); loginThroughScreens(me)
        openMiniProgram("商城商家")
        type(me.phone, seller.phone)
        type("荟音账号登录密码", seller.password)
        tap("我已阅读并同意")
        tap("登录")
        waitText("店铺设置")
        waitText("好物小店")
    }

    /**
     * MC-02, MC-03: 去注册 makes a new account with a code and a password and signs in with it; the shop application that
     * follows (a personal seller: ID card and its two photos, one category) reaches the platform.
     */
    @Test
    fun registerAndApplyForShop() {
        login()
        openMiniProgram("商城商家")
        tap("还没有商家账号？去注册")
        type("请输入手机号", "13700001234")
        pump(300)
        tap("获取验证码")
        waitUntil("the code filled in") { !shows("获取验证码") }
        type("用于展示的店铺/品牌名", "新开小店")
        type("8-16 位密码", "abcd1234")
        type("再次输入密码", "abcd1234")
        tap("我已阅读并同意")
        pump(300)
        tap("注册并完善入驻资料")
        waitText("申请入驻")
        val uid = kotlinx.coroutines.runBlocking { com.telravo.stub.Store.locked { com.telravo.stub.Accounts.byPhone("13700001234")!!["userId"].toString() } }
        assertEquals(md5("abcd1234"), com.telravo.stub.Accounts.secret(uid)["password"])
        tap("个人商家")
        tap("数码")
        type("与身份证一致", "张三")
        type("18 位", "110101199001011234")
        addPhoto()
        // The two ID card sides lie below the fold: a swipe up the page, then the first add button on the screen.
        repeat(2) {
            node(hasScrollAction() and hasAnyDescendant(hasText("证件姓名")), last = true)
                .performTouchInput { swipeUp(startY = bottom - 40f, endY = top + 40f, durationMillis = 400) }
            pump(500)
            node(androidx.compose.ui.test.hasContentDescription("添加图片")).performClick()
            pickPhotos(1, "添加")
        }
        tap("我已阅读并同意")
        pump(300)
        tap("提交申请")
        waitText("入驻申请已提交，请等待平台审核")
        val shop = kotlinx.coroutines.runBlocking { com.telravo.stub.Store.locked { com.telravo.stub.Shop.ownShop(uid)!!.toMap() } }
        assertEquals("新开小店", shop["shop_name"]); assertEquals("110101199001011234", shop["id_card_no"])
    }

    private fun goodsOnServer(title: String) = kotlinx.coroutines.runBlocking {
        com.telravo.stub.Store.locked { com.telravo.stub.Store.table("shopGoods").firstOrNull { it["title"] == title } }
    }

    /** MC-05: list a new goods item with a photo, price and stock, then take it off sale; the buyers' side follows; editing it shows its category. */
    @Test
    fun addGoodsAndTakeItOffSale() {
        val me = sellerUser()
        startAsGuest(); openLogin(); loginThroughScreens(me)
        enterSellerCentre()
        tap("商品")
        tap("＋ 新建")
        type("必填，最多 128 个字", "保温杯")
        tap("请选择分类"); tap("数码", last = true)
        addPhoto()
        node(androidx.compose.ui.test.hasContentDescription("添加图片")).performClick()
        pickPhotos(1, "添加")
        type("售价", "39.9")
        type("库存", "20")
        waitUntil("the goods saved") { tap("保存"); goodsOnServer("保温杯") != null }
        waitText("下架")
        val g = goodsOnServer("保温杯")!!
        assert(g.toString().contains("price_cents=3990") && g.toString().contains("stock=20")) { g }
        tap("下架")
        waitUntil("off sale on the server") { goodsOnServer("保温杯")!!["status"] == 0L }
        assert(!me.call("GET", "/shop/goods").toString().contains("保温杯"))
        tap("编辑")
        waitText("数码")
    }

    /** MC-05: the first of two new photos is removed while both still upload; the goods item is saved with the other one. */
    @Test
    fun removePhotoWhileAnotherUploads() {
        val me = sellerUser()
        val kept = PNG + byteArrayOf(1); addPhoto(kept); addPhoto(PNG + byteArrayOf(2))
        startAsGuest(); openLogin(); loginThroughScreens(me)
        enterSellerCentre()
        tap("商品"); tap("＋ 新建")
        type("必填，最多 128 个字", "保温杯")
        tap("请选择分类"); tap("数码", last = true)
        // the server holds the uploads back until the photo is removed
        val held = java.util.concurrent.CountDownLatch(1); val release = java.util.concurrent.CountDownLatch(1)
        kotlin.concurrent.thread { kotlinx.coroutines.runBlocking { com.telravo.stub.Store.locked { held.countDown(); release.await() } } }
        held.await()
        node(androidx.compose.ui.test.hasContentDescription("添加图片")).performClick()
        pickPhotos(2, "添加")
        tap("×")
        release.countDown()
        type("售价", "39.9")
        type("库存", "20")
        waitUntil("the goods saved") { tap("保存"); goodsOnServer("保温杯") != null }
        val images = com.telravo.stub.GB.strs(goodsOnServer("保温杯")!!["images"])
        assertEquals(1, images.size)
        assert(java.net.URL(images.single()).readBytes().contentEquals(kept))
    }

    private fun cards() = kotlinx.coroutines.runBlocking { com.telravo.stub.Store.locked { com.telravo.stub.Store.table("shopCards").map { it["content"] to it["status"] } } }

    /** MC-06: card keys pasted into a virtual item's 管理卡密 are stored as one batch, a repeated key skipped; the batch is then invalidated. */
    @Test
    fun importAndInvalidateCards() {
        val me = sellerUser()
        listGoods(me, "游戏点卡", type = "virtual")
        startAsGuest(); openLogin(); loginThroughScreens(me)
        enterSellerCentre()
        tap("商品")
        tap("管理卡密")
        tap("导入")
        type("ABCD-1234-EFGH", "KEY-0001\nKEY-0002\nKEY-0001")
        pump(300)
        tap("导入", last = true)
        waitText("导入完成")
        assertEquals(listOf("KEY-0001" to 0L, "KEY-0002" to 0L), cards())
        tap("知道了")
        tap("批次")
        tap("整批作废")
        tap("作废", last = true)
        waitUntil("the batch invalid on the server") { cards().all { it.second == 2L } }
    }

    /** The seller's goods item, listed as the seller's app lists it; returns its sku id. */
    private fun listGoods(seller: TestUser, title: String, priceCents: Long = 1990, type: String = "physical"): String {
        val id = seller.call("POST", "/merchant/goods", mapOf("title" to title, "category_id" to 1, "goods_type" to type, "images" to listOf("http://127.0.0.1/x.png"),
            "virtual_deliver_mode" to "manual", "skus" to listOf(mapOf("spec_name" to "默认规格", "price_cents" to priceCents, "stock" to 10, "status" to 1))))
            .jsonObject["id"]!!.jsonPrimitive.content
        return seller.call("GET", "/merchant/goods/$id").jsonObject["skus"]!!.toString().substringAfter("\"id\":").takeWhile { it.isDigit() }
    }

    /** A buyer's paid order for [sku], placed and paid from the balance as the buyer's app would; returns the sub-order id. */
    private fun buyerOrder(sku: String, nickname: String = "买家"): Pair<TestUser, String> {
        val b = makeUser(nickname)
        fund(b, 10000)
        val addr = b.call("POST", "/shop/addresses", mapOf("receiver_name" to "李四", "receiver_phone" to "13900001111", "province" to "北京市", "city" to "北京市",
            "district" to "东城区", "detail" to "长安街1号", "is_default" to 1)).toString()
        val addrId = b.call("GET", "/shop/addresses").toString().substringAfter("\"id\":").takeWhile { it.isDigit() }
        val o = b.call("POST", "/shop/orders", mapOf("items" to listOf(mapOf("sku_id" to sku, "quantity" to 1)), "address_id" to addrId, "source" to "buy_now")).jsonObject
        b.call("POST", "/shop/orders/${o["order_id"]!!.jsonPrimitive.content}/pay", mapOf("pay_type" to "balance", "pay_pwd" to md5("123456")))
        return b to o["sub_orders"]!!.toString().substringAfter("\"sub_order_id\":").takeWhile { it.isDigit() }
    }

    private fun sub(id: String) = kotlinx.coroutines.runBlocking {
        com.telravo.stub.Store.locked { com.telravo.stub.Store.table("shopSubOrders").first { it["id"].toString() == id }.toMap() }
    }

    /** MC-04: the 看板 shows the shop's sales and what waits for the seller. */
    @Test
    fun seeDashboard() {
        val me = sellerUser()
        buyerOrder(listGoods(me, "保温杯", 3990))
        startAsGuest(); openLogin(); loginThroughScreens(me)
        enterSellerCentre()
        tap("看板")
        waitText("累计销售额")
        waitText("39.90")
    }

    /** MC-07: a paid order is shipped from its detail with a waybill, a virtual one delivered by 手工发卡; the buyers' orders are now 待收货 and 已完成. */
    @Test
    fun shipAnOrder() {
        val me = sellerUser()
        val card = listGoods(me, "游戏点卡", type = "virtual")
        me.call("POST", "/merchant/cards/import", mapOf("goods_id" to goodsOnServer("游戏点卡")!!["id"], "sku_id" to card, "text" to "KEY-0001"))
        val (cardBuyer, cardSub) = buyerOrder(card, "买家二")
        val (buyer, subId) = buyerOrder(listGoods(me, "保温杯"))
        startAsGuest(); openLogin(); loginThroughScreens(me)
        enterSellerCentre()
        tap("订单")
        tap("查看详情")
        tap("发货")
        type("快递公司，如：顺丰速运", "顺丰速运")
        type("快递单号", "SF1001")
        tap("确认发货", last = true)
        waitUntil("shipped on the server") { sub(subId)["status"] == "awaiting_receipt" }
        assertEquals("SF1001", sub(subId)["express_no"])
        assertEquals("待收货", buyer.call("GET", "/shop/orders").jsonObject["list"]!!.jsonArray.single().jsonObject["status_text"]!!.jsonPrimitive.content)
        back()
        tap("查看详情", last = true)
        tap("手工发卡")
        tap("确认发卡", last = true)
        waitUntil("delivered on the server") { sub(cardSub)["status"] == "completed" }
        assertEquals("completed", me.call("GET", "/merchant/orders/$cardSub").jsonObject["parent"]!!.jsonObject["status"]!!.jsonPrimitive.content)
        assertEquals("已完成", cardBuyer.call("GET", "/shop/orders").jsonObject["list"]!!.jsonArray.single().jsonObject["status_text"]!!.jsonPrimitive.content)
    }

    /** MC-08: the buyer's refund request is approved from 售后; the money goes back to the buyer's balance. */
    @Test
    fun approveRefund() {
        val me = sellerUser()
        val (buyer, subId) = buyerOrder(listGoods(me, "保温杯", 1990))
        buyer.call("POST", "/shop/after-sales", mapOf("sub_order_id" to subId, "type" to "refund_only", "reason" to "不想要了"))
        startAsGuest(); openLogin(); loginThroughScreens(me)
        enterSellerCentre()
        tap("售后")
        tap("查看详情")
        tap("同意退款")
        tap("同意并退款", last = true)
        waitUntil("refunded on the server") { buyer.call("GET", "/shop/after-sales").toString().contains("\"status\":\"refunded\"") }
        assertEquals("100.00", buyer.call("GET", "/wallet/info").jsonObject["wallet_amount"]!!.jsonPrimitive.content)
    }

    /** MC-08: a refund request filed while the seller reads the first page of 售后 shifts the next page, which repeats one already listed; the list still pages to its end. */
    @Test
    fun refundListPagesPastANewRequest() {
        val me = sellerUser()
        val skus = listOf(listGoods(me, "保温杯"), listGoods(me, "水杯"))
        fun refund(i: Int) = buyerOrder(skus[i % 2]).let { (b, sub) -> b.call("POST", "/shop/after-sales", mapOf("sub_order_id" to sub, "type" to "refund_only", "reason" to "不想要了$i")) }
        (1..16).forEach { refund(it) }
        startAsGuest(); openLogin(); loginThroughScreens(me)
        enterSellerCentre()
        tap("售后")
        waitText("不想要了16")
        refund(17)
        waitUntil("the second page") { scrollDown(3000f); shows("共 17 条") }
    }

    /** MC-09: the seller replies to a buyer's review; the reply shows under the review for buyers. */
    @Test
    fun replyToReview() {
        val me = sellerUser()
        val (buyer, subId) = buyerOrder(listGoods(me, "保温杯"))
        me.call("POST", "/merchant/orders/$subId/ship", mapOf("express_company" to "顺丰速运", "express_no" to "SF1"))
        buyer.call("POST", "/shop/sub-orders/$subId/confirm")
        val item = buyer.call("GET", "/shop/orders").toString().substringAfter("\"items\":[{\"id\":").takeWhile { it.isDigit() }
        buyer.call("POST", "/shop/comments", mapOf("order_item_id" to item, "rating" to 5, "content" to "很好用"))
        startAsGuest(); openLogin(); loginThroughScreens(me)
        enterSellerCentre()
        tap("评价")
        tap("很好用")
        type("说点什么…", "谢谢支持")
        tap("发送")
        val cid = buyer.call("GET", "/shop/comments/my").toString().substringAfter("\"id\":").takeWhile { it.isDigit() }
        waitUntil("the reply on the server") { buyer.call("GET", "/shop/comments/$cid/replies").toString().contains("谢谢支持") }
    }

    private fun shopRec() = kotlinx.coroutines.runBlocking { com.telravo.stub.Store.locked { com.telravo.stub.Store.table("shops").first().toMap() } }

    /** MC-10: the shop's intro is edited in 店铺设置, which buyers see, and a rename is asked for. */
    @Test
    fun editShopSettingsAndRename() {
        val me = sellerUser()
        startAsGuest(); openLogin(); loginThroughScreens(me)
        enterSellerCentre()
        tap("店铺设置")
        type("一句话介绍你的店（选填，最多 255 字）", "只卖好货")
        pump(300)
        tap("保存")
        waitUntil("the intro on the server") { shopRec()["shop_desc"] == "只卖好货" }
        tap("申请变更")
        type("最多 32 字，全平台不可重名", "好物大店")
        pump(300)
        tap("提交变更申请")
        waitUntil("the rename request on the server") {
            kotlinx.coroutines.runBlocking { com.telravo.stub.Store.locked { com.telravo.stub.Store.table("shopNameChanges").any { it["new"] == "好物大店" } } }
        }
        assert(me.call("GET", "/shop/merchants/${shopRec()["id"]}").toString().contains("只卖好货"))
    }

    /** MC-11: a completed order's settlement, less the 5% it shows, reaches the wallet; a withdrawal is asked for to a bank card and waits for review. */
    @Test
    fun withdrawSettledMoney() {
        val me = sellerUser()
        val (buyer, subId) = buyerOrder(listGoods(me, "保温杯", 10000))
        me.call("POST", "/merchant/orders/$subId/ship", mapOf("express_company" to "顺丰速运", "express_no" to "SF1"))
        buyer.call("POST", "/shop/sub-orders/$subId/confirm")
        startAsGuest(); openLogin(); loginThroughScreens(me)
        enterSellerCentre()
        tap("结算")
        waitText("¥5.00（5%）")
        back()
        tap("钱包")
        waitText("95.00")
        tap("提现", last = true)
        type("须与账户实名一致", "张三")
        type("请输入收款账号", "6222000011112222")
        type("如：招商银行深圳分行", "招商银行")
        pump(300)
        tap("0.00")
        tap("5"); tap("0")
        tap("确认")
        tap("确认提现", last = true)
        waitText("提现申请已提交")
        val w = kotlinx.coroutines.runBlocking { com.telravo.stub.Store.locked { com.telravo.stub.Store.table("shopWithdraws").first().toMap() } }
        assertEquals(5000L, w["amount_cents"]); assertEquals("pending", w["status"])
        assertEquals(4500L, shopRec()["balance_cents"])
    }

    /** MC-12: a buyer's payment leaves the seller a 新订单 notice; 消息 → 商家通知 lists it and opens that order. */
    @Test
    fun openOrderFromNotice() {
        val me = sellerUser()
        val (_, subId) = buyerOrder(listGoods(me, "保温杯"))
        startAsGuest(); openLogin(); loginThroughScreens(me)
        enterSellerCentre()
        back()
        tap("消息")
        tap("商家通知")
        tap("新订单")
        waitText("发货")
        val no = sub(subId)["sub_order_no"].toString()
        waitUntil("the order $no") { texts().any { no in it } }
    }
}
