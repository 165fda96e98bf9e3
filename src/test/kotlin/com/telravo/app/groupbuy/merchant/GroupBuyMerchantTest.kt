package com.telravo.app.groupbuy.merchant

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import android.Manifest
import cafe.adriel.voyager.core.annotation.InternalVoyagerApi
import cafe.adriel.voyager.core.model.ScreenModelStore
import com.telravo.app.AppTest
import com.telravo.app.features.qrscan.QrScanScreenModel
import org.robolectric.Shadows.shadowOf
import com.telravo.app.TestUser
import com.telravo.app.features.groupbuy.merchant.GroupBuyMerchantSession
import com.telravo.stub.Store
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** The group-buy merchant sub-app's jobs (GBM-xx), each walked from the start as a user would. */
class GroupBuyMerchantTest : AppTest() {
    private val GB = "/merchant/groupbuy"
    /** The merchant session is a process singleton that outlives a test: start without one. */
    @Before
    fun noMerchantSession() = GroupBuyMerchantSession.clear()

    /** 消息 → pull the list down → the mini-program panel → 团购商家. */
    private fun openMerchantApp() {
        tap("消息")
        node(hasScrollToIndexAction()).performTouchInput { swipeDown(startY = top + 10f, endY = bottom, durationMillis = 400) }
        pump(500)
        tap("团购商家")
    }

    /** [u]'s group-buy merchant, registered with its app account bound; [approved]: its settle-in application passed. Returns the merchant's own client. */
    private fun merchantOf(u: TestUser, name: String = "老王烧烤", approved: Boolean = true): TestUser {
        val p = "/merchant/groupbuy"
        val code = u.call("POST", "$p/auth/send-code", mapOf("mobile" to u.phone, "scene" to "register")).jsonObject["verify_code"]!!.jsonPrimitive.content
        val token = u.call("POST", "$p/auth/register", mapOf("mobile" to u.phone, "sms_code" to code, "password" to "shop1234", "merchant_name" to name))
            .jsonObject["token"]!!.jsonPrimitive.content
        val m = u.copy(token = token, password = "shop1234")
        if (approved) m.call("POST", "$p/apply", mapOf("company_name" to name, "legal_name" to "王五", "license_url" to "https://img/l.png",
            "contact_name" to "王五", "contact_mobile" to u.phone))
        return m
    }

    /** GBM-01: an app account with an approved merchant agrees to the terms once and enters the workbench. */
    @Test
    fun enterWithAppAccount() {
        val me = login("老王")
        merchantOf(me)
        openMerchantApp()
        tap("我已阅读并同意")
        tap("进入团购商家")
        waitText("今日经营")
        waitText("老王烧烤")
    }

    /** GBM-01: an app account with no merchant is sent to register. */
    @Test
    fun accountWithoutMerchantIsAskedToRegister() {
        login("路人")
        openMerchantApp()
        tap("我已阅读并同意")
        tap("进入团购商家")
        waitText("当前荟音账号还没有入驻团购商家。")
        assertTrue(shows("注册团购商家"))
    }

    /** GBM-02: a real-named user registers a merchant account; it is bound to the app account and the settle-in form follows. */
    @Test
    fun registerMerchant() {
        val me = login("小李")
        realName(me)
        register(me, "小李面馆", "noodle123")
        waitText("团购商家入驻")
        runBlocking { Store.locked {
            val m = Store.table("gbMerchants").single()
            assertEquals("小李面馆", m["merchant_name"]); assertEquals(me.id, m["user_id"])
            assertEquals("noodle123", Store.table("gbAccounts").single { it["merchant_id"] == m["id"] }["password"])
        } }
    }

    /** GBM-02: a user without real name is stopped before registering and pointed to the real-name check. */
    @Test
    fun registerNeedsRealName() {
        val me = login("小赵")
        register(me, "小赵茶铺", "teashop12")
        waitText("请先完成实名认证再注册团购商家")
        assertTrue(shows("去完成实名认证"))
        assertTrue(runBlocking { Store.locked { Store.table("gbMerchants").isEmpty() } })
    }

