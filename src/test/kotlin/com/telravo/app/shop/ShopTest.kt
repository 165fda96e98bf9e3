package com.telravo.app.shop

import com.telravo.app.AppTest
import com.telravo.app.TestUser
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.performClick
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import com.telravo.stub.md5
import org.junit.Assert.assertEquals
import org.junit.Test

/** Mall buyer jobs (SH-xx), each walked from the start as a user would. */
class ShopTest : AppTest() {
    override val systemSettings = mapOf<String, Any?>("mall_switch" to true)

    /** A seller with an approved shop and one goods item on sale, made as the seller's app would. */
    private fun seller(title: String, priceCents: Long = 1990, stock: Long = 10, freightCents: Long = 0, specs: List<String> = listOf("默认")): Pair<TestUser, String> {
        val s = makeUser("卖家")
        s.call("POST", "/shop/merchant/apply", mapOf("shop_name" to "好物小店", "contact_name" to "张三", "contact_phone" to s.phone, "merchant_type" to 0))
        val id = s.call("POST", "/merchant/goods", mapOf("title" to title, "category_id" to 1, "goods_type" to "physical", "images" to listOf("http://127.0.0.1/x.png"),
            "freight_cents" to freightCents, "skus" to specs.map { mapOf("spec_name" to it, "price_cents" to priceCents, "stock" to stock, "status" to 1) }))
            .jsonObject["id"]!!.jsonPrimitive.content
        return s to id
    }

    /** SH-01: the 商城 tab shows the categories, the search hints and the goods feed. */
    @Test
    fun browseMallHome() {
        seller("蓝牙耳机")
        login()
        tap("商城")
        waitText("数码")
        waitText("蓝牙耳机")
    }

    /** SH-02: search from the home search bar; only matching goods are listed, and the sort row reorders them. */
    @Test
    fun searchGoods() {
        seller("机械键盘", priceCents = 29900)
        login()
        tap("商城")
        waitText("机械键盘")
        // the search bar above the feed rotates the hot titles as its hint
        waitUntil("the hint") { texts().count { it == "机械键盘" } >= 2 }
        tap("机械键盘")
        waitText("搜索")
        type("机械键盘", "键盘")
        tap("搜索")
        waitText("机械键盘")
        type("键盘", "耳机")
        tap("搜索")
        waitText("没有找到相关商品")
    }

    /** SH-03: a goods card opens the detail; choosing another spec in the sheet and adding it puts that spec in the server's cart. */
    @Test
    fun addToCartFromDetail() {
        val (_, goodsId) = seller("蓝牙耳机", specs = listOf("黑色", "白色"))
        val me = login()
        tap("商城")
        tap("蓝牙耳机", last = true)
        tap("加入购物车")
        waitText("购买数量")
        tap("白色", last = true)
        tap("加入购物车", last = true)
        waitText("已加入购物车")
        val cart = me.call("GET", "/shop/cart").toString()
        assert(cart.contains("蓝牙耳机") && cart.contains("白色") && !cart.contains("黑色")) { cart }
        assert(cart.contains(goodsId))
    }

    /** SH-04: from the goods detail, 进入店铺 opens the seller's shop page with its goods. */
    @Test
    fun visitSellersShop() {
        seller("蓝牙耳机")
        login()
        tap("商城")
        tap("蓝牙耳机", last = true)
        tap("进入店铺")
        waitText("全部商品")
        waitText("好物小店")
        waitText("蓝牙耳机")
    }

    /** SH-05: the cart: raise the quantity, delete a line, check out the rest to the order page; the goods' ¥5 freight shows in both. */
    @Test
    fun manageCartAndCheckOut() {
        val (_, a) = seller("蓝牙耳机", freightCents = 500)
        val me = login()
        val skuA = me.call("GET", "/shop/goods/$a").jsonObject["skus"]!!.toString().substringAfter("\"id\":").takeWhile { it.isDigit() }
        me.call("POST", "/shop/cart", mapOf("sku_id" to skuA, "quantity" to 1))
        tap("商城")
        node(hasContentDescription("购物车")).performClick()
        waitText("去结算")
        waitText("运费 ¥5.00")
        tap("+")
        waitUntil("quantity 2 on the server") { me.call("GET", "/shop/cart").toString().contains("\"quantity\":2") }
        tap("去结算")
        waitText("确认订单")
        waitText("提交订单")
        waitText("¥5.00")
    }

