// Part of the stand-in for the app's backend (stubs/server): /shop/* (ShopApi, ShopMerchantApi), the
// mall for buyers: categories (seed.json), goods that sellers list (Merchant.kt), cart, addresses,
// orders split into one sub-order a seller, logistics, after-sales, comments, and the buyer's own
// seller registration. Orders are created unpaid; only StubServer.markPaid (tests) pays them.
package com.telravo.stub

object Shop {
    fun t(name: String) = Store.table(name)
    fun id() = Store.nextId()
    fun n(v: Any?) = GB.n(v)
    fun shopOf(id: Any?) = t("shops").firstOrNull { it["id"].toString() == id.toString() }
    fun ownShop(uid: String?) = t("shops").firstOrNull { it["owner_uid"] == uid }
    fun goods(id: Any?) = t("shopGoods").firstOrNull { it["id"].toString() == id.toString() && it["deleted"] != true }
    fun skus(g: Rec) = GB.recs(g["skus"])
    fun sku(id: Any?): Pair<Rec, Rec>? = t("shopGoods").filter { it["deleted"] != true }.firstNotNullOfOrNull { g -> skus(g).firstOrNull { it["id"].toString() == id.toString() }?.let { g to it } }
    fun onSale(g: Rec) = g["status"] == 1L && shopOf(g["shop_id"])?.get("status") == "approved"
    fun brief(s: Rec?) = rec("id" to n(s?.get("id")), "shop_name" to s?.get("shop_name"), "shop_logo" to s?.get("shop_logo"), "shop_desc" to s?.get("shop_desc"), "service_available" to (s != null))
    /** A seller's freight: the highest of its physical goods' that the goods amount does not ship free. */
    fun freight(goods: List<Rec>, goodsAmount: Long): Long =
        goods.filter { it["goods_type"] == "physical" }.maxOfOrNull { g -> n(g["freight_cents"]).takeIf { n(g["free_shipping_threshold_cents"]).let { it <= 0 || goodsAmount < it } } ?: 0 } ?: 0
    fun comments(gid: Any?) = t("shopComments").filter { it["goods_id"] == gid && it["status"] == "approved" }

    fun card(g: Rec): Rec {
        val prices = skus(g).filter { n(it["status"]) == 1L }.map { n(it["price_cents"]) }.ifEmpty { listOf(0L) }
        val cs = comments(g["id"])
        return rec("id" to g["id"], "merchant_id" to g["shop_id"], "merchant_name" to shopOf(g["shop_id"])?.get("shop_name"), "category_id" to g["category_id"],
            "title" to g["title"], "subtitle" to g["subtitle"], "cover" to GB.strs(g["images"]).firstOrNull().orEmpty(), "video_url" to g["video_url"], "goods_type" to g["goods_type"],
            "price_cents" to prices.min(), "max_price_cents" to prices.max(), "stock" to skus(g).sumOf { n(it["stock"]) }, "sold_count" to n(g["sold_count"]),
            "rating_avg_x10" to if (cs.isEmpty()) 0 else cs.sumOf { n(it["rating"]) } * 10 / cs.size, "rating_count" to cs.size)
    }

    fun itemView(i: Rec, uid: String?) = i + mapOf("can_comment" to (i["buyer"] == uid && t("shopSubOrders").firstOrNull { it["id"] == i["sub_order_id"] }?.get("status") == "completed" &&
        t("shopComments").none { it["order_item_id"] == i["id"] }), "cards" to GB.strs(i["cards"]))
    fun subView(s: Rec, uid: String? = null): Rec {
        val shop = shopOf(s["merchant_id"]); val a = t("shopAfterSales").lastOrNull { it["sub_order_id"] == s["id"] }
        val deadline = n(s["ship_deadline_ms"])
        return (s - "buyer").toMutableMap().apply {
            put("merchant_name", shop?.get("shop_name")); put("merchant_logo", shop?.get("shop_logo")); put("status_text", statusText(s["status"]))
            put("after_sale_status", a?.get("status") ?: ""); put("items", GB.recs(s["items"]).map { itemView(it, uid) })
            put("ship_overdue", s["status"] == "paid" && deadline in 1 until now()); put("ship_remain_seconds", if (s["status"] == "paid") maxOf(0, (deadline - now()) / 1000) else 0)
            put("can_confirm", s["status"] == "awaiting_receipt"); put("can_ship", s["status"] == "paid")
            put("can_after_sale", s["status"] in setOf("paid", "awaiting_receipt", "completed") && (a == null || a["status"] == "rejected"))
        }
    }
    fun statusText(s: Any?) = mapOf("pending" to "待付款", "paid" to "待发货", "awaiting_receipt" to "待收货", "completed" to "已完成", "cancelled" to "已取消")[s] ?: ""
    fun orderView(o: Rec, uid: String?): Rec {
        val subs = t("shopSubOrders").filter { it["order_id"] == o["id"] }
        val items = subs.flatMap { GB.recs(it["items"]) }
        return (o - "uid").toMutableMap().apply {
            put("status_text", statusText(o["status"])); put("merchant_count", subs.size); put("sub_orders", subs.map { subView(it, uid) })
            put("has_after_sale", if (t("shopAfterSales").any { a -> subs.any { it["id"] == a["sub_order_id"] } }) 1 else 0)
            put("has_physical", if (items.any { it["goods_type"] == "physical" }) 1 else 0); put("item_count", items.sumOf { n(it["quantity"]) })
            put("items_preview", items.map { rec("goods_title" to it["goods_title"], "goods_cover" to it["goods_cover"], "spec_name" to it["spec_name"], "quantity" to it["quantity"], "price_cents" to it["price_cents"]) })
            put("can_pay", o["status"] == "pending"); put("can_cancel", o["status"] == "pending")
        }
    }
    fun afterSaleView(a: Rec): Rec {
        val s = t("shopSubOrders").first { it["id"] == a["sub_order_id"] }
        val ret = a["type"] == "return_refund"
        return (a - "buyer").toMutableMap().apply {
            put("type_text", if (ret) "退货退款" else "仅退款"); put("can_cancel", a["status"] == "applied"); put("merchant_id", s["merchant_id"])
            put("can_submit_return", ret && a["status"] == "approved" && a["return_stage"] == "waiting_ship"); put("can_confirm_return", ret && a["return_stage"] == "waiting_receive")
            put("items", GB.recs(s["items"])); put("sub_order", rec("id" to s["id"], "status" to s["status"], "express_company" to s["express_company"], "express_no" to s["express_no"]))
        }
    }
    fun notice(to: String, ref: String, refId: Any?, title: String, content: String, shop: Boolean = false) {
        t(if (shop) "shopMerchantNotices" else "shopNotices") += rec("id" to id(), "to" to to, "title" to title, "content" to content, "ref_type" to ref,
            "ref_id" to refId.toString(), "is_read" to 0, "create_time" to timeStr())
    }

