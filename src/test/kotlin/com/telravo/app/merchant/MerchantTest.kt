package com.telravo.app.merchant

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import com.telravo.app.AppTest
import com.telravo.app.TestUser
import androidx.compose.ui.test.performClick
import org.junit.Test

/** Mall seller jobs (MC-xx), each walked from the start as a user would. */
class MerchantTest : AppTest() {
    override val systemSettings = mapOf<String, Any?>("mall_switch" to true)

    /** A user whose shop the platform approved, made as that user's app would. */
    private fun sellerUser(nickname: String = "店主"): TestUser = makeUser(nickname).also {
        it.call("POST", "/shop/merchant/apply", mapOf("shop_name" to "好物小店", "contact_name" to "张三", "contact_phone" to it.phone, "merchant_type" to 0))
    }

    /** 消息 → pull the list down → the mini-program panel → [entry]. */
    private fun openMiniProgram(entry: String) {
        tap("消息")
        waitUntil("the message list") { compose.onAllNodes(hasScrollAction()).fetchSemanticsNodes().any { seen(it) } }
        node(hasScrollAction()).performTouchInput { swipeDown(startY = top + 20f, endY = bottom, durationMillis = 400) }
        pump(800)
        tap(entry)
    }

    /** Logs the signed-in app user into the seller centre with the quick login. */
    private fun enterSellerCentre() {
        openMiniProgram("商城商家")
        tap("我已阅读并同意")
        tap("使用当前荟音账号快捷登录")
        waitText("我的钱")
    }

    /** MC-01: the seller centre's quick login with the current account lands on the seller home. */
    @Test
    fun logInToSellerCentre() {
        val me = sellerUser()
        startAsGuest(); openLogin(); loginThroughScreens(me)
        enterSellerCentre()
        waitText("好物小店")
        waitText("店铺设置")
    }

    private fun goodsOnServer(title: String) = kotlinx.coroutines.runBlocking {
        com.telravo.stub.Store.locked { com.telravo.stub.Store.table("shopGoods").firstOrNull { it["title"] == title } }
    }

    /** MC-05: list a new goods item with a photo, price and stock, then take it off sale; the buyers' side follows. */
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
    }
}