    /** GBM-03: forgotten password, reset with the code sent to the merchant's phone. */
    @Test
    fun resetPassword() {
        val me = login("老周")
        merchantOf(me)
        openMerchantApp()
        tap("忘记密码？")
        type("请输入团购商家手机号", me.phone)
        pump()
        tap("获取验证码")
        waitUntil("the code filled in") { shows("60s") || shows("59s") }
        type("8-32 位，含字母和数字", "newpass99")
        type("再次输入新密码", "newpass99")
        pump()
        tap("重置密码")
        waitText("进入团购商家")
        assertEquals("newpass99", runBlocking { Store.locked { Store.table("gbAccounts").single()["password"] } })
    }

    /** [u] has passed the real-name check (the app reads auth "1" as 已实名). */
    private fun realName(u: TestUser) = runBlocking { Store.locked { Store.users[u.id]!!.putAll(mapOf("auth" to "1", "name" to "李四", "idCard" to "110101199001011234")) } }

    /** GBM-04: a registered merchant fills the settle-in form (business info, licence photo, address, settlement, category) and is approved. */
    @Test
    fun applyToSettleIn() {
        val me = login("小钱")
        realName(me)
        merchantOf(me, "小钱火锅", approved = false)
        addPhoto()
        openMerchantApp()
        tap("我已阅读并同意")
        tap("进入团购商家")
        tap("暂不")
        waitText("请填写真实有效的经营资料，提交后由平台审核。")
        tap("企业")
        fill("与企业/个体户执照名称一致", "小钱餐饮有限公司")
        fill("18 位统一社会信用代码", "91110000MA01ABCD1X")
        fill("营业执照上的经营者姓名", "钱六")
        fill("已提交过可保留掩码", "110101199001011234")
        tap("点击选择图片")
        pickPhotos(1, "上传")
        waitText("已上传，点击可重新上传")
        fill("2-64 个字", "钱六")
        seek("手动填写")
        tap("手动填写")
        fill("省，如：广东省", "北京市")
        fill("市，如：深圳市", "北京市")
        fill("区 / 县，如：南山区", "朝阳区")
        fill("如：人民路 88 号 1 层", "建国路 88 号 1 层")
        fill("如：中国工商银行", "中国银行")
        fill("与执照主体一致", "小钱餐饮有限公司")
        fill("已提交过可保留掩码", "6222020000001234", last = true)
        seek("请选择主营类目")
        tap("请选择主营类目")
        tap("火锅")
        tap("我已阅读并同意")
        seek("提交入驻资料")
        tap("提交入驻资料")
        waitText("进入商家工作台")
        runBlocking { Store.locked {
            val m = Store.table("gbMerchants").single()
            assertEquals(30L, (m["audit_status"] as Number).toLong())
            assertEquals("91110000MA01ABCD1X", m["credit_code"]); assertEquals("11", m["main_category_id"])
            assertTrue(m["license_url"].toString().isNotBlank())
        } }
        tap("进入商家工作台")
        waitText("今日经营")
    }

    /** Logs in with an approved merchant bound to the account and enters its workbench; returns the merchant's client. */
    private fun workbench(nick: String, name: String = "老王烧烤", before: (TestUser) -> Unit = {}): TestUser {
        val m = merchantOf(login(nick), name).also(before)
        openMerchantApp()
        tap("我已阅读并同意")
        tap("进入团购商家")
        waitText("今日经营")
        return m
    }

    /** A store of [m], approved. */
    private fun storeOf(m: TestUser) = m.call("POST", "$GB/stores", mapOf("name" to "老王烧烤(朝阳店)", "address" to "朝阳区建国路 1 号", "city_code" to "110100"))
        .jsonObject["id"]!!.jsonPrimitive.content