    /** Paid through StubServer.markPaid: sub-orders wait for shipping; virtual goods with cards are delivered. */
    fun paid(p: Rec) {
        val o = t("shopOrders").first { it["order_no"] == p["merchant_order_no"] }
        if (o["status"] != "pending") return
        o["status"] = "paid"; o["paid_at"] = timeStr(); o["pay_type"] = p["pay_method"]
        t("shopSubOrders").filter { it["order_id"] == o["id"] }.forEach { s ->
            s["status"] = "paid"; s["pay_time"] = timeStr(); s["ship_deadline_ms"] = now() + n(s["ship_deadline_days"]) * 86_400_000
            s["ship_deadline_at"] = timeStr(n(s["ship_deadline_ms"]))
            val items = GB.recs(s["items"])
            items.forEach { i ->
                goods(i["goods_id"])?.let { g -> g["sold_count"] = n(g["sold_count"]) + n(i["quantity"]) }
                if (i["goods_type"] == "virtual" && goods(i["goods_id"])?.get("virtual_deliver_mode") != "manual") deliverCards(i)
            }
            if (items.all { it["goods_type"] == "virtual" && n(it["card_delivered"]) == 1L }) { s["status"] = "completed"; s["confirm_time"] = timeStr(); settle(s) }
            notice(s["merchant_id"].toString(), "sub_order", s["id"], "新订单", "订单 ${s["sub_order_no"]} 已付款", shop = true)
        }
        if (t("shopSubOrders").filter { it["order_id"] == o["id"] }.all { it["status"] == "completed" }) o["status"] = "completed"
    }
    fun deliverCards(i: Rec): Boolean {
        val free = t("shopCards").filter { it["sku_id"] == i["sku_id"] && it["status"] == 0L }.take(n(i["quantity"]).toInt())
        if (free.size < n(i["quantity"])) return false
        free.forEach { it["status"] = 1L; it["order_id"] = i["order_id"]; it["sub_order_id"] = i["sub_order_id"]; it["used_at"] = timeStr() }
        i["cards"] = free.map { it["content"] }; i["card_delivered"] = 1; return true
    }
    /** Once no sub-order of [s]'s order waits for delivery, the order is 待收货, or 已完成 when all are done. */
    fun moveParent(s: Rec) = t("shopOrders").first { it["id"] == s["order_id"] }.let { o -> val all = t("shopSubOrders").filter { it["order_id"] == o["id"] }
        if (all.none { it["status"] == "paid" }) o["status"] = if (all.all { it["status"] == "completed" || it["status"] == "cancelled" }) "completed" else "awaiting_receipt" }
    /** A completed sub-order settles at once into the seller's wallet. */
    fun settle(s: Rec) {
        val shop = shopOf(s["merchant_id"]) ?: return
        val amount = n(s["amount_cents"]); val rate = n(shop["commission_rate"]); val commission = amount * rate / 1000
        val st = rec("id" to id(), "shop_id" to shop["id"], "sub_order_id" to s["id"], "order_no" to s["order_no"], "sub_order_no" to s["sub_order_no"],
            "goods_amount_cents" to s["goods_amount_cents"], "freight_cents" to s["freight_cents"], "amount_cents" to amount, "commission_rate" to rate,
            "commission_cents" to commission, "settle_amount_cents" to amount - commission, "status" to "settled", "settle_at" to timeStr(), "rollback_at" to "",
            "rollback_reason" to "", "create_time" to timeStr())
        t("shopSettlements") += st; s["settle_status"] = "settled"
        walletMove(shop, amount - commission, 1, "订单结算", s)
        notice(shop["id"].toString(), "settlement_arrived", st["id"], "结算到账", "订单 ${s["sub_order_no"]} 结算 ${Wallet.yuan(amount - commission)} 元", shop = true)
    }
    fun walletMove(shop: Rec, cents: Long, type: Int, remark: String, s: Rec? = null) {
        val after = n(shop["balance_cents"]) + cents
        shop["balance_cents"] = after
        t("shopWalletRecords") += rec("id" to id(), "shop_id" to shop["id"], "amount_cents" to cents, "action_type" to type,
            "action_type_text" to mapOf(1 to "结算入账", 2 to "提现", 3 to "售后回滚", 4 to "提现退回")[type], "related_order_id" to s?.get("order_id"),
            "related_sub_order_id" to s?.get("id"), "remark" to remark, "balance_after_cents" to after, "create_time" to timeStr())
    }
    /** A refund: the after-sale is refunded, a settled sub-order rolls back. */
    fun refund(a: Rec) {
        val s = t("shopSubOrders").first { it["id"] == a["sub_order_id"] }
        // What was paid from the balance goes back to the balance; a channel refund is the payment stand-in's.
        val toBalance = t("shopOrders").firstOrNull { it["id"] == s["order_id"] }?.get("pay_type") == "balance"
        if (toBalance) Wallet.move(a["buyer"].toString(), n(a["amount_cents"]), "refund", "商城退款", orderNo = s["sub_order_no"].toString())
        a["status"] = "refunded"; a["refund_at"] = timeStr(); a["refund_channel"] = if (toBalance) "balance" else "channel"; a["update_time"] = timeStr()
        t("shopSettlements").firstOrNull { it["sub_order_id"] == s["id"] && it["status"] == "settled" }?.let { st ->
            st["status"] = "rolled_back"; st["rollback_at"] = timeStr(); st["rollback_reason"] = "售后退款"
            walletMove(shopOf(s["merchant_id"])!!, -n(st["settle_amount_cents"]), 3, "售后退款回滚", s)
        }
        if (s["status"] != "completed") { s["status"] = "cancelled" }
        s["settle_status"] = "rolled_back"
        notice(a["buyer"].toString(), "after_sale", a["id"], "退款成功", "售后退款 ${Wallet.yuan(n(a["amount_cents"]))} 元已退回")
    }
}

