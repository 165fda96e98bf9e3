// Part of the stand-in for the app's backend (stubs/server): /merchant/* (MerchantApi and
// MerchantApiList*.kt), the mall seller's side: shop settings, goods and cards, the sub-orders
// buyers placed (Shop.kt), shipping, after-sales, comments, settlements, wallet and withdrawals.
// The seller is the shop of the signed-in app user, or the shop behind a seller token.
package com.telravo.stub

fun merchantRoutes() {
    val p = "/merchant"
    val T = Shop::t
    fun shop(r: Req): Rec {
        r.token?.let { t -> T("shopTokens").firstOrNull { it["token"] == t }?.let { s -> return Shop.shopOf(s["shop_id"]) ?: fail("Invalid token", 401) } }
        return Shop.ownShop(r.uid)?.takeIf { it["status"] == "approved" } ?: fail("Invalid token", 401)
    }
    fun wallet(s: Rec): Rec {
        val settled = T("shopSettlements").filter { it["shop_id"] == s["id"] && it["status"] == "settled" }
        val out = T("shopWithdraws").filter { it["shop_id"] == s["id"] && it["status"] != "rejected" && it["status"] != "failed" }.sumOf { Shop.n(it["amount_cents"]) }
        return rec("balance_cents" to Shop.n(s["balance_cents"]), "frozen_balance_cents" to 0, "total_settled_cents" to settled.sumOf { Shop.n(it["settle_amount_cents"]) },
            "total_withdrawn_cents" to out, "total_commission_cents" to settled.sumOf { Shop.n(it["commission_cents"]) })
    }
    Routes.get("$p/me") { r ->
        val s = shop(r); val type = Shop.n(s["merchant_type"]).toInt()
        rec("merchant" to rec("id" to s["id"], "shop_name" to s["shop_name"], "shop_logo" to s["shop_logo"], "shop_desc" to s["shop_desc"], "contact_name" to s["contact_name"],
            "contact_phone" to s["contact_phone"], "license_image" to s["license_image"], "commission_rate" to s["commission_rate"], "settlement_days" to s["settlement_days"], "status" to 1),
            "wallet" to wallet(s), "owner_user_id" to s["owner_uid"],
            "apply_profile" to rec("merchant_type" to type, "merchant_type_text" to if (type == 1) "企业" else "个人", "id_card_name" to s["id_card_name"],
                "id_card_no_masked" to s["id_card_no"]?.toString()?.let { it.take(3) + "****" + it.takeLast(4) }, "id_card_front" to s["id_card_front"], "id_card_back" to s["id_card_back"],
                "company_name" to s["company_name"], "license_no_masked" to s["license_no"]?.toString()?.let { it.take(4) + "****" }, "license_image" to s["license_image"],
                "company_address" to s["company_address"], "material_status" to "approved", "audit_status" to 1, "reject_reason" to ""))
    }
    Routes.put("$p/shop") { r -> val s = shop(r); listOf("shop_desc", "contact_phone", "shop_logo").forEach { k -> r.opt(k)?.let { s[k] = it } }; null }
    // A name change passes the stand-in review at once.
    Routes.post("$p/shop/name-change") { r ->
        val s = shop(r); val name = r.need("shop_name").trim(); if (name.isEmpty()) fail("店铺名不能为空", 400)
        T("shopNameChanges") += rec("shop_id" to s["id"], "old" to s["shop_name"], "new" to name, "reason" to r.str("reason"), "create_time" to timeStr())
        s["shop_name"] = name; null
    }
    fun subs(s: Rec) = T("shopSubOrders").filter { it["merchant_id"] == s["id"] }
    fun afterSales(s: Rec) = T("shopAfterSales").filter { a -> subs(s).any { it["id"] == a["sub_order_id"] } }
    Routes.get("$p/stats/overview") { r ->
        val s = shop(r); val all = subs(s).filter { it["pay_time"].toString().isNotBlank() }; val w = wallet(s); val g = T("shopGoods").filter { it["shop_id"] == s["id"] && it["deleted"] != true }
        rec("today_sales_cents" to all.filter { it["pay_time"].toString().startsWith(timeStr().take(10)) }.sumOf { Shop.n(it["amount_cents"]) },
            "total_sales_cents" to all.sumOf { Shop.n(it["amount_cents"]) }, "order_count" to all.size, "completed_count" to all.count { it["status"] == "completed" },
            "pending_ship_count" to all.count { it["status"] == "paid" }, "awaiting_receipt_count" to all.count { it["status"] == "awaiting_receipt" },
            "pending_after_sale_count" to afterSales(s).count { it["status"] == "applied" }, "pending_settle_cents" to 0, "settled_amount_cents" to w["total_settled_cents"],
            "balance_cents" to w["balance_cents"], "frozen_balance_cents" to 0, "total_withdrawn_cents" to w["total_withdrawn_cents"],
            "goods_count" to g.size, "goods_online_count" to g.count { it["status"] == 1L })
    }
    fun subView(x: Rec): Rec {
        val o = T("shopOrders").first { it["id"] == x["order_id"] }; val a = T("shopAfterSales").lastOrNull { it["sub_order_id"] == x["id"] }
        return Shop.subView(x).apply {
            put("admin_remark", x["merchant_remark"])
            put("parent", rec("id" to o["id"], "order_no" to o["order_no"], "status" to o["status"], "pay_type" to o["pay_type"], "paid_at" to o["paid_at"], "user_remark" to o["user_remark"], "create_time" to o["create_time"]))
            put("after_sale", a?.let { it - "buyer" })
        }
    }
    Routes.get("$p/orders") { r ->
        val s = shop(r); val kw = r.str("keyword")
        GB.page(r, subs(s).filter { x -> (r.opt("status") == null || x["status"] == r.opt("status")) &&
            (kw.isBlank() || x["sub_order_no"].toString().contains(kw) || x["receiver_name"].toString().contains(kw) || GB.recs(x["items"]).any { it["goods_title"].toString().contains(kw) }) &&
            (r.opt("start") == null || x["create_time"].toString() >= r.str("start")) && (r.opt("end") == null || x["create_time"].toString().take(r.str("end").length) <= r.str("end")) &&
            (r.opt("after_sale_status") == null || T("shopAfterSales").lastOrNull { it["sub_order_id"] == x["id"] }?.get("status") == r.opt("after_sale_status")) }
            .reversed().map { subView(it) })
    }
    Routes.post("$p/order-tabs/read") { r -> shop(r)["read_tab_${r.need("tab")}"] = timeStr(); null }
    fun sub(r: Req): Rec { val s = shop(r); return subs(s).firstOrNull { it["id"].toString() == r.need("id") } ?: fail("订单不存在", 404) }
    Routes.get("$p/orders/{id}") { r -> subView(sub(r)) }
    Routes.post("$p/orders/{id}/ship") { r ->
        val x = sub(r); if (x["status"] != "paid") fail("订单不是待发货状态", 400)
        if (T("shopAfterSales").any { it["sub_order_id"] == x["id"] && it["status"] == "applied" }) fail("订单有待处理的售后", 400)
        x["express_company"] = r.need("express_company"); x["express_no"] = r.need("express_no"); x["ship_time"] = timeStr(); x["status"] = "awaiting_receipt"
        Shop.moveParent(x)
        Shop.notice(x["buyer"].toString(), "sub_order", x["id"], "订单已发货", "订单 ${x["sub_order_no"]} 已由 ${x["express_company"]} 发出"); null
    }
    Routes.post("$p/orders/{id}/remark") { r -> sub(r)["merchant_remark"] = r.str("remark"); null }
    Routes.post("$p/orders/{id}/manual-deliver") { r ->
        val x = sub(r); if (x["status"] != "paid") fail("订单不是待发货状态", 400)
        GB.recs(x["items"]).filter { it["goods_type"] == "virtual" && Shop.n(it["card_delivered"]) == 0L }.forEach { if (!Shop.deliverCards(it)) fail("卡密库存不足", 400) }
        x["ship_time"] = timeStr()
        if (GB.recs(x["items"]).all { it["goods_type"] == "virtual" }) { x["status"] = "completed"; x["confirm_time"] = timeStr(); Shop.settle(x) } else x["status"] = "awaiting_receipt"; Shop.moveParent(x); null
    }

    // ---- after-sales ----
    Routes.get("$p/after-sales") { r ->
        val s = shop(r); val kw = r.str("keyword"); val all = afterSales(s)
        GB.page(r, all.filter { a -> (r.opt("status") == null || a["status"] == r.opt("status")) && (kw.isBlank() || a["sub_order_no"].toString().contains(kw) || a["reason"].toString().contains(kw)) }
            .reversed().map { Shop.afterSaleView(it) }) + ("pending_count" to all.count { it["status"] == "applied" })
    }
    fun afterSale(r: Req): Rec { val s = shop(r); return afterSales(s).firstOrNull { it["id"].toString() == r.need("id") } ?: fail("售后单不存在", 404) }
    Routes.get("$p/after-sales/{id}") { r -> Shop.afterSaleView(afterSale(r)).apply { put("admin_remark", get("merchant_remark")) } }
    Routes.post("$p/after-sales/{id}/approve") { r ->
        val a = afterSale(r); if (a["status"] != "applied") fail("售后单已处理", 400)
        a["merchant_remark"] = r.str("remark"); a["update_time"] = timeStr()
        if (a["type"] == "return_refund") {
            a["status"] = "approved"; a["return_stage"] = "waiting_ship"
            a["return_address"] = r.need("return_address"); a["return_contact_name"] = r.str("return_contact_name"); a["return_contact_phone"] = r.str("return_contact_phone")
            Shop.notice(a["buyer"].toString(), "after_sale", a["id"], "售后已同意", "请按商家地址寄回商品")
        } else Shop.refund(a)
        null
    }
    Routes.post("$p/after-sales/{id}/confirm-return") { r ->
        val a = afterSale(r); if (a["return_stage"] != "waiting_receive") fail("买家还未寄回", 400)
        a["return_stage"] = "received"; a["return_received_at"] = timeStr(); Shop.refund(a); null
    }
    Routes.post("$p/after-sales/{id}/reject") { r ->
        val a = afterSale(r); if (a["status"] != "applied" && a["return_stage"] != "waiting_receive") fail("售后单已处理", 400)
        a["status"] = "rejected"; a["reject_reason"] = r.need("reason"); a["update_time"] = timeStr()
        Shop.notice(a["buyer"].toString(), "after_sale", a["id"], "售后被拒绝", a["reject_reason"].toString()); null
    }
    Routes.get("$p/after-sales-stats") { r ->
        val all = afterSales(shop(r))
        rec("pending_count" to all.count { it["status"] == "applied" }, "refunded_count" to all.count { it["status"] == "refunded" },
            "rejected_count" to all.count { it["status"] == "rejected" }, "refunded_amount_cents" to all.filter { it["status"] == "refunded" }.sumOf { Shop.n(it["amount_cents"]) })
    }

    // ---- money ----
    Routes.get("$p/settlements") { r ->
        val s = shop(r); val kw = r.str("keyword"); val all = T("shopSettlements").filter { it["shop_id"] == s["id"] }
        GB.page(r, all.filter { (r.opt("status") == null || it["status"] == r.opt("status")) && (kw.isBlank() || it["sub_order_no"].toString().contains(kw)) &&
            inRange(it["create_time"], r, "start_date", "end_date") }.reversed()) + ("summary" to rec("pending_amount_cents" to 0,
            "settled_amount_cents" to all.filter { it["status"] == "settled" }.sumOf { Shop.n(it["settle_amount_cents"]) },
            "rolled_back_amount_cents" to all.filter { it["status"] == "rolled_back" }.sumOf { Shop.n(it["settle_amount_cents"]) }))
    }
    Routes.get("$p/wallet") { r ->
        val s = shop(r); val w = wallet(s)
        rec("balance_cents" to w["balance_cents"], "frozen_balance_cents" to 0, "pending_settle_cents" to 0, "withdrawable_cents" to maxOf(0, Shop.n(w["balance_cents"])),
            "total_settled_cents" to w["total_settled_cents"], "total_withdrawn_cents" to w["total_withdrawn_cents"], "total_commission_cents" to w["total_commission_cents"],
            "has_debt" to (Shop.n(w["balance_cents"]) < 0), "settlement_days" to s["settlement_days"], "withdraw_min_yuan" to 1)
    }
    Routes.get("$p/wallet/records") { r ->
        val s = shop(r); GB.page(r, T("shopWalletRecords").filter { it["shop_id"] == s["id"] && (r.int("action_type") <= 0 || Shop.n(it["action_type"]) == r.long("action_type")) }.reversed())
    }
    Routes.post("$p/withdraws") { r ->
        val s = shop(r); val amount = r.long("amount_cents")
        if (amount < 100) fail("提现金额不能低于 1 元", 400)
        if (amount > Shop.n(s["balance_cents"])) fail("可提现余额不足", 400)
        Shop.walletMove(s, -amount, 2, "提现申请")
        val w = rec("id" to Shop.id(), "shop_id" to s["id"], "withdraw_no" to "MW${now()}${Store.nextId()}", "amount_cents" to amount, "fee_cents" to 0, "actual_cents" to amount,
            "account_type" to r.need("account_type"), "account_name" to r.need("account_name"), "account_no" to r.need("account_no"), "bank_name" to r.str("bank_name"),
            "status" to "pending", "reject_reason" to "", "fail_reason" to "", "transfer_no" to "", "audited_at" to "", "paid_at" to "", "create_time" to timeStr())
        T("shopWithdraws") += w
        rec("id" to w["id"], "withdraw_no" to w["withdraw_no"], "amount_cents" to amount, "status" to "pending")
    }
    Routes.get("$p/withdraws") { r -> val s = shop(r); GB.page(r, T("shopWithdraws").filter { it["shop_id"] == s["id"] && (r.opt("status") == null || it["status"] == r.opt("status")) }.reversed()) }

    // ---- goods ----
    fun cardsOf(key: String, id: Any?) = T("shopCards").filter { it[key] == id }
    fun goodsView(g: Rec): Rec {
        val skus = Shop.skus(g).map { k -> k + mapOf("goods_id" to g["id"], "card_unused" to cardsOf("sku_id", k["id"]).count { it["status"] == 0L },
            "card_used" to cardsOf("sku_id", k["id"]).count { it["status"] == 1L }, "card_invalid" to cardsOf("sku_id", k["id"]).count { it["status"] == 2L }) }
        val c = Shop.card(g); val cards = cardsOf("goods_id", g["id"])
        return (g - "deleted").toMutableMap().apply {
            put("cover", c["cover"]); put("min_price_cents", c["price_cents"]); put("max_price_cents", c["max_price_cents"]); put("total_stock", c["stock"])
            put("sku_count", skus.size); put("rating_avg_x10", c["rating_avg_x10"]); put("rating_count", c["rating_count"]); put("skus", skus)
            put("card_unused", cards.count { it["status"] == 0L }); put("card_used", cards.count { it["status"] == 1L }); put("card_invalid", cards.count { it["status"] == 2L })
        }
    }
    fun fillGoods(r: Req, g: Rec) {
        listOf("category_id", "title", "subtitle", "images", "video_url", "goods_type", "virtual_deliver_mode", "detail_html", "detail_blocks", "spec_mode", "freight_cents",
            "free_shipping_threshold_cents", "limit_per_user", "sort").forEach { k -> r.any(k)?.let { g[k] = it } }
        if (g["title"].toString().isBlank()) fail("请填写商品标题", 400)
        // The detail the seller wrote as <h2>/<p>/<img> becomes the blocks buyers see.
        r.opt("detail_html")?.let { html -> g["detail_blocks"] = Regex("<h2>(.*?)</h2>|<p>(.*?)</p>|<img src=\"(.*?)\">").findAll(html).map { m ->
            val (h, p, img) = m.destructured
            fun un(x: String) = x.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&")
            when { h.isNotEmpty() -> rec("type" to "h2", "text" to un(h)); img.isNotEmpty() -> rec("type" to "img", "url" to un(img)); else -> rec("type" to "p", "text" to un(p)) }
        }.toList() }
        r.any("skus")?.let { l -> g["skus"] = GB.recs(l).map { k ->
            val old = Shop.skus(g).firstOrNull { Shop.n(it["id"]) == Shop.n(k["id"]) && Shop.n(k["id"]) > 0 }
            (old ?: rec("id" to Shop.id())).apply { putAll(k.filterKeys { it != "id" }); put("status", Shop.n(k["status"] ?: 1L)) }
        }.toMutableList() }
        g["update_time"] = timeStr()
    }
    fun goods(r: Req): Rec { val s = shop(r); return T("shopGoods").firstOrNull { it["id"].toString() == r.need("id") && it["shop_id"] == s["id"] && it["deleted"] != true } ?: fail("商品不存在", 404) }
    Routes.get("$p/goods") { r ->
        val s = shop(r); val kw = r.str("keyword")
        GB.page(r, T("shopGoods").filter { g -> g["shop_id"] == s["id"] && g["deleted"] != true && (kw.isBlank() || g["title"].toString().contains(kw)) &&
            (r.opt("category_id") == null || g["category_id"].toString() == r.opt("category_id")) && (r.opt("goods_type") == null || g["goods_type"] == r.opt("goods_type")) &&
            (r.opt("status") == null || g["status"].toString() == r.opt("status")) }.sortedWith(compareByDescending<Rec> { Shop.n(it["sort"]) }.thenByDescending { Shop.n(it["id"]) }).map { goodsView(it) })
    }
    Routes.get("$p/goods/{id}") { r -> goodsView(goods(r)) }
    // Listing is reviewed by the stand-in at once: a saved goods item goes on sale.
    Routes.post("$p/goods") { r ->
        val s = shop(r); val g = rec("id" to Shop.id(), "shop_id" to s["id"], "sold_count" to 0L, "status" to 1L, "skus" to mutableListOf<Rec>(), "create_time" to timeStr())
        fillGoods(r, g); if (Shop.skus(g).isEmpty()) fail("至少需要一个规格", 400)
        T("shopGoods") += g; rec("id" to g["id"], "status" to g["status"])
    }
    Routes.put("$p/goods/{id}") { r -> val g = goods(r); fillGoods(r, g); rec("id" to g["id"], "status" to g["status"]) }
    Routes.add("PATCH", "$p/goods/{id}/status") { r -> val st = r.long("status"); if (st != 0L && st != 1L) fail("状态错误", 400); goods(r)["status"] = st; null }
    Routes.delete("$p/goods/{id}") { r -> val g = goods(r); g["deleted"] = true; g["status"] = 0L; null }
    // The seller's side takes the list itself as data (MerchantApi.listCategories).
    Routes.get("$p/categories") { Store.seedList("shop_categories").map { it + mapOf("status" to 1) } }

    // ---- cards (virtual goods) ----
    Routes.get("$p/cards") { r ->
        val s = shop(r)
        GB.page(r, T("shopCards").filter { c -> c["shop_id"] == s["id"] && (r.opt("goods_id") == null || c["goods_id"].toString() == r.opt("goods_id")) &&
            (r.opt("sku_id") == null || c["sku_id"].toString() == r.opt("sku_id")) && (r.opt("status") == null || c["status"].toString() == r.opt("status")) &&
            (r.opt("batch_no") == null || c["batch_no"] == r.opt("batch_no")) }.reversed().map { it - "content" - "shop_id" })
    }
    // Answered as the plain list the seller's card page reads.
    Routes.get("$p/cards/batches") { r ->
        val s = shop(r)
        (T("shopCards").filter { c -> c["shop_id"] == s["id"] && (r.opt("goods_id") == null || c["goods_id"].toString() == r.opt("goods_id")) &&
            (r.opt("sku_id") == null || c["sku_id"].toString() == r.opt("sku_id")) }.groupBy { it["batch_no"] }.map { (no, l) ->
            rec("batch_no" to no, "goods_id" to l[0]["goods_id"], "sku_id" to l[0]["sku_id"], "total" to l.size, "unused" to l.count { it["status"] == 0L },
                "used" to l.count { it["status"] == 1L }, "invalid" to l.count { it["status"] == 2L }, "create_time" to l[0]["create_time"])
        }.reversed())
    }
    Routes.post("$p/cards/import") { r ->
        val g = goods(Req(r.call, r.method, r.path, mapOf("id" to r.need("goods_id")), r.body, emptyMap(), r.files))
        val sku = Shop.skus(g).firstOrNull { it["id"].toString() == r.need("sku_id") } ?: fail("规格不存在", 404)
        val lines = r.need("text").lines().map { it.trim() }.filter { it.isNotEmpty() }
        val known = T("shopCards").filter { it["sku_id"] == sku["id"] }.map { it["content"] }.toMutableSet()
        val fresh = lines.filter { known.add(it) }
        val batch = "B${now()}"
        fresh.forEach { T("shopCards") += rec("id" to Shop.id(), "shop_id" to g["shop_id"], "goods_id" to g["id"], "sku_id" to sku["id"], "batch_no" to batch, "content" to it,
            "status" to 0L, "order_id" to null, "sub_order_id" to null, "used_at" to "", "remark" to r.str("remark"), "create_time" to timeStr()) }
        sku["stock"] = Shop.n(sku["stock"]) + fresh.size
        rec("total" to lines.size, "imported" to fresh.size, "duplicated" to lines.size - fresh.size, "batch_no" to batch)
    }
    fun invalidate(c: Rec) { if (c["status"] == 0L) { c["status"] = 2L; Shop.sku(c["sku_id"])?.second?.let { it["stock"] = maxOf(0, Shop.n(it["stock"]) - 1) } } }
    Routes.post("$p/cards/{id}/invalidate") { r ->
        val s = shop(r); val c = T("shopCards").firstOrNull { it["id"].toString() == r.need("id") && it["shop_id"] == s["id"] } ?: fail("卡密不存在", 404)
        if (c["status"] != 0L) fail("只能作废未使用的卡密", 400); invalidate(c); null
    }
    Routes.post("$p/cards/batch/{no}/invalidate") { r -> val s = shop(r); T("shopCards").filter { it["batch_no"] == r.need("no") && it["shop_id"] == s["id"] }.forEach { invalidate(it) }; null }

    // ---- comments ----
    Routes.get("$p/comments") { r ->
        val s = shop(r); val kw = r.str("keyword"); val all = T("shopComments").filter { it["shop_id"] == s["id"] }
        GB.page(r, all.filter { c -> (r.opt("status") == null || c["status"] == r.opt("status")) && (r.opt("goods_id") == null || c["goods_id"].toString() == r.opt("goods_id")) &&
            (r.opt("rating") == null || c["rating"].toString() == r.opt("rating")) && (kw.isBlank() || c["content"].toString().contains(kw)) }.reversed().map { c ->
            val g = Shop.goods(c["goods_id"])
            c - "uid" + mapOf("goods_title" to g?.get("title"), "goods_cover" to GB.strs(g?.get("images")).firstOrNull())
        }) + ("pending_count" to all.count { it["status"] == "pending" })
    }
}