    /** A deal of [m] at [store] ([onSale]: audited and on shelf); returns its id. */
    private fun dealOf(m: TestUser, store: String, title: String = "双人烧烤套餐", onSale: Boolean = true): String {
        val id = m.call("POST", "$GB/deals", mapOf("title" to title, "category_id" to "11", "deal_type" to 1, "validity_type" to 2, "valid_days" to 30,
            "store_ids" to listOf(store), "skus" to listOf(mapOf("spec_name" to "双人餐", "sale_price_cents" to 9900, "original_price_cents" to 15800, "stock" to 100))))
            .jsonObject["id"]!!.jsonPrimitive.content
        if (onSale) m.call("POST", "$GB/deals/$id/submit")
        return id
    }

    /** A customer who bought [deal] and whose payment the provider confirmed; returns the customer. */
    private fun buyer(deal: String): TestUser {
        val b = makeUser("食客")
        val sku = b.call("GET", "/groupbuy/deals/$deal").jsonObject["skus"]!!.jsonArray[0].jsonObject["id"]!!.jsonPrimitive.content
        server.markPaid(b.call("POST", "/groupbuy/orders", mapOf("deal_id" to deal, "sku_id" to sku, "quantity" to 1)).jsonObject["order_no"]!!.jsonPrimitive.content)
        return b
    }
    private fun voucherOf(b: TestUser) = b.call("GET", "/groupbuy/me/vouchers").jsonObject["list"]!!.jsonArray[0].jsonObject
    private fun code(b: TestUser) = voucherOf(b)["code"]!!.jsonPrimitive.content
    private fun merchantRow(table: String) = runBlocking { Store.locked { Store.table(table).single() } }

    /** GBM-05: an approved merchant renews its licence's expiry and adds an industry licence from the gallery. */
    @Test
    fun updateQualifications() {
        workbench("老孙")
        addPhoto()
        seek("入驻资质")
        tap("入驻资质")
        waitText("已上传，点击重新上传")
        fill("yyyy-MM-dd，可留空", "2030-12-31")
        tap("点击上传行业许可证")
        pickPhotos(1, "上传")
        waitText("已上传 1 张，点击继续添加")
        seek("提交资质变更")
        tap("提交资质变更")
        waitText("有效期至 2030-12-31")
        assertTrue(shows("行业资质"))
        val m = merchantRow("gbMerchants")
        assertEquals("2030-12-31", m["license_expire_date"]); assertEquals(1, (m["industry_license_urls"] as List<*>).size)
    }

    /** GBM-06: the workbench shows today's verifications, counted and listed; the capsule menu logs the merchant out. */
    @Test
    fun dashboardAndLogout() {
        var voucher = ""
        val m = workbench("老吴") { m -> voucher = code(buyer(dealOf(m, storeOf(m)))); m.call("POST", "$GB/verify", mapOf("code" to voucher)) }
        waitUntil("today's verification counted") { texts().let { t -> t.getOrNull(t.indexOf("今日核销") + 1) == "1" } }
        seek("今日核销明细")
        waitText(voucher)
        capsuleMenu()
        tap("退出商家端")
        waitText("发现")
        assertEquals(listOf(m.token), runBlocking { Store.locked { Store.table("gbTokens").map { it["token"] } } })
    }

    /** GBM-07: a new deal (cover from the gallery, category, content, one SKU, a store) is saved and put on shelf. */
    @Test
    fun createDealAndPutOnShelf() {
        lateinit var store: String
        workbench("老郑") { store = storeOf(it) }
        addPhoto()
        seek("商品管理")
        tap("商品管理")
        tap("新建")
        tap("＋ 上传封面")
        pickPhotos(1, "上传")
        waitUntil("the cover uploaded") { !shows("＋ 上传封面") && !shows("上传中…") }
        type("套餐名称*", "四人烤串套餐")
        tap("请选择类目")
        tap("火锅")
        fill("内容名称，如：精品肥牛", "羊肉串")
        fill("规格名称，如：双人餐", "四人餐")
        fill("销售价(元)", "168")
        fill("门市价(元)", "258")
        type("库存", "50")
        seek("老王烧烤(朝阳店)")
        tap("老王烧烤(朝阳店)")
        seek("保存并上架")
        tap("保存并上架")
        waitText("已上架")
        waitText("四人烤串套餐")
        val d = merchantRow("gbDeals")
        assertEquals(30, d["status"]); assertEquals(listOf(store), d["store_ids"]); assertEquals(16800L, (d["sale_price_cents"] as Number).toLong())
        assertTrue(d["cover_url"].toString().isNotBlank())
    }