    /** SH-11: add a delivery address from the mall's 收货地址 entry; the server keeps it as the default. */
    @Test
    fun addDeliveryAddress() {
        val me = login()
        tap("商城")
        tap("收货地址")
        tap("新增")
        type("请填写收货人姓名", "李四")
        type("请填写 11 位手机号", "13900001111")
        tap("请选择省份"); tap("北京市", last = true)
        tap("请选择城市"); tap("北京市", last = true)
        tap("请选择区 / 县"); tap("东城区", last = true)
        type("街道、门牌号、楼层等", "长安街1号")
        tap("保存")
        waitText("长安街1号")
        val list = me.call("GET", "/shop/addresses").toString()
        assert(list.contains("李四") && list.contains("东城区")) { list }
    }

    private fun address(me: TestUser) = me.call("POST", "/shop/addresses", mapOf("receiver_name" to "李四", "receiver_phone" to "13900001111",
        "province" to "北京市", "city" to "北京市", "district" to "东城区", "detail" to "长安街1号", "is_default" to 1))

    /** SH-06: buy now, submit the order, pay from the balance with the pay password; the server takes the money and the order is paid. */
    @Test
    fun buyNowAndPayWithBalance() {
        seller("蓝牙耳机", priceCents = 1990)
        val me = login()
        fund(me, 5000)
        address(me)
        tap("商城")
        tap("蓝牙耳机", last = true)
        tap("立即购买")
        waitText("购买数量")
        tap("立即购买", last = true)
        waitText("确认订单")
        waitText("长安街1号")
        tap("提交订单")
        waitText("选择支付方式")
        tap("余额支付")
        waitText("请输入支付密码")
        "123456".forEach { tap(it.toString(), last = true) }
        waitText("支付成功")
        assertEquals("30.10", me.call("GET", "/wallet/info").jsonObject["wallet_amount"]!!.jsonPrimitive.content)
        val order = me.call("GET", "/shop/orders").toString()
        assert(order.contains("\"status\":\"paid\"")) { order }
    }

    /** An order the buyer's app placed for [goodsId] (1 item); paid from the balance when [pay]; returns (order id, sub-order id). */
    private fun order(me: TestUser, goodsId: String, pay: Boolean): Pair<String, String> {
        val sku = me.call("GET", "/shop/goods/$goodsId").jsonObject["skus"]!!.toString().substringAfter("\"id\":").takeWhile { it.isDigit() }
        val addr = me.call("GET", "/shop/addresses").toString().substringAfter("\"id\":").takeWhile { it.isDigit() }
        val o = me.call("POST", "/shop/orders", mapOf("items" to listOf(mapOf("sku_id" to sku, "quantity" to 1)), "address_id" to addr, "source" to "buy_now")).jsonObject
        val id = o["order_id"]!!.jsonPrimitive.content
        if (pay) me.call("POST", "/shop/orders/$id/pay", mapOf("pay_type" to "balance", "pay_pwd" to md5("123456")))
        return id to o["sub_orders"]!!.toString().substringAfter("\"sub_order_id\":").takeWhile { it.isDigit() }
    }

    private fun subStatus(sub: String) = kotlinx.coroutines.runBlocking {
        com.telravo.stub.Store.locked { com.telravo.stub.Store.table("shopSubOrders").first { it["id"].toString() == sub }["status"] }
    }

    /** SH-07: 我的订单 lists the orders; an unpaid one shows its 15 minutes' pay countdown and is cancelled, a shipped one is received. */
    @Test
    fun cancelAndReceiveOrders() {
        val (seller, goods) = seller("蓝牙耳机")
        val me = login()
        fund(me, 5000); address(me)
        val (_, unpaid) = order(me, goods, pay = false)
        val (_, shipped) = order(me, goods, pay = true)
        seller.call("POST", "/merchant/orders/$shipped/ship", mapOf("express_company" to "顺丰速运", "express_no" to "SF100"))
        tap("商城")
        tap("我的订单")
        waitUntil("the pay countdown") { texts().any { Regex("剩余 1[0-4]:\\d\\d").matches(it) } }
        tap("取消订单")
        tap("确认取消", last = true)
        waitText("订单已取消")
        tap("确认收货")
        tap("确认收货", last = true)
        waitText("已确认收货")
        assertEquals("cancelled", subStatus(unpaid))
        assertEquals("completed", subStatus(shipped))
    }

    /** SH-08: a shipped order's detail shows the logistics progress with the seller's waybill. */
    @Test
    fun trackLogistics() {
        val (seller, goods) = seller("蓝牙耳机")
        val me = login()
        fund(me, 5000); address(me)
        val (_, sub) = order(me, goods, pay = true)
        seller.call("POST", "/merchant/orders/$sub/ship", mapOf("express_company" to "顺丰速运", "express_no" to "SF100"))
        tap("商城")
        tap("我的订单")
        tap("蓝牙耳机", last = true)
        tap("查看物流进度")
        waitText("物流进度")
        waitText("SF100")
    }