fun shopRoutes() {
    val p = "/shop"
    val T = Shop::t
    Routes.get("$p/categories") { val l = Store.seedList("shop_categories"); rec("list" to l, "total" to l.size) }
    Routes.get("$p/search-hints") { r -> rec("list" to T("shopGoods").filter { Shop.onSale(it) }.sortedByDescending { Shop.n(it["sold_count"]) }.take(r.int("limit", 6)).map { it["title"] }) }
    fun listGoods(r: Req, all: List<Rec>): List<Rec> {
        val kw = r.str("keyword")
        var l = all.filter { g -> Shop.onSale(g) && (r.opt("category_id") == null || g["category_id"].toString() == r.opt("category_id")) &&
            (r.opt("merchant_id") == null || g["shop_id"].toString() == r.opt("merchant_id")) && (kw.isBlank() || g["title"].toString().contains(kw) || g["subtitle"].toString().contains(kw)) }.map { Shop.card(it) }
        l = when (r.str("sort")) {
            "hot" -> l.sortedByDescending { Shop.n(it["sold_count"]) }
            "price_asc" -> l.sortedBy { Shop.n(it["price_cents"]) }
            "price_desc" -> l.sortedByDescending { Shop.n(it["price_cents"]) }
            "new", "newest" -> l.sortedByDescending { Shop.n(it["id"]) }
            else -> l.reversed()
        }
        return if (r.str("rotate") == "batch") l.shuffled() else l
    }
    Routes.get("$p/goods") { r -> GB.page(r, listGoods(r, T("shopGoods"))) }
    Routes.get("$p/user/{uid}/goods") { r ->
        val s = Shop.ownShop(r.need("uid"))
        GB.page(r, if (s == null) emptyList() else listGoods(r, T("shopGoods").filter { it["shop_id"] == s["id"] })) + mapOf("shop_id" to Shop.n(s?.get("id")), "shop_name" to s?.get("shop_name"))
    }
    Routes.get("$p/goods/{id}") { r ->
        val g = Shop.goods(r.need("id"))?.takeIf { Shop.onSale(it) || Shop.ownShop(r.uidOrNull)?.get("id") == it["shop_id"] } ?: fail("商品不存在或已下架", 404)
        val c = Shop.card(g); val specs = Shop.skus(g).map { it["spec_name"].toString() }
        rec("id" to g["id"], "merchant" to Shop.brief(Shop.shopOf(g["shop_id"])), "category_id" to g["category_id"],
            "category_name" to Store.seedList("shop_categories").firstOrNull { it["id"].toString() == g["category_id"].toString() }?.get("name"),
            "title" to g["title"], "subtitle" to g["subtitle"], "cover" to c["cover"], "images" to g["images"], "video_url" to g["video_url"], "goods_type" to g["goods_type"],
            "virtual_deliver_mode" to g["virtual_deliver_mode"], "spec_mode" to g["spec_mode"],
            "spec_groups" to if (g["spec_mode"] == "multi") listOf(rec("name" to "规格", "values" to specs)) else emptyList(),
            "skus" to Shop.skus(g).filter { Shop.n(it["status"]) == 1L }, "detail_blocks" to (g["detail_blocks"] ?: emptyList<Any>()),
            "freight_cents" to g["freight_cents"], "free_shipping_threshold_cents" to g["free_shipping_threshold_cents"], "limit_per_user" to g["limit_per_user"],
            "soldCount" to c["sold_count"], "rating_avg_x10" to c["rating_avg_x10"], "rating_count" to c["rating_count"])
    }
    fun commentView(c: Rec): Rec {
        val u = Store.users[c["uid"]]; val anon = Shop.n(c["is_anonymous"]) == 1L
        val replies = T("shopReplies").filter { it["comment_id"] == c["id"] && it["status"] == "approved" }
        return rec("id" to c["id"], "rating" to c["rating"], "content" to c["content"], "images" to c["images"], "is_anonymous" to c["is_anonymous"],
            "nickname" to if (anon) "匿名用户" else u?.get("nickname"), "portrait" to if (anon) "" else u?.get("portrait"), "spec_name" to c["spec_name"],
            "create_time" to c["create_time"], "reply_count" to replies.size, "replies" to replies.take(3).map { replyView(it) })
    }
    Routes.get("$p/goods/{id}/comments") { r ->
        val rating = r.str("rating")
        GB.page(r, Shop.comments(Shop.n(r.need("id"))).filter { c -> val x = Shop.n(c["rating"])
            when (rating) { "good" -> x >= 4; "medium" -> x == 3L; "bad" -> x <= 2; "image" -> GB.strs(c["images"]).isNotEmpty(); "" -> true; else -> x.toString() == rating }
        }.reversed().map { commentView(it) })
    }
    Routes.get("$p/merchants/{id}") { r ->
        val s = Shop.shopOf(r.need("id"))?.takeIf { it["status"] == "approved" } ?: fail("店铺不存在", 404)
        GB.page(r, listGoods(r, T("shopGoods").filter { it["shop_id"] == s["id"] })) + ("merchant" to Shop.brief(s))
    }

    // ---- cart ----
    Routes.get("$p/cart") { r ->
        val groups = T("shopCart").filter { it["uid"] == r.uid }.groupBy { Shop.sku(it["sku_id"])?.first?.get("shop_id") }.map { (sid, items) ->
            val shop = Shop.shopOf(sid)
            val list = items.reversed().map { c ->
                val (g, sku) = Shop.sku(c["sku_id"]) ?: (rec() to rec())
                val why = when { g.isEmpty() -> "商品已删除"; !Shop.onSale(g) -> "商品已下架"; Shop.n(sku["status"]) != 1L -> "规格已下架"; Shop.n(sku["stock"]) < Shop.n(c["quantity"]) -> "库存不足"; else -> "" }
                rec("id" to c["id"], "goods_id" to g["id"], "sku_id" to c["sku_id"], "quantity" to c["quantity"], "title" to g["title"], "subtitle" to g["subtitle"],
                    "cover" to GB.strs(g["images"]).firstOrNull(), "goods_type" to g["goods_type"], "spec_name" to sku["spec_name"], "spec_image" to sku["spec_image"],
                    "price_cents" to sku["price_cents"], "stock" to sku["stock"], "line_amount_cents" to Shop.n(sku["price_cents"]) * Shop.n(c["quantity"]),
                    "invalid" to why.isNotEmpty(), "invalid_reason" to why)
            }
            val amount = list.filter { it["invalid"] == false }.sumOf { Shop.n(it["line_amount_cents"]) }
            rec("merchant_id" to Shop.n(sid), "merchant_name" to shop?.get("shop_name"), "merchant_logo" to shop?.get("shop_logo"), "items" to list,
                "goods_amount_cents" to amount, "freight_cents" to Shop.freight(list.filter { it["invalid"] == false }.mapNotNull { Shop.goods(it["goods_id"]) }, amount))
        }
        rec("groups" to groups, "total_count" to groups.sumOf { g -> GB.recs(g["items"]).sumOf { Shop.n(it["quantity"]) } },
            "goods_amount_cents" to groups.sumOf { Shop.n(it["goods_amount_cents"]) })
    }
    Routes.post("$p/cart") { r ->
        val (g, sku) = Shop.sku(r.need("sku_id")) ?: fail("规格不存在", 404); if (!Shop.onSale(g)) fail("商品已下架", 400)
        val c = T("shopCart").firstOrNull { it["uid"] == r.uid && it["sku_id"] == sku["id"] }
        if (c != null) c["quantity"] = Shop.n(c["quantity"]) + r.int("quantity", 1)
        else T("shopCart") += rec("id" to Shop.id(), "uid" to r.uid, "sku_id" to sku["id"], "goods_id" to g["id"], "quantity" to r.long("quantity", 1))
        rec("sku_id" to sku["id"])
    }
    fun cartItem(r: Req) = T("shopCart").firstOrNull { it["id"].toString() == r.need("id") && it["uid"] == r.uid } ?: fail("购物车商品不存在", 404)
    Routes.put("$p/cart/{id}") { r -> val q = r.long("quantity"); if (q < 1) fail("数量错误", 400); cartItem(r)["quantity"] = q; null }
    Routes.delete("$p/cart/{id}") { r -> T("shopCart").remove(cartItem(r)); null }
    Routes.post("$p/cart/clear") { r -> val ids = r.list("ids"); T("shopCart").removeAll { it["uid"] == r.uid && (ids.isEmpty() || it["id"].toString() in ids) }; null }

    // ---- addresses ----
    fun fillAddr(r: Req, a: Rec) {
        listOf("receiver_name", "receiver_phone", "province", "city", "district", "detail").forEach { a[it] = r.need(it) }
        a["postal_code"] = r.str("postal_code"); a["is_default"] = r.int("is_default")
        if (a["is_default"] == 1) T("shopAddresses").filter { it["uid"] == r.uid && it !== a }.forEach { it["is_default"] = 0 }
    }
    Routes.get("$p/addresses") { r -> val l = T("shopAddresses").filter { it["uid"] == r.uid }.sortedByDescending { it["is_default"] as Int }.map { it - "uid" }; rec("list" to l, "total" to l.size) }
    Routes.post("$p/addresses") { r ->
        val a = rec("id" to Shop.id(), "uid" to r.uid); fillAddr(r, a)
        if (T("shopAddresses").none { it["uid"] == r.uid }) a["is_default"] = 1
        T("shopAddresses") += a; rec("id" to a["id"])
    }
    fun addr(r: Req) = T("shopAddresses").firstOrNull { it["id"].toString() == r.need("id") && it["uid"] == r.uid } ?: fail("地址不存在", 404)
    Routes.put("$p/addresses/{id}") { r -> fillAddr(r, addr(r)); null }
    Routes.delete("$p/addresses/{id}") { r -> T("shopAddresses").remove(addr(r)); null }
    Routes.post("$p/addresses/{id}/default") { r -> val a = addr(r); T("shopAddresses").filter { it["uid"] == r.uid }.forEach { it["is_default"] = 0 }; a["is_default"] = 1; null }

    // ---- orders ----
    Routes.post("$p/orders") { r ->
        val fromCart = r.str("source") == "cart"
        val wanted: List<Pair<String, Long>> = GB.recs(r.any("items")).map { it["sku_id"].toString() to Shop.n(it["quantity"]) }.ifEmpty {
            if (fromCart) T("shopCart").filter { it["uid"] == r.uid }.map { it["sku_id"].toString() to Shop.n(it["quantity"]) } else emptyList() }
        if (wanted.isEmpty()) fail("请选择商品", 400)
        val lines = wanted.map { (skuId, q) ->
            val (g, sku) = Shop.sku(skuId) ?: fail("规格不存在", 404)
            if (!Shop.onSale(g) || Shop.n(sku["status"]) != 1L) fail("「${g["title"]}」已下架", 400)
            if (q < 1 || Shop.n(sku["stock"]) < q) fail("「${g["title"]}」库存不足", 400)
            if (g["shop_id"] == Shop.ownShop(r.uid)?.get("id")) fail("不能购买自己店铺的商品", 400)
            Triple(g, sku, q)
        }
        val needAddr = lines.any { it.first["goods_type"] == "physical" }
        val address = T("shopAddresses").firstOrNull { it["id"].toString() == r.str("address_id") && it["uid"] == r.uid }
        if (needAddr && address == null) fail("请选择收货地址", 400)
        val orderId = Shop.id(); val no = "SO${now()}$orderId"
        val subs = lines.groupBy { it.first["shop_id"] }.map { (sid, ls) ->
            val goodsAmount = ls.sumOf { Shop.n(it.second["price_cents"]) * it.third }
            val freight = Shop.freight(ls.map { it.first }, goodsAmount)
            val subId = Shop.id()
            rec("id" to subId, "sub_order_no" to "$no-$subId", "order_id" to orderId, "order_no" to no, "merchant_id" to sid, "buyer" to r.uid, "status" to "pending",
                "goods_amount_cents" to goodsAmount, "freight_cents" to freight, "amount_cents" to goodsAmount + freight,
                "receiver_name" to address?.get("receiver_name"), "receiver_phone" to address?.get("receiver_phone"), "receiver_province" to address?.get("province"),
                "receiver_city" to address?.get("city"), "receiver_district" to address?.get("district"), "receiver_detail" to address?.get("detail"),
                "receiver_address" to address?.let { "${it["province"]}${it["city"]}${it["district"]}${it["detail"]}" }, "express_company" to "", "express_no" to "",
                "ship_time" to "", "confirm_time" to "", "pay_time" to "", "ship_deadline_days" to 3, "ship_deadline_at" to "", "settle_status" to "", "admin_remark" to "",
                "merchant_remark" to "", "create_time" to timeStr(),
                "items" to ls.map { (g, sku, q) -> rec("id" to Shop.id(), "order_id" to orderId, "sub_order_id" to subId, "buyer" to r.uid, "goods_id" to g["id"], "sku_id" to sku["id"],
                    "goods_title" to g["title"], "goods_cover" to GB.strs(g["images"]).firstOrNull(), "spec_name" to sku["spec_name"], "goods_type" to g["goods_type"],
                    "price_cents" to sku["price_cents"], "quantity" to q, "total_cents" to Shop.n(sku["price_cents"]) * q, "card_delivered" to 0, "cards" to emptyList<String>()) })
        }
        lines.forEach { (_, sku, q) -> sku["stock"] = Shop.n(sku["stock"]) - q }
        val amount = subs.sumOf { Shop.n(it["amount_cents"]) }
        val pay = Orders.create(r.uid, "shop", amount, "", mapOf("order_no" to no))
        pay["merchant_order_no"] = no; pay["merchantOrderNo"] = no
        val o = rec("id" to orderId, "uid" to r.uid, "order_no" to no, "status" to "pending", "pay_type" to "", "amount_cents" to amount,
            "goods_amount_cents" to subs.sumOf { Shop.n(it["goods_amount_cents"]) }, "freight_cents" to subs.sumOf { Shop.n(it["freight_cents"]) },
            "user_remark" to r.str("user_remark"), "paid_at" to "", "expire_at" to pay["expire_time"], "cancel_reason" to "", "cancel_time" to "", "create_time" to timeStr())
        T("shopOrders") += o; T("shopSubOrders").addAll(subs)
        if (fromCart) T("shopCart").removeAll { c -> c["uid"] == r.uid && wanted.any { it.first == c["sku_id"].toString() } }
        rec("order_id" to orderId, "order_no" to no, "amount_cents" to amount, "goods_amount_cents" to o["goods_amount_cents"], "freight_cents" to o["freight_cents"],
            "merchant_count" to subs.size, "expire_at" to o["expire_at"],
            "sub_orders" to subs.map { rec("sub_order_id" to it["id"], "sub_order_no" to it["sub_order_no"], "merchant_id" to it["merchant_id"], "amount_cents" to it["amount_cents"]) })
    }
    Routes.get("$p/orders") { r ->
        val kw = r.str("keyword"); val st = r.opt("status")
        GB.page(r, T("shopOrders").filter { o -> o["uid"] == r.uid && (st == null || o["status"] == st || T("shopSubOrders").any { it["order_id"] == o["id"] && it["status"] == st } ||
            (st == "after_sale" && T("shopAfterSales").any { it["order_id"] == o["id"] })) &&
            (kw.isBlank() || o["order_no"].toString().contains(kw) || T("shopSubOrders").any { s -> s["order_id"] == o["id"] && GB.recs(s["items"]).any { it["goods_title"].toString().contains(kw) } }) &&
            (r.opt("merchant_id") == null || T("shopSubOrders").any { it["order_id"] == o["id"] && it["merchant_id"].toString() == r.opt("merchant_id") }) }.reversed().map { Shop.orderView(it, r.uid) })
    }
    fun order(r: Req) = T("shopOrders").firstOrNull { it["id"].toString() == r.need("id") && it["uid"] == r.uid } ?: fail("订单不存在", 404)
    Routes.get("$p/orders/{id}") { r -> Shop.orderView(order(r), r.uid) }
    Routes.post("$p/orders/{id}/cancel") { r ->
        val o = order(r); if (o["status"] != "pending") fail("订单不可取消", 400)
        o["status"] = "cancelled"; o["cancel_reason"] = r.str("reason"); o["cancel_time"] = timeStr()
        T("shopSubOrders").filter { it["order_id"] == o["id"] }.forEach { s -> s["status"] = "cancelled"
            GB.recs(s["items"]).forEach { i -> Shop.sku(i["sku_id"])?.second?.let { it["stock"] = Shop.n(it["stock"]) + Shop.n(i["quantity"]) } } }
        Store.table("orders").firstOrNull { it["merchant_order_no"] == o["order_no"] }?.set("status", "closed"); null
    }
    // Balance is paid here for real (pay password checked); the other channels are the payment
    // stand-in: nothing is charged and the order stays unpaid.
    Routes.post("$p/orders/{id}/pay") { r ->
        val o = order(r); if (o["status"] != "pending") fail("订单状态不可支付", 400)
        val pay = Store.table("orders").first { it["merchant_order_no"] == o["order_no"] }
        pay["pay_method"] = r.str("pay_type"); pay["payMethod"] = r.str("pay_type")
        val paid = r.str("pay_type") == "balance"
        if (paid) {
            Wallet.pay(r, Shop.n(o["amount_cents"]), "shop", "商城购物", orderNo = o["order_no"].toString())
            pay["paid"] = true; pay["status"] = "paid"; Shop.paid(pay)
        }
        rec("paid" to paid, "pay_type" to r.str("pay_type"), "pay_payload" to "", "notify_url" to "", "order_no" to o["order_no"], "error_message" to "")
    }
    Routes.post("$p/orders/{id}/sync-pay") { r -> val o = order(r); rec("status" to o["status"], "paid" to (o["status"] != "pending" && o["status"] != "cancelled"), "source" to "server") }
    fun sub(r: Req) = T("shopSubOrders").firstOrNull { it["id"].toString() == r.need("id") && it["buyer"] == r.uid } ?: fail("订单不存在", 404)
    Routes.post("$p/sub-orders/{id}/confirm") { r ->
        val s = sub(r); if (s["status"] != "awaiting_receipt") fail("订单未发货", 400)
        s["status"] = "completed"; s["confirm_time"] = timeStr(); Shop.settle(s); Shop.moveParent(s); null
    }
    Routes.get("$p/sub-orders/{id}/logistics") { r ->
        val s = sub(r); val shipped = s["ship_time"].toString().isNotBlank()
        rec("sub_order_id" to s["id"], "sub_order_no" to s["sub_order_no"], "status" to s["status"], "status_text" to Shop.statusText(s["status"]),
            "after_sale_status" to (T("shopAfterSales").lastOrNull { it["sub_order_id"] == s["id"] }?.get("status") ?: ""), "company" to s["express_company"], "no" to s["express_no"],
            "ship_time" to s["ship_time"], "confirm_time" to s["confirm_time"],
            "goods" to GB.recs(s["items"]).map { rec("goods_id" to it["goods_id"], "title" to it["goods_title"], "cover" to it["goods_cover"], "spec" to it["spec_name"], "quantity" to it["quantity"]) },
            "goods_count" to GB.recs(s["items"]).sumOf { Shop.n(it["quantity"]) },
            "receiver" to rec("name" to s["receiver_name"], "phone" to s["receiver_phone"], "address" to s["receiver_address"]),
            "nodes" to listOf(rec("title" to "已下单", "desc" to "", "time" to s["create_time"], "done" to true),
                rec("title" to "已付款", "desc" to "", "time" to s["pay_time"], "done" to s["pay_time"].toString().isNotBlank()),
                rec("title" to "已发货", "desc" to if (shipped) "${s["express_company"]} ${s["express_no"]}" else "", "time" to s["ship_time"], "done" to shipped),
                rec("title" to "已签收", "desc" to "", "time" to s["confirm_time"], "done" to (s["status"] == "completed"))))
    }
    Routes.post("$p/sub-orders/{id}/cancel-overdue") { r ->
        val s = sub(r); if (s["status"] != "paid" || Shop.n(s["ship_deadline_ms"]) > now()) fail("订单未超过发货时限", 400)
        val a = rec("id" to Shop.id(), "buyer" to r.uid, "sub_order_id" to s["id"], "order_id" to s["order_id"], "order_no" to s["order_no"], "sub_order_no" to s["sub_order_no"],
            "type" to "refund_only", "reason" to "商家超时未发货", "description" to "", "images" to emptyList<String>(), "amount_cents" to s["amount_cents"], "status" to "applied",
            "reject_reason" to "", "refund_error" to "", "create_time" to timeStr(), "update_time" to timeStr())
        T("shopAfterSales") += a; Shop.refund(a)
        rec("after_sale_id" to a["id"], "refund_amount_cents" to a["amount_cents"])
    }

    // ---- after-sales ----
    Routes.post("$p/after-sales") { r ->
        val s = T("shopSubOrders").firstOrNull { it["id"].toString() == r.need("sub_order_id") && it["buyer"] == r.uid } ?: fail("订单不存在", 404)
        if (s["status"] !in setOf("paid", "awaiting_receipt", "completed")) fail("该订单不能申请售后", 400)
        if (T("shopAfterSales").any { it["sub_order_id"] == s["id"] && it["status"] != "rejected" }) fail("已有售后申请", 400)
        val a = rec("id" to Shop.id(), "buyer" to r.uid, "sub_order_id" to s["id"], "order_id" to s["order_id"], "order_no" to s["order_no"], "sub_order_no" to s["sub_order_no"],
            "type" to r.str("type", "refund_only"), "reason" to r.need("reason"), "description" to r.str("description"), "images" to r.list("images"),
            "amount_cents" to s["amount_cents"], "status" to "applied", "reject_reason" to "", "refund_channel" to "", "refund_at" to "", "refund_error" to "",
            "return_express_company" to "", "return_express_no" to "", "return_shipped_at" to "", "return_received_at" to "", "return_stage" to "",
            "create_time" to timeStr(), "update_time" to timeStr())
        T("shopAfterSales") += a
        Shop.notice(s["merchant_id"].toString(), "after_sale", a["id"], "新售后申请", "订单 ${s["sub_order_no"]} 申请售后：${a["reason"]}", shop = true)
        rec("after_sale_id" to a["id"], "amount_cents" to a["amount_cents"])
    }
    fun afterSale(r: Req) = T("shopAfterSales").firstOrNull { it["id"].toString() == r.need("id") && it["buyer"] == r.uid } ?: fail("售后单不存在", 404)
    Routes.post("$p/after-sales/{id}/return") { r ->
        val a = afterSale(r); if (a["return_stage"] != "waiting_ship") fail("当前无需寄回", 400)
        a["return_express_company"] = r.str("company"); a["return_express_no"] = r.need("no"); a["return_shipped_at"] = timeStr(); a["return_stage"] = "waiting_receive"; null
    }
    Routes.get("$p/after-sales") { r ->
        val kw = r.str("keyword")
        GB.page(r, T("shopAfterSales").filter { a -> a["buyer"] == r.uid && (r.opt("status") == null || a["status"] == r.opt("status")) &&
            (kw.isBlank() || a["sub_order_no"].toString().contains(kw) || a["reason"].toString().contains(kw)) }.reversed().map { Shop.afterSaleView(it) })
    }
    Routes.get("$p/after-sales/{id}") { r -> Shop.afterSaleView(afterSale(r)) }

    // ---- comments ----
    Routes.post("$p/comments") { r ->
        val item = T("shopSubOrders").filter { it["buyer"] == r.uid && it["status"] == "completed" }.flatMap { GB.recs(it["items"]) }
            .firstOrNull { it["id"].toString() == r.need("order_item_id") } ?: fail("订单完成后才能评价", 400)
        if (T("shopComments").any { it["order_item_id"] == item["id"] }) fail("已评价", 400)
        val c = rec("id" to Shop.id(), "uid" to r.uid, "user_id" to r.uid, "order_item_id" to item["id"], "order_id" to item["order_id"], "goods_id" to item["goods_id"],
            "shop_id" to T("shopSubOrders").first { it["id"] == item["sub_order_id"] }["merchant_id"], "spec_name" to item["spec_name"],
            "rating" to r.int("rating").coerceIn(1, 5), "content" to r.str("content"), "images" to r.list("images"), "is_anonymous" to r.int("is_anonymous"),
            "status" to "approved", "reject_reason" to "", "create_time" to timeStr())
        T("shopComments") += c
        Shop.notice(c["shop_id"].toString(), "comment", c["id"], "新评价", "「${item["goods_title"]}」收到 ${c["rating"]} 星评价", shop = true)
        rec("id" to c["id"], "status" to c["status"])
    }
    Routes.get("$p/comments/{id}/replies") { r -> GB.page(r, T("shopReplies").filter { it["comment_id"].toString() == r.need("id") && it["status"] == "approved" }.map { replyView(it) }) }
    Routes.post("$p/comments/{id}/replies") { r ->
        val c = T("shopComments").firstOrNull { it["id"].toString() == r.need("id") } ?: fail("评价不存在", 404)
        val reply = rec("id" to Shop.id(), "comment_id" to c["id"], "uid" to r.uid, "content" to r.need("content"), "status" to "approved",
            "is_merchant" to if (Shop.ownShop(r.uid)?.get("id") == c["shop_id"]) 1 else 0, "create_time" to timeStr())
        T("shopReplies") += reply; rec("id" to reply["id"], "status" to reply["status"])
    }
    Routes.get("$p/comments/my") { r ->
        val kw = r.str("keyword")
        GB.page(r, T("shopComments").filter { it["uid"] == r.uid && (kw.isBlank() || it["content"].toString().contains(kw)) }.reversed().map { c ->
            val g = Shop.goods(c["goods_id"])
            rec("id" to c["id"], "goods_id" to c["goods_id"], "goods_title" to g?.get("title"), "goods_cover" to GB.strs(g?.get("images")).firstOrNull(),
                "goods_available" to (g != null && Shop.onSale(g)), "rating" to c["rating"], "content" to c["content"], "images" to c["images"],
                "is_anonymous" to c["is_anonymous"], "status" to c["status"], "reject_reason" to c["reject_reason"], "create_time" to c["create_time"])
        })
    }

    // ---- customer service: a conversation with the seller's owner account ----
    fun session(r: Req, shop: Rec, peer: String): Rec {
        val pu = Store.users[peer] ?: rec()
        val refType = r.opt("ref_type"); val refId = r.opt("ref_id")
        val ctx = when (refType) {
            "goods" -> Shop.goods(refId)?.let { rec("type" to "goods", "id" to it["id"], "title" to it["title"], "available" to Shop.onSale(it)) }
            "order", "sub_order" -> T("shopSubOrders").firstOrNull { it["id"].toString() == refId }?.let { rec("type" to refType, "id" to it["id"], "title" to it["sub_order_no"], "available" to true) }
            else -> null
        }
        return rec("is_shop_service" to true, "peer_user_id" to peer, "peer_nickname" to pu["nickname"], "peer_face_url" to pu["portrait"],
            "role" to if (shop["owner_uid"] == r.uid) "owner" else "customer",
            "conversation_id" to (T("shopServiceConv").firstOrNull { it["uid"] == r.uid && it["peer"] == peer }?.get("conversation_id") ?: ""),
            "merchant_id" to shop["id"], "shop_name" to shop["shop_name"], "context" to ctx,
            "is_friend" to Store.table("friends").any { it["owner"] == r.uid && it["friend"] == peer })
    }
    Routes.post("$p/service/session") { r ->
        val shop = Shop.shopOf(r.opt("merchant_id") ?: (if (r.opt("ref_type") == "goods") Shop.goods(r.opt("ref_id"))?.get("shop_id") else null)) ?: fail("店铺不存在", 404)
        session(r, shop, shop["owner_uid"].toString())
    }
    Routes.get("$p/service/session") { r ->
        val peer = r.need("peer_user_id"); val shop = Shop.ownShop(peer) ?: Shop.ownShop(r.uid) ?: fail("不是店铺客服会话", 404)
        session(r, shop, peer).also { if (Shop.ownShop(peer) == null) it["is_shop_service"] = Shop.ownShop(r.uid) != null }
    }
    Routes.post("$p/service/session/conversation") { r ->
        T("shopServiceConv").removeAll { it["uid"] == r.uid && it["peer"] == r.need("peer_user_id") }
        T("shopServiceConv") += rec("uid" to r.uid, "peer" to r.need("peer_user_id"), "conversation_id" to r.need("conversation_id")); null
    }
    Routes.get("$p/notices") { r ->
        val read = r.opt("is_read")
        GB.page(r, T("shopNotices").filter { it["to"] == r.uid && (read == null || it["is_read"].toString() == read) }.reversed().map { it - "to" })
    }
    Routes.post("$p/notices/read") { r -> T("shopNotices").filter { it["to"] == r.uid }.forEach { it["is_read"] = 1 }; null }

    // ---- the buyer becomes a seller (ShopMerchantApi) ----
    val m = "$p/merchant"
    fun realname(uid: String) = Store.table("realname").lastOrNull { it["user_id"] == uid && it["status"] == 1 }
    fun statusOf(s: Rec?) = s?.get("status")?.toString() ?: "none"
    Routes.get("$m/mine") { r ->
        val s = Shop.ownShop(r.uid); val gb = GB.t("gbMerchants").firstOrNull { it["user_id"] == r.uid }
        rec("is_realname" to (realname(r.uid) != null || r.user["auth"] == "1"), "applied" to (s != null), "status" to statusOf(s), "reject_reason" to (s?.get("reject_reason") ?: ""),
            "shop" to s?.let { Shop.brief(it) }, "groupbuy" to rec("approved" to (gb?.get("audit_status") == 30), "merchant_id" to gb?.get("id"), "merchant_name" to gb?.get("merchant_name")))
    }
    Routes.get("$m/mine/goods") { r ->
        val s = Shop.ownShop(r.uid); val kw = r.str("keyword")
        val l = T("shopGoods").filter { s != null && it["shop_id"] == s["id"] && Shop.onSale(it) && (kw.isBlank() || it["title"].toString().contains(kw)) }
        rec("list" to r.slice(l).map { rec("id" to it["id"], "title" to it["title"], "cover" to GB.strs(it["images"]).firstOrNull(), "price_cents" to Shop.card(it)["price_cents"],
            "jump_url" to "/shop/goods/${it["id"]}") }, "total" to l.size, "bound" to (s != null))
    }
    Routes.get("$m/mine/apply") { r ->
        val s = Shop.ownShop(r.uid); val rn = realname(r.uid); val u = r.user
        (s?.filterKeys { it !in setOf("password", "balance_cents", "owner_uid") } ?: emptyMap()) + mapOf("is_realname" to (rn != null || u["auth"] == "1"), "applied" to (s != null),
            "status" to statusOf(s), "owner" to rec("user_id" to Shop.n(r.uid), "exists" to true, "user_no" to u["userNo"], "nickname" to u["nickname"]),
            "realname_prefill" to rec("real_name" to (rn?.get("real_name") ?: u["name"]), "id_card_no" to (rn?.get("id_card_no") ?: u["idCard"]),
                "id_card_front" to rn?.get("front_image"), "id_card_back" to rn?.get("back_image")))
    }
    // The platform's review of an application is a plain stand-in: a shop name and contact pass.
    Routes.post("$m/apply") { r ->
        val s = Shop.ownShop(r.uid) ?: rec("id" to Shop.id(), "owner_uid" to r.uid, "commission_rate" to 50L, "settlement_days" to 0, "balance_cents" to 0L, "create_time" to timeStr()).also { T("shops") += it }
        listOf("shop_name", "contact_name", "contact_phone", "shop_desc", "shop_logo", "license_image", "merchant_type", "id_card_name", "id_card_no", "id_card_front",
            "id_card_back", "company_name", "license_no", "company_address", "category_ids").forEach { k -> r.any(k)?.let { s[k] = it } }
        s["shop_name"] = r.need("shop_name"); s["status"] = "approved"; s["reject_reason"] = ""; s["submit_time"] = timeStr(); s["review_time"] = timeStr()
        rec("status" to s["status"], "shop" to Shop.brief(s))
    }
    fun verified(s: Rec): Rec {
        val t = Store.newToken(); T("shopTokens") += rec("token" to t, "shop_id" to s["id"])
        return rec("token" to t, "expires_in" to 30 * 86400, "status" to statusOf(s), "reject_reason" to (s["reject_reason"] ?: ""), "shop" to Shop.brief(s))
    }
    fun shopByAccount(account: String) = (Accounts.byPhone(account) ?: Accounts.byEmail(account))?.let { Shop.ownShop(it["userId"].toString()) }
    for (path in listOf("verify/send-code", "login/send-code")) Routes.post("$m/$path") { r ->
        shopByAccount(r.need("account")) ?: fail("该账号还没有店铺", 404)
        val c = Accounts.sendCode(r.need("account")); rec("expires_in" to 300, "verify_code" to c["verifyCode"])
    }
    for (path in listOf("verify", "login-sms")) Routes.post("$m/$path") { r ->
        Accounts.checkCode(r.need("account"), r.need("code")); verified(shopByAccount(r.need("account")) ?: fail("该账号还没有店铺", 404))
    }
    Routes.post("$m/login") { r ->
        val u = Accounts.byPhone(r.need("account")) ?: Accounts.byEmail(r.need("account")) ?: fail("账号或密码错误", 400)
        val s = Shop.ownShop(u["userId"].toString()) ?: fail("该账号还没有店铺", 404)
        if (r.need("password") != s["password"] && r.need("password") != Accounts.secret(u["userId"].toString())["password"]) fail("账号或密码错误", 400)
        verified(s)
    }
    Routes.post("$m/login-app") { r -> verified(Shop.ownShop(r.uid) ?: fail("当前账号还没有店铺", 404)) }
    Routes.post("$m/register") { r ->
        val phone = r.need("mobile"); Accounts.checkCode(phone, r.need("sms_code"))
        if (!r.bool("agree_agreement")) fail("请同意商家入驻协议", 400)
        val u = Accounts.byPhone(phone) ?: Accounts.create(phone, password = r.need("password"))
        // The shop itself comes with the application that follows, which the platform reviews.
        if (Shop.ownShop(u["userId"].toString()) != null) fail("该账号已有店铺", 400)
        Accounts.login(r, u, "register")
    }
    Routes.get("$m/notices") { r ->
        val s = Shop.ownShop(r.uid) ?: fail("当前账号还没有店铺", 404); val read = r.opt("is_read")
        GB.page(r, T("shopMerchantNotices").filter { it["to"] == s["id"].toString() && (read == null || it["is_read"].toString() == read) }.reversed().map { it - "to" })
    }
    Routes.post("$m/notices/read") { r -> val s = Shop.ownShop(r.uid) ?: fail("当前账号还没有店铺", 404); T("shopMerchantNotices").filter { it["to"] == s["id"].toString() }.forEach { it["is_read"] = 1 }; null }
}

private fun replyView(x: Rec): Rec {
    val u = Store.users[x["uid"]]
    return rec("id" to x["id"], "content" to x["content"], "is_merchant" to x["is_merchant"], "nickname" to u?.get("nickname"), "portrait" to u?.get("portrait"), "create_time" to x["create_time"])
}