    /** GBM-07: the form is checked before anything is sent (an empty title). */
    @Test
    fun dealFormIsChecked() {
        workbench("老冯")
        seek("商品管理")
        tap("商品管理")
        tap("新建")
        seek("保存草稿")
        tap("保存草稿")
        waitText("请输入商品标题")
        assertTrue(runBlocking { Store.locked { Store.table("gbDeals").isEmpty() } })
    }

    /** GBM-08: a deal on sale is taken off shelf and put back; a draft is deleted. */
    @Test
    fun shelfAndDelete() {
        lateinit var onSale: String
        workbench("老陈") { m -> val s = storeOf(m); onSale = dealOf(m, s); dealOf(m, s, "单人烧烤草稿", onSale = false) }
        seek("商品管理")
        tap("商品管理")
        waitText("单人烧烤草稿")
        fun status() = runBlocking { Store.locked { Store.table("gbDeals").first { it["id"] == onSale }["status"] } }
        tap("下架")
        tap("确认")
        waitUntil("off shelf") { status() == 40 && "下架" !in texts() }
        tap("上架", last = true)
        tap("确认")
        waitUntil("back on sale") { status() == 30 && "下架" in texts() }
        tap("删除")
        tap("确认")
        waitUntil("the draft gone") { !shows("单人烧烤草稿") }
        assertEquals(listOf(onSale), runBlocking { Store.locked { Store.table("gbDeals").map { it["id"] } } })
    }

    /** GBM-09: a SKU's stock and price are adjusted from the deal list. */
    @Test
    fun adjustStockAndPrice() {
        workbench("老褚") { m -> dealOf(m, storeOf(m)) }
        seek("商品管理")
        tap("商品管理")
        tap("库存 / 价格")
        type("售价(元)", "88")
        type("库存", "30")
        tap("保存调整")
        waitText("已保存")
        val sku = (merchantRow("gbDeals")["skus"] as List<*>).single() as Map<*, *>
        assertEquals(8800L, (sku["sale_price_cents"] as Number).toLong()); assertEquals(30L, (sku["stock"] as Number).toLong())
    }