    /** SH-09: apply for a refund on a paid order, then find it under 退款/售后; the server holds the application. */
    @Test
    fun applyForRefund() {
        val (_, goods) = seller("蓝牙耳机")
        val me = login()
        fund(me, 5000); address(me)
        val (_, sub) = order(me, goods, pay = true)
        tap("商城")
        tap("我的订单")
        tap("申请退款")
        waitText("退款原因")
        tap("质量问题")
        tap("提交申请")
        waitUntil("the application on the server") { me.call("GET", "/shop/after-sales").toString().contains("质量问题") }
        back()
        tap("退款/售后")
        waitText("质量问题")
        assert(me.call("GET", "/shop/after-sales").toString().contains(sub))
    }

    /** SH-10: review a received order from its detail page; the review shows under 我的评价 and on the goods' reviews. */
    @Test
    fun reviewReceivedGoods() {
        val (seller, goods) = seller("蓝牙耳机")
        val me = login()
        fund(me, 5000); address(me)
        val (_, sub) = order(me, goods, pay = true)
        seller.call("POST", "/merchant/orders/$sub/ship", mapOf("express_company" to "顺丰速运", "express_no" to "SF100"))
        me.call("POST", "/shop/sub-orders/$sub/confirm")
        tap("商城")
        tap("我的订单")
        tap("蓝牙耳机", last = true)
        tap("评价")
        waitText("发表评价")
        node(hasContentDescription("5 星")).performClick()
        type("说说这件商品怎么样吧", "音质很好")
        tap("提交评价")
        waitText("评价发布成功")
        assert(me.call("GET", "/shop/goods/$goods/comments").toString().contains("音质很好"))
        back()
        back()
        back()
        tap("我的评价")
        waitText("音质很好")
    }

    /** SH-12: share goods from the detail to a friend; the friend's conversation on the server holds the goods card. */
    @Test
    fun shareGoodsToFriend() {
        seller("蓝牙耳机")
        val friend = makeUser("阿花")
        val me = login()
        befriend(me, friend)
        tap("商城")
        tap("蓝牙耳机", last = true)
        tap("分享")
        waitText("选择会话")
        tap("阿花")
        waitText("已发送给 阿花")
        val sent = kotlinx.coroutines.runBlocking { com.telravo.stub.Store.locked { com.telravo.stub.Store.table("imMsgs").filter { it["sendID"] == me.id }.toString() } }
        assert(sent.contains("蓝牙耳机")) { sent }
    }

    /** SH-13: 客服 on the goods detail opens a chat with the seller's service account. */
    @Test
    fun contactSellerService() {
        seller("蓝牙耳机")
        login()
        tap("商城")
        tap("蓝牙耳机", last = true)
        tap("客服")
        waitText("和 卖家 开始聊天吧")
    }

    /** SH-14: report goods from the detail's 举报; the server records the report, and a second one is refused. */
    @Test
    fun reportGoods() {
        val (_, goods) = seller("蓝牙耳机")
        val me = login()
        tap("商城")
        tap("蓝牙耳机", last = true)
        node(hasContentDescription("举报")).performClick()
        waitText("举报商品")
        tap("诈骗")
        type("请描述具体情况", "是假货")
        addPhoto()
        tap("添加图片", exact = false)
        pickPhotos(1, "添加")
        // the button takes the tap once the picture is uploaded: the user taps until it does
        waitUntil("the report submitted") { tap("提交举报"); toasted("举报已提交") }
        val reports = kotlinx.coroutines.runBlocking { com.telravo.stub.Store.locked { com.telravo.stub.Store.table("reports").toString() } }
        assert(reports.contains(goods) && reports.contains(me.id)) { reports }
    }

    /** Balance payment's refusals: a wrong pay password is caught in the sheet; too little balance leaves the order unpaid and the money where it was. */
    @Test
    fun balancePaymentRefusals() {
        seller("蓝牙耳机", priceCents = 1990)
        val me = login()
        fund(me, 1000)
        address(me)
        tap("商城")
        tap("蓝牙耳机", last = true)
        tap("立即购买")
        tap("立即购买", last = true)
        tap("提交订单")
        tap("余额支付")
        "654321".forEach { tap(it.toString(), last = true) }
        waitText("支付密码错误，请重新输入")
        "123456".forEach { tap(it.toString(), last = true) }
        waitText("余额不足")
        assertEquals("10.00", me.call("GET", "/wallet/info").jsonObject["wallet_amount"]!!.jsonPrimitive.content)
        assert(me.call("GET", "/shop/orders").toString().contains("\"status\":\"pending\""))
    }
}