    /** GBM-10: the customer's voucher QR is scanned and verified once. */
    @Test
    @OptIn(InternalVoyagerApi::class)
    fun verifyVoucherByScan() {
        lateinit var b: TestUser
        workbench("老卫") { m -> b = buyer(dealOf(m, storeOf(m))) }
        val qr = b.call("GET", "/groupbuy/vouchers/${voucherOf(b)["voucher_id"]!!.jsonPrimitive.content}/qr").jsonObject["token"]!!.jsonPrimitive.content
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.CAMERA)
        tap("扫码核销")
        tap("扫一扫核销")
        waitText("将二维码放入框内")
        val scanner = ScreenModelStore.screenModels.values.filterIsInstance<QrScanScreenModel>().last()
        compose.runOnUiThread { scanner.onScanResult(qr) }
        tap("确认核销")
        tap("确定")
        waitText("继续核销")
        runBlocking { Store.locked {
            assertEquals(30, Store.table("gbVouchers").single()["status"]); assertEquals(1, Store.table("gbVerifies").size)
        } }
    }

    /** GBM-10: an unknown code is refused, and a used voucher is shown as not verifiable. */
    @Test
    fun verifyRefusesUnknownOrUsedCodes() {
        lateinit var used: String
        workbench("老蒋") { m -> used = code(buyer(dealOf(m, storeOf(m)))); m.call("POST", "$GB/verify", mapOf("code" to used)) }
        tap("扫码核销")
        type("请输入券码", "000000000000")
        pump()
        tap("查询")
        waitText("券码不存在")
        type("000000000000", used)
        pump()
        tap("查询")
        waitText("该券暂不可核销")
        assertEquals(1, runBlocking { Store.locked { Store.table("gbVerifies").size } })
    }

    /** GBM-11: a verify record is found in the records, its revocation requested, and the application listed. */
    @Test
    fun revokeFromVerifyRecords() {
        lateinit var c: String
        workbench("老沈") { m -> c = code(buyer(dealOf(m, storeOf(m)))); m.call("POST", "$GB/verify", mapOf("code" to c)) }
        seek("核销记录")
        tap("核销记录")
        tap("申请撤销")
        type("撤销原因", "用户误出示")
        tap("提交申请")
        waitText("撤销申请已提交，等待平台审核")
        tap("撤销申请记录")
        waitText("用户误出示")
        assertTrue(shows(c))
        runBlocking { Store.locked {
            assertEquals("用户误出示", Store.table("gbRevokeApplies").single()["reason"]); assertEquals(10, Store.table("gbVouchers").single()["status"])
        } }
    }

    /** GBM-12: a paid order is found in the order list and opened; it is valid until its vouchers' end, not its payment deadline. */
    @Test
    fun ordersAndDetail() {
        workbench("老韩") { m -> buyer(dealOf(m, storeOf(m))) }
        tap("订单管理")
        tap("双人烧烤套餐")
        waitText("订单详情")
        waitText("使用 0 / 1 次 · 剩余 1 次")
        val (o, v) = runBlocking { Store.locked { Store.table("gbOrders").single() to Store.table("gbVouchers").single() } }
        assertTrue(shows(o["order_no"].toString()))
        seek("有效期至")
        assertTrue(shows(v["valid_end_time"].toString().take(16)) && !shows(o["expire_time"].toString().take(16)))
    }

    /** Fills 注册团购商家 for [me] (the phone's code, the shop's [name], [password] twice) and sends it. */
    private fun register(me: TestUser, name: String, password: String) {
        openMerchantApp()
        tap("我已阅读并同意")
        tap("进入团购商家")
        tap("注册团购商家")
        type("请输入手机号", me.phone)
        pump()
        tap("获取验证码")
        waitUntil("the code filled in") { shows("60s") || shows("59s") }
        type("用于展示的店铺/品牌名", name)
        type("8-32 位，含字母和数字", password)
        type("再次输入密码", password)
        tap("我已阅读并同意")
        tap("注册并完善入驻资料")
    }

    /** Opens the mini-program capsule's menu (its three dots: the left half of the capsule at the top right). */
    private fun capsuleMenu() {
        val back = node(hasContentDescription("返回")).fetchSemanticsNode().boundsInRoot
        val nodes = compose.onAllNodes(hasClickAction())
        val i = nodes.fetchSemanticsNodes().withIndex().filter { (_, n) -> seen(n) && n.boundsInRoot.center.y in back.top..back.bottom && n.boundsInRoot.left > back.right }
            .sortedBy { it.value.boundsInRoot.left }.let { it[it.size - 2].index }
        nodes[i].performClick()
        pump(300)
    }

    /** Types into the field that shows the placeholder [hint] ([last]: the lowest such on the screen), scrolled into view first (long forms). */
    private fun fill(hint: String, value: String, last: Boolean = false) {
        seek(hint)
        repeat(3) {
            val fields = compose.onAllNodes(hasSetTextAction())
            val seenFields = fields.fetchSemanticsNodes().withIndex().filter { seen(it.value) }
            val inField = compose.onAllNodes(hasText(hint), useUnmergedTree = true).fetchSemanticsNodes().filter { seen(it) }
                .mapNotNull { l -> seenFields.firstOrNull { it.value.boundsInRoot.contains(l.boundsInRoot.center) } }
            if (inField.isNotEmpty()) return fields[(if (last) inField.last() else inField.first()).index].performTextReplacement(value).let { pump() }
            scrollDown(200f)
        }
        throw AssertionError("no field shows \"$hint\"")
    }
}
