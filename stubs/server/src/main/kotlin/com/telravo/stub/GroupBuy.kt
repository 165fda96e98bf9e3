// Part of the stand-in for the app's backend (stubs/server): /groupbuy/* (GroupBuyApi and the
// functions beside it), the customer side of group-buy. Deals and stores are what merchants made
// (GroupBuyMerchant.kt); orders are created unpaid; a balance payment or StubServer.markPaid (tests,
// a payment channel's callback) pays them, which issues the vouchers that merchants verify.
package com.telravo.stub

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Serves the customer side of group-buy from the in-memory tables that `Store` keeps: the `GB`
 * object holds the lookups, status texts and view builders, and the routes registered by
 * `groupBuyRoutes` call them and change the table records in place. Placing an order runs `price`
 * to check the deal, SKU, stock and per-user limit. It then moves that quantity of the SKU's stock
 * into `locked_stock` and opens an unpaid payment record through `Orders.create`. When that
 * payment is applied, `GB.paid` issues one voucher per unit, releases the lock and counts the
 * units as sold. Unused vouchers whose end time has passed are switched to expired by the lookups
 * that read them. Refund, cancel and voucher-claim steps change voucher statuses, and `settle`
 * then derives the order's status from its vouchers. Each change to a voucher's status through
 * `flow` is logged with the status it had before.
 */
object GB {
    fun t(name: String) = Store.table(name)
    fun id() = Store.nextId().toString()
    fun n(v: Any?): Long = (v as? Number)?.toLong() ?: v?.toString()?.toDoubleOrNull()?.toLong() ?: 0L
    fun page(r: Req, list: List<Any?>) = rec("list" to r.slice(list), "total" to list.size, "page" to r.pageNum, "page_size" to r.pageSize)
    @Suppress("UNCHECKED_CAST") fun recs(v: Any?): List<Rec> = (v as? List<Rec>) ?: emptyList()
    @Suppress("UNCHECKED_CAST") fun strs(v: Any?): List<String> = (v as? List<Any?>)?.map { it.toString() } ?: emptyList()

    fun deal(id: String) = t("gbDeals").firstOrNull { it["id"] == id } ?: fail("套餐不存在", 404)
    fun store(id: String) = t("gbStores").firstOrNull { it["id"] == id } ?: fail("门店不存在", 404)
    fun merchant(id: Any?) = t("gbMerchants").firstOrNull { it["id"] == id?.toString() } ?: rec()
    fun order(r: Req, id: String) = t("gbOrders").firstOrNull { (it["id"] == id || it["order_no"] == id) && it["uid"] == r.uid } ?: fail("订单不存在", 404)
    fun voucher(r: Req, id: String) = (t("gbVouchers").firstOrNull { it["id"] == id && it["uid"] == r.uid } ?: fail("券不存在", 404)).also { expire(it) }
    fun refund(r: Req, id: String) = t("gbRefunds").firstOrNull { it["id"] == id && it["uid"] == r.uid } ?: fail("退款单不存在", 404)
    fun vouchersOf(orderId: Any?) = t("gbVouchers").filter { it["order_id"] == orderId }.onEach { expire(it) }
    fun skus(d: Rec) = recs(d["skus"])
    fun live(d: Rec) = d["status"] == 30
    fun liveDeals() = t("gbDeals").filter { live(it) }
    fun liveStores() = t("gbStores").filter { it["audit_status"] == 30 }
    fun dealStores(d: Rec) = strs(d["store_ids"]).mapNotNull { s -> t("gbStores").firstOrNull { it["id"] == s } }
    fun fav(uid: String?, type: String, id: Any?) = uid != null && t("gbFavorites").any { it["uid"] == uid && it["target_type"] == type && it["target_id"] == id.toString() }

    /** Metres between the caller's lat/lng (when sent) and a store. */
    fun dist(r: Req?, s: Rec?): Int {
        val lat = r?.opt("lat")?.toDoubleOrNull() ?: return 0; val lng = r.opt("lng")?.toDoubleOrNull() ?: return 0
        val la = (s?.get("lat") as? Number)?.toDouble() ?: return 0; val lo = (s["lng"] as? Number)?.toDouble() ?: return 0
        val dLa = Math.toRadians(la - lat); val dLo = Math.toRadians(lo - lng)
        val a = sin(dLa / 2) * sin(dLa / 2) + cos(Math.toRadians(lat)) * cos(Math.toRadians(la)) * sin(dLo / 2) * sin(dLo / 2)
        return (6_371_000 * 2 * atan2(sqrt(a), sqrt(1 - a))).toInt()
    }

    /** A category's id and its children's: a top category holds what its children hold. */
    fun catIds(id: String): Set<String> = Store.seedList("groupbuy_categories").firstOrNull { it["id"].toString() == id }
        ?.let { c -> setOf(id) + recs(c["children"]).map { it["id"].toString() } } ?: setOf(id)
    fun rating(reviews: List<Rec>) = if (reviews.isEmpty()) 0.0 else reviews.sumOf { n(it["rating"]) }.toDouble() / reviews.size
    fun dealReviews(id: Any?) = t("gbReviews").filter { it["deal_id"] == id && it["status"] != 2 }

    fun card(d: Rec, r: Req? = null): Rec {
        val s = dealStores(d).firstOrNull(); val sale = n(d["sale_price_cents"]); val orig = n(d["original_price_cents"])
        return rec("deal_id" to d["id"], "title" to d["title"], "subtitle" to d["subtitle"], "cover" to d["cover_url"], "deal_type" to d["deal_type"],
            "sale_price_cents" to sale, "original_price_cents" to orig,
            "discount_text" to if (orig > 0 && sale < orig) "%.1f折".format(sale * 10.0 / orig) else "",
            "sold_count" to d["sold_count"], "stock" to d["stock_available"], "rating" to rating(dealReviews(d["id"])),
            "review_count" to dealReviews(d["id"]).size, "store_id" to s?.get("id"), "store_name" to s?.get("name"),
            "distance_m" to dist(r, s), "tags" to (d["tags"] ?: emptyList<String>()), "status" to d["status"])
    }

    fun dealView(d: Rec, uid: String?) = rec("id" to d["id"], "merchant_id" to d["merchant_id"], "store_id" to strs(d["store_ids"]).firstOrNull(),
        "category_id" to d["category_id"], "title" to d["title"], "subtitle" to d["subtitle"], "cover" to d["cover_url"],
        "images" to recs(d["media"]).filter { n(it["type"]) == 1L }.map { it["url"] }, "deal_type" to d["deal_type"],
        "rating" to rating(dealReviews(d["id"])), "review_count" to dealReviews(d["id"]).size,
        "sale_price_cents" to d["sale_price_cents"], "original_price_cents" to d["original_price_cents"], "stock" to d["stock_available"],
        "sold_count" to d["sold_count"], "limit_per_user" to d["limit_per_user"],
        "validity" to rec("type" to d["validity_type"], "days" to d["valid_days"], "start" to d["valid_start_time"], "end" to d["valid_end_time"]),
        "use_time_rules" to recs(d["use_time_rules"]).map { "${it["start"]}-${it["end"]}" }, "use_weekdays" to d["use_weekdays"],
        "holiday_rule" to d["holiday_rule"], "refund_policy" to d["refund_policy"], "reservation_required" to (n(d["reservation_required"]) == 1L),
        "purchase_notice" to d["purchase_notice"], "tags" to (d["tags"] ?: emptyList<String>()), "status" to d["status"], "favorited" to fav(uid, "deal", d["id"]))

    fun storeView(s: Rec, r: Req?, withDeals: Boolean = false): Rec {
        val deals = liveDeals().filter { s["id"] in strs(it["store_ids"]) }
        val reviews = t("gbReviews").filter { it["store_id"] == s["id"] }
        val hours = recs(s["business_hours"]).joinToString(",") { "${it["start"]}-${it["end"]}" }
        return rec("id" to s["id"], "merchant_id" to s["merchant_id"], "name" to s["name"], "cover" to s["cover_url"], "images" to s["images"],
            "address" to s["address"], "city_code" to s["city_code"], "district" to s["district"], "phone" to s["phone"], "business_hours" to hours,
            "business_status" to s["business_status"], "lat" to s["lat"], "lng" to s["lng"], "distance_m" to dist(r, s), "rating" to rating(reviews),
            "review_count" to reviews.size, "deal_count" to deals.size, "min_price_cents" to (deals.minOfOrNull { n(it["sale_price_cents"]) } ?: 0L),
            "avg_price_cents" to if (deals.isEmpty()) 0L else deals.sumOf { n(it["sale_price_cents"]) } / deals.size,
            "category_name" to Gbc.categoryName(merchant(s["merchant_id"])["main_category_id"]), "is_open" to (n(s["business_status"]) == 1L),
            "tags" to s["tags"], "description" to (s["parking_info"] ?: ""), "is_favorited" to fav(r?.uidOrNull, "store", s["id"]),
            "deals" to if (withDeals) deals.map { card(it, r) } else emptyList())
    }

    fun voucherView(v: Rec): Rec {
        val d = t("gbDeals").firstOrNull { it["id"] == v["deal_id"] } ?: rec()
        val code = v["voucher_code"].toString()
        return v.filterKeys { it != "uid" && it != "qr" }.toMutableMap().apply {
            put("voucher_id", v["id"]); put("voucher_code_masked", "****" + code.takeLast(4)); put("voucher_no", code); put("code", code)
            put("status_text", voucherText(n(v["status"]).toInt())); put("remain_uses", n(v["total_uses"]) - n(v["used_uses"]))
            put("deal_title", v["title"]); put("valid_start", v["valid_start_time"]); put("valid_end", v["valid_end_time"]); put("expire_time", v["valid_end_time"])
            put("use_time_rules", recs(d["use_time_rules"]).map { "${it["start"]}-${it["end"]}" }); put("purchase_notice", d["purchase_notice"])
            put("refundable", n(v["status"]) == 10L && (d["refund_policy"] as? Map<*, *>)?.get("unused_refundable") != false)
            put("reviewed", t("gbReviews").any { it["voucher_id"] == v["id"] })
        }
    }
    fun expire(v: Rec) { if (v["status"] == 10 && v["valid_end_time"].toString().let { it.isNotBlank() && it < timeStr() }) { v["status"] = 40; flow(v, "expire", "已过期") } }
    fun voucherText(s: Int) = mapOf(10 to "待使用", 20 to "退款中", 30 to "已使用", 40 to "已过期", 50 to "已退款")[s] ?: ""
    fun orderText(s: Int) = mapOf(10 to "待支付", 20 to "待使用", 25 to "部分使用", 30 to "已完成", 40 to "退款中", 50 to "已退款", 60 to "已关闭")[s] ?: ""
    fun refundText(s: Int) = mapOf(10 to "已申请", 20 to "审核中", 30 to "退款中", 40 to "退款成功", 50 to "退款失败", 60 to "已拒绝", 70 to "已取消")[s] ?: ""

    fun orderView(o: Rec): Rec {
        val vs = vouchersOf(o["id"])
        return o.filterKeys { it != "uid" }.toMutableMap().apply {
            put("order_id", o["id"]); put("status_text", orderText(n(o["status"]).toInt())); put("deal_title", o["title"]); put("deal_cover", o["cover"])
            put("voucher_count", vs.size); put("vouchers", vs.map { voucherView(it) })
            put("refunded_amount_cents", t("gbRefunds").filter { it["order_id"] == o["id"] && it["status"] == 40 }.sumOf { n(it["refund_amount_cents"]) })
            put("can_refund", vs.any { it["status"] == 10 }); put("refundable", vs.any { it["status"] == 10 })
        }
    }
    fun refundView(f: Rec) = f.filterKeys { it != "uid" }.toMutableMap().apply {
        put("refund_id", f["id"]); put("status_text", refundText(n(f["status"]).toInt()))
        put("vouchers", t("gbVouchers").filter { it["id"] in strs(f["voucher_ids"]) }.map { voucherView(it) })
    }
    fun reviewView(v: Rec, uid: String?): Rec {
        val u = Store.users[v["uid"]]; val anon = n(v["is_anonymous"]) == 1L
        return rec("id" to v["id"], "nickname" to if (anon) "匿名用户" else u?.get("nickname"), "avatar" to if (anon) "" else u?.get("portrait"),
            "rating" to v["rating"], "content" to v["content"], "images" to v["images"], "tags" to emptyList<String>(), "spec_name" to v["spec_name"],
            "merchant_reply" to ((v["reply"] as? Map<*, *>)?.get("content") ?: ""), "like_count" to strs(v["likes"]).size,
            "liked" to (uid in strs(v["likes"])), "create_time" to v["create_time"])
    }

    fun notify(uid: Any?, biz: String, bizId: Any?, title: String, content: String) {
        t("gbNotices") += rec("notification_id" to id(), "uid" to uid.toString(), "biz_type" to biz, "biz_id" to bizId.toString(), "title" to title,
            "content" to content, "channel" to "app", "push_status" to 1, "read_status" to 0, "create_time" to timeStr())
    }
    /** Reports land in the one table that /my/report-records reads (Misc.kt). */
    fun report(r: Req, type: String, id: Any?, name: Any?, reason: String, images: List<String>) {
        Store.table("reports") += rec("id" to Store.nextId(), "uid" to r.uid, "type" to type, "target_id" to id.toString(), "target_name" to name,
            "inform_type" to 0, "inform_type_text" to reason, "content" to r.str("contact"), "images" to images.joinToString(","), "status" to 0,
            "status_text" to "待处理", "remark" to "", "create_time" to timeStr())
    }
    fun flow(v: Rec, action: String, text: String, remark: String = "") {
        t("gbFlows") += rec("id" to id(), "voucher_id" to v["id"], "action" to action, "action_text" to text, "remark" to remark,
            "before_status" to v["status"], "create_time" to timeStr())
    }

    /** A paid order issues its vouchers (called through Wallet.applyPaid). */
    fun paid(p: Rec) {
        val o = t("gbOrders").first { it["order_no"] == p["merchant_order_no"] }
        if (o["status"] != 10) return
        o["status"] = 20; o["pay_time"] = timeStr(); o["pay_type"] = p["pay_method"]
        val d = deal(o["deal_id"].toString()); val sku = skus(d).first { it["id"] == o["sku_id"] }
        val days = n(d["valid_days"]).takeIf { it > 0 } ?: 30
        val (start, end) = if (n(d["validity_type"]) == 1L) d["valid_start_time"] to d["valid_end_time"] else timeStr() to timeStr(now() + days * 86_400_000)
        repeat(n(o["quantity"]).toInt()) { i ->
            val v = rec("id" to id(), "uid" to o["uid"], "order_id" to o["id"], "order_no" to o["order_no"], "seq_no" to i + 1,
                "voucher_code" to (100000000000L + kotlin.random.Random.nextLong(899999999999L)).toString(), "status" to 10,
                "deal_type" to d["deal_type"], "type" to "deal", "title" to d["title"], "deal_id" to d["id"], "sku_id" to sku["id"],
                "cover" to d["cover_url"], "store_id" to o["store_id"], "store_name" to o["store_name"], "merchant_id" to d["merchant_id"],
                "face_value_cents" to (n(sku["face_value_cents"]).takeIf { it > 0 } ?: n(sku["original_price_cents"])),
                "paid_amount_cents" to n(o["pay_amount_cents"]) / n(o["quantity"]), "sale_price_cents" to sku["sale_price_cents"],
                "original_price_cents" to sku["original_price_cents"], "total_uses" to (n(sku["total_uses"]).takeIf { it > 0 } ?: 1L), "used_uses" to 0,
                "valid_start_time" to start, "valid_end_time" to end, "issued_time" to timeStr())
            t("gbVouchers") += v; flow(v, "issue", "发券")
        }
        sku["sold_count"] = n(sku["sold_count"]) + n(o["quantity"]); sku["locked_stock"] = maxOf(0, n(sku["locked_stock"]) - n(o["quantity"]))
        d["sold_count"] = n(d["sold_count"]) + n(o["quantity"])
        notify(o["uid"], "pay_success", o["id"], "支付成功", "订单 ${o["order_no"]} 已支付，券码已发放")
    }

    /** Order status from its vouchers once paid. */
    fun settle(o: Rec) {
        val vs = vouchersOf(o["id"]); if (vs.isEmpty()) return
        o["status"] = when {
            vs.all { it["status"] == 50 } -> 50
            vs.any { it["status"] == 20 } -> 40
            vs.all { it["status"] == 30 || it["status"] == 50 } -> { o["complete_time"] = timeStr(); 30 }
            vs.any { n(it["used_uses"]) > 0 } -> 25
            else -> 20
        }
    }
}

fun groupBuyRoutes() {
    val p = "/groupbuy"
    // The app's city picker names a municipality (北京, 天津, 上海, 重庆) by its province code; its stores carry the city code.
    val municipalities = listOf("110000", "120000", "310000", "500000")
    fun city(r: Req) = r.opt("city_code")?.let { if (it in municipalities) it.take(2) + "0100" else it }
    fun dealsIn(r: Req) = GB.liveDeals().filter { d -> city(r) == null || GB.dealStores(d).any { it["city_code"] == city(r) } }
    fun storesIn(r: Req) = GB.liveStores().filter { city(r) == null || it["city_code"] == city(r) }
    Routes.get("$p/config") {
        Store.seedObj("groupbuy_config")
    }
    Routes.get("$p/cities") { rec("list" to Store.seedList("groupbuy_cities").map { c -> c + ("code" to (municipalities.firstOrNull { it.take(2) + "0100" == c["code"] } ?: c["code"])) }) }
    Routes.get("$p/banners") { rec("list" to Store.seedList("groupbuy_banners")) }
    Routes.get("$p/categories") { r ->
        val live = dealsIn(r)
        fun tree(c: Rec): Rec = c.toMutableMap().apply {
            put("children", GB.recs(c["children"]).map { tree(it) })
            put("deal_count", live.count { d -> d["category_id"].toString() == c["id"].toString() || GB.recs(c["children"]).any { it["id"].toString() == d["category_id"].toString() } })
        }
        val list = Store.seedList("groupbuy_categories").map { tree(it) }
        rec("list" to list, "total" to list.size)
    }
    fun hot(r: Req) = dealsIn(r).filter { r.opt("category_id") == null || it["category_id"].toString() in GB.catIds(r.need("category_id")) }
        .sortedByDescending { GB.n(it["sold_count"]) }.take(r.int("limit", 10))
    for (path in listOf("hot-rank", "home/hot")) Routes.get("$p/$path") { r -> val l = hot(r).map { GB.card(it, r) }; rec("list" to l, "total" to l.size, "page" to 1, "page_size" to l.size) }
    fun nearby(r: Req) = storesIn(r).map { GB.storeView(it, r) }.filter { r.int("distance") <= 0 || (it["distance_m"] as Int) <= r.int("distance") }
        .sortedBy { it["distance_m"] as Int }.map { rec("store_id" to it["id"], "name" to it["name"], "cover" to it["cover"], "distance_m" to it["distance_m"], "rating" to it["rating"], "deal_count" to it["deal_count"]) }
    for (path in listOf("nearby-stores", "home/nearby")) Routes.get("$p/$path") { r -> GB.page(r, nearby(r)) }
    fun recommend(r: Req): Rec {
        val all = dealsIn(r).sortedByDescending { GB.n(it["id"]) }
        val from = r.opt("cursor")?.toIntOrNull() ?: 0
        val l = all.drop(from).take(r.pageSize)
        return rec("list" to l.map { GB.card(it, r) }, "next_cursor" to if (from + l.size < all.size) (from + l.size).toString() else "")
    }
    for (path in listOf("recommend", "home/recommend")) Routes.get("$p/$path") { r -> recommend(r) }
    Routes.get("$p/home") { r ->
        val c = Store.seedList("groupbuy_cities").firstOrNull { it["code"] == city(r) } ?: Store.seedList("groupbuy_cities").firstOrNull() ?: rec()
        rec("city" to c, "banners" to Store.seedList("groupbuy_banners"), "categories" to Store.seedList("groupbuy_categories"), "seckill" to null,
            "hot_rank" to hot(r).mapIndexed { i, d -> rec("rank" to i + 1, "deal_id" to d["id"], "title" to d["title"], "cover" to d["cover_url"],
                "price_cents" to d["sale_price_cents"], "original_price_cents" to d["original_price_cents"], "sold" to d["sold_count"],
                "store_name" to GB.dealStores(d).firstOrNull()?.get("name")) },
            "nearby" to nearby(r).take(10), "recommend" to recommend(r))
    }
    // Merchants here sell no timed flash deals, so the hall is empty and an activity is never found.
    Routes.get("$p/seckill") { rec("list" to emptyList<Any>()) }
    Routes.get("$p/seckill/{id}") { fail("活动不存在", 404) }

    fun dealList(r: Req): List<Rec> {
        val kw = r.str("keyword"); val cat = r.opt("category_id"); val min = r.opt("price_min_cents")?.toLongOrNull(); val max = r.opt("price_max_cents")?.toLongOrNull()
        var l = dealsIn(r).filter { d ->
            (kw.isBlank() || d["title"].toString().contains(kw) || d["subtitle"].toString().contains(kw)) &&
                (cat == null || d["category_id"].toString() in GB.catIds(cat)) && (r.opt("merchant_id") == null || d["merchant_id"] == r.opt("merchant_id")) &&
                (min == null || GB.n(d["sale_price_cents"]) >= min) && (max == null || GB.n(d["sale_price_cents"]) <= max) &&
                (r.int("deal_type") <= 0 || GB.n(d["deal_type"]) == r.long("deal_type")) &&
                (!r.bool("free_reservation") || GB.n(d["reservation_required"]) == 0L) &&
                (!r.bool("refundable") || (d["refund_policy"] as? Map<*, *>)?.get("unused_refundable") == true) &&
                (!r.bool("business_open") || GB.dealStores(d).any { GB.n(it["business_status"]) == 1L })
        }.map { GB.card(it, r) }
        if (r.int("distance") > 0) l = l.filter { (it["distance_m"] as Int) <= r.int("distance") }
        return when (r.str("sort")) {
            "sales", "hot" -> l.sortedByDescending { GB.n(it["sold_count"]) }
            "price_asc" -> l.sortedBy { GB.n(it["sale_price_cents"]) }
            "price_desc" -> l.sortedByDescending { GB.n(it["sale_price_cents"]) }
            "distance" -> l.sortedBy { it["distance_m"] as Int }
            "rating" -> l.sortedByDescending { it["rating"] as Double }
            else -> l
        }
    }
    Routes.get("$p/deals") { r -> GB.page(r, dealList(r)) }
    fun storeList(r: Req): List<Rec> {
        val kw = r.str("keyword"); val tags = r.list("tags"); val min = r.opt("price_min_cents")?.toLongOrNull(); val max = r.opt("price_max_cents")?.toLongOrNull()
        var l = storesIn(r).filter { s ->
            (kw.isBlank() || s["name"].toString().contains(kw) || s["address"].toString().contains(kw)) &&
                (r.opt("district") == null || s["district"] == r.opt("district")) && (tags.isEmpty() || GB.strs(s["tags"]).containsAll(tags)) &&
                (!r.bool("open_now") || GB.n(s["business_status"]) == 1L) &&
                (r.opt("category_id") == null || GB.merchant(s["merchant_id"])["main_category_id"].toString() in GB.catIds(r.need("category_id")))
        }.map { GB.storeView(it, r) }.filter { (!r.bool("has_deals") || (it["deal_count"] as Int) > 0) && (r.int("distance") <= 0 || (it["distance_m"] as Int) <= r.int("distance")) &&
            (min == null || GB.n(it["avg_price_cents"]) >= min) && (max == null || GB.n(it["avg_price_cents"]) <= max) }
        if (r.str("sort") == "distance") l = l.sortedBy { it["distance_m"] as Int }
        if (r.str("sort") == "rating") l = l.sortedByDescending { it["rating"] as Double }
        if (r.str("sort") == "price_asc") l = l.sortedBy { it["min_price_cents"] as Long }
        if (r.str("sort") == "price_desc") l = l.sortedByDescending { it["min_price_cents"] as Long }
        return l
    }
    Routes.get("$p/stores") { r -> GB.page(r, storeList(r)) }
    for (path in listOf("store-areas", "stores/areas")) Routes.get("$p/$path") { r -> rec("list" to storesIn(r).map { it["district"].toString() }.filter { it.isNotBlank() }.distinct().map { rec("name" to it) }) }
    for (path in listOf("store-tags", "stores/tags")) Routes.get("$p/$path") { r -> rec("list" to storesIn(r).flatMap { GB.strs(it["tags"]) }.distinct().map { rec("name" to it) }) }
    Routes.get("$p/search") { r ->
        rec("deals" to GB.page(r, dealList(r)), "stores" to GB.page(r, storeList(r)))
    }
    fun suggest(r: Req): List<String> {
        val kw = r.str("keyword")
        return (dealsIn(r).map { it["title"].toString() } + storesIn(r).map { it["name"].toString() }).filter { kw.isNotBlank() && it.contains(kw) }.distinct().take(10)
    }
    Routes.get("$p/search-suggest") { r -> suggest(r) }
    Routes.get("$p/search/suggest") { r -> rec("list" to suggest(r)) }
    // Hot words: the best-selling deals' titles.
    fun hotWords(r: Req) = dealsIn(r).sortedByDescending { GB.n(it["sold_count"]) }.take(10).map { it["title"].toString() }
    Routes.get("$p/hot-words") { r -> hotWords(r) }
    Routes.get("$p/search/hot-words") { r -> rec("list" to hotWords(r)) }

    Routes.get("$p/deals/{id}") { r ->
        val d = GB.deal(r.need("id")); val reviews = GB.dealReviews(d["id"])
        rec("deal" to GB.dealView(d, r.uidOrNull), "skus" to GB.skus(d).map { it + ("price_cents" to it["sale_price_cents"]) },
            "contents" to d["contents"], "media" to GB.recs(d["media"]).map { it + ("cover" to (it["cover_url"] ?: it["cover"])) },
            "stores" to GB.dealStores(d).map { dealStore(it, r) },
            "review_summary" to rec("rating" to GB.rating(reviews), "count" to reviews.size, "tags" to emptyList<Any>()))
    }
    Routes.get("$p/deals/{id}/skus") { r -> rec("list" to GB.skus(GB.deal(r.need("id"))).map { it + ("price_cents" to it["sale_price_cents"]) }) }
    Routes.get("$p/deals/{id}/stores") { r -> rec("list" to GB.dealStores(GB.deal(r.need("id"))).map { dealStore(it, r) }) }
    for (path in listOf("recommend", "recommend-deals")) Routes.get("$p/deals/{id}/$path") { r ->
        val d = GB.deal(r.need("id"))
        GB.page(r, GB.liveDeals().filter { it["id"] != d["id"] && (it["category_id"] == d["category_id"] || it["merchant_id"] == d["merchant_id"]) }.map { GB.card(it, r) })
    }
    Routes.get("$p/stores/{id}") { r -> GB.storeView(GB.store(r.need("id")), r, withDeals = true) }
    Routes.get("$p/stores/{id}/qualification") { r ->
        val s = GB.store(r.need("id")); val m = GB.merchant(s["merchant_id"])
        rec("store_id" to s["id"], "store_name" to s["name"], "merchant_id" to m["id"], "merchant_name" to m["merchant_name"],
            "subject_type" to m["subject_type"], "subject_type_text" to if (GB.n(m["subject_type"]) == 2L) "个体工商户" else "企业",
            "company_name" to m["company_name"], "credit_code" to m["credit_code"], "legal_name" to m["legal_name"], "license_url" to m["license_url"],
            "license_expire_date" to m["license_expire_date"], "industry_license_urls" to (m["industry_license_urls"] ?: emptyList<String>()),
            "address" to s["address"], "phone" to s["phone"], "verified" to (m["audit_status"] == 30))
    }
    Routes.get("$p/stores/{id}/deals") { r -> val s = r.need("id"); GB.page(r, GB.liveDeals().filter { s in GB.strs(it["store_ids"]) }.map { GB.card(it, r) }) }
    Routes.post("$p/stores/{id}/report") { r ->
        val s = GB.store(r.need("id"))
        GB.report(r, "groupbuy_store", s["id"], s["name"], (r.list("reasons") + r.str("reason_text")).filter { it.isNotBlank() }.joinToString("；"), r.list("images")); null
    }

    // ---- reviews ----
    Routes.get("$p/deals/{id}/reviews") { r ->
        var l = GB.dealReviews(r.need("id"))
        l = if (r.str("order_by") == "rating") l.sortedByDescending { GB.n(it["rating"]) } else l.reversed()
        l = l.filter { val x = GB.n(it["rating"])
            when (r.str("tag")) { "good" -> x >= 4; "middle" -> x == 3L; "bad" -> x <= 2; "image" -> GB.strs(it["images"]).isNotEmpty(); else -> true } }
        GB.page(r, l.map { GB.reviewView(it, r.uidOrNull) })
    }
    for (path in listOf("me/reviews", "reviews/mine")) Routes.get("$p/$path") { r -> GB.page(r, GB.t("gbReviews").filter { it["uid"] == r.uid }.reversed().map { GB.reviewView(it, r.uid) }) }
    Routes.get("$p/reviews/{id}") { r -> GB.reviewView(GB.t("gbReviews").firstOrNull { it["id"] == r.need("id") } ?: fail("评价不存在", 404), r.uidOrNull) }
    Routes.post("$p/reviews") { r ->
        val v = GB.voucher(r, r.need("voucher_id"))
        if (v["status"] != 30) fail("券使用后才能评价", 400)
        if (GB.t("gbReviews").any { it["voucher_id"] == v["id"] }) fail("已评价", 400)
        val o = GB.t("gbOrders").first { it["id"] == v["order_id"] }
        val rv = rec("id" to GB.id(), "uid" to r.uid, "user_id" to r.uid, "voucher_id" to v["id"], "order_id" to v["order_id"], "deal_id" to v["deal_id"],
            "deal_title" to v["title"], "store_id" to v["store_id"], "store_name" to v["store_name"], "merchant_id" to v["merchant_id"], "spec_name" to o["spec_name"],
            "rating" to r.int("rating").coerceIn(1, 5), "content" to r.str("content"), "images" to r.list("images"), "is_anonymous" to r.int("is_anonymous"),
            "status" to 1, "audit_status" to 30, "likes" to mutableListOf<String>(), "create_time" to timeStr())
        GB.t("gbReviews") += rv
        rec("id" to rv["id"], "status" to "approved", "message" to "评价成功")
    }
    Routes.post("$p/reviews/{id}/like") { r ->
        val rv = GB.t("gbReviews").firstOrNull { it["id"] == r.need("id") } ?: fail("评价不存在", 404)
        val likes = GB.strs(rv["likes"]).toMutableList(); likes.remove(r.uid); if (r.bool("like")) likes += r.uid
        rv["likes"] = likes
        rec("liked" to (r.uid in likes), "like_count" to likes.size)
    }
    Routes.post("$p/reviews/{id}/report") { r ->
        val rv = GB.t("gbReviews").firstOrNull { it["id"] == r.need("id") } ?: fail("评价不存在", 404)
        GB.report(r, "groupbuy_review", rv["id"], rv["content"], r.need("reason"), emptyList()); null
    }

    // ---- favourites ----
    fun setFav(r: Req, type: String, id: String, on: Boolean) {
        GB.t("gbFavorites").removeAll { it["uid"] == r.uid && it["target_type"] == type && it["target_id"] == id }
        if (on) GB.t("gbFavorites") += rec("uid" to r.uid, "target_type" to type, "target_id" to id, "create_time" to timeStr())
    }
    Routes.post("$p/deals/{id}/favorite") { r -> GB.deal(r.need("id")); setFav(r, "deal", r.need("id"), r.bool("favorite")); null }
    Routes.post("$p/favorites") { r -> setFav(r, r.need("target_type"), r.need("target_id"), true); null }
    Routes.post("$p/favorites/delete") { r -> setFav(r, r.need("target_type"), r.need("target_id"), false); null }
    Routes.delete("$p/favorites") { r -> setFav(r, r.need("target_type"), r.need("target_id"), false); null }
    Routes.get("$p/favorites") { r ->
        val type = r.opt("target_type")
        GB.page(r, GB.t("gbFavorites").filter { it["uid"] == r.uid && (type == null || it["target_type"] == type) }.reversed().map { f ->
            val id = f["target_id"].toString()
            rec("target_type" to f["target_type"], "target_id" to id, "create_time" to f["create_time"],
                "deal" to if (f["target_type"] == "deal") GB.t("gbDeals").firstOrNull { it["id"] == id }?.let { GB.card(it, r) } else null,
                "store" to if (f["target_type"] == "store") GB.t("gbStores").firstOrNull { it["id"] == id }?.let { GB.storeView(it, r) } else null)
        })
    }

    // ---- orders ----
    fun price(r: Req): Triple<Rec, Rec, Long> {
        val d = GB.deal(r.need("deal_id")); if (!GB.live(d)) fail("套餐已下架", 400)
        val sku = GB.skus(d).firstOrNull { it["id"] == r.need("sku_id") } ?: fail("规格不存在", 404)
        val q = r.int("quantity", 1); if (q < 1) fail("数量错误", 400)
        if (GB.n(sku["stock"]) < q) fail("库存不足", 400)
        val limit = GB.n(sku["limit_per_user"]).takeIf { it > 0 } ?: GB.n(d["limit_per_user"])
        val bought = GB.t("gbOrders").filter { it["uid"] == r.uid && it["sku_id"] == sku["id"] && it["status"] != 60 }.sumOf { GB.n(it["quantity"]) }
        if (limit > 0 && bought + q > limit) fail("超出限购数量", 400)
        return Triple(d, sku, GB.n(sku["sale_price_cents"]) * q)
    }
    Routes.post("$p/orders/preview") { r ->
        val (_, _, total) = price(r)
        rec("total_amount_cents" to total, "promotion_discount_cents" to 0, "merchant_coupon_discount_cents" to 0, "platform_coupon_discount_cents" to 0,
            "pay_amount_cents" to total, "available_coupons" to emptyList<Any>(), "price_detail" to emptyList<Any>())
    }
    Routes.post("$p/orders") { r ->
        r.opt("client_order_no")?.let { c -> GB.t("gbOrders").firstOrNull { it["uid"] == r.uid && it["client_order_no"] == c } }?.let {
            return@post rec("order_id" to it["id"], "order_no" to it["order_no"], "pay_amount_cents" to it["pay_amount_cents"], "expire_time" to it["expire_time"])
        }
        val (d, sku, total) = price(r)
        val s = r.opt("store_id")?.let { GB.store(it) } ?: GB.dealStores(d).firstOrNull() ?: rec()
        val q = r.int("quantity", 1)
        sku["stock"] = GB.n(sku["stock"]) - q; sku["locked_stock"] = GB.n(sku["locked_stock"]) + q
        d["stock_available"] = GB.skus(d).sumOf { GB.n(it["stock"]) }
        val pay = Orders.create(r.uid, "groupbuy", total, "")
        val o = rec("id" to GB.id(), "uid" to r.uid, "order_no" to pay["merchant_order_no"], "client_order_no" to r.opt("client_order_no"), "status" to 10,
            "total_amount_cents" to total, "discount_amount_cents" to 0, "promotion_discount_cents" to 0, "coupon_discount_cents" to 0, "pay_amount_cents" to total,
            "quantity" to q, "deal_type" to d["deal_type"], "deal_id" to d["id"], "sku_id" to sku["id"], "merchant_id" to d["merchant_id"], "title" to d["title"],
            "cover" to d["cover_url"], "spec_name" to sku["spec_name"], "unit_price_cents" to sku["sale_price_cents"], "store_id" to s["id"], "store_name" to s["name"],
            "store_lat" to s["lat"], "store_lng" to s["lng"], "store_phone" to s["phone"], "merchant_phone" to GB.merchant(d["merchant_id"])["contact_mobile"],
            "service_phone" to Store.seedObj("groupbuy_config")["service_phone"], "create_time" to timeStr(), "pay_time" to "", "expire_time" to pay["expire_time"],
            "close_time" to "", "complete_time" to "", "pay_type" to "")
        GB.t("gbOrders") += o
        rec("order_id" to o["id"], "order_no" to o["order_no"], "pay_amount_cents" to total, "expire_time" to o["expire_time"])
    }
    fun orders(r: Req) = GB.page(r, GB.t("gbOrders").filter { it["uid"] == r.uid && (r.opt("status") == null || it["status"].toString() == r.opt("status")) }.reversed().map { GB.orderView(it) })
    Routes.get("$p/orders") { r -> orders(r) }
    Routes.get("$p/orders/{id}") { r -> GB.orderView(GB.order(r, r.need("id"))) }
    Routes.post("$p/orders/{id}/cancel") { r ->
        val o = GB.order(r, r.need("id")); if (o["status"] != 10) fail("订单不可取消", 400)
        o["status"] = 60; o["close_time"] = timeStr()
        GB.skus(GB.deal(o["deal_id"].toString())).firstOrNull { it["id"] == o["sku_id"] }?.let {
            it["stock"] = GB.n(it["stock"]) + GB.n(o["quantity"]); it["locked_stock"] = maxOf(0, GB.n(it["locked_stock"]) - GB.n(o["quantity"]))
        }
        GB.deal(o["deal_id"].toString()).let { d -> d["stock_available"] = GB.skus(d).sumOf { GB.n(it["stock"]) } }
        Store.table("orders").firstOrNull { it["merchant_order_no"] == o["order_no"] }?.set("status", "closed"); null
    }
    // Balance pays for real (pay password checked, money taken, vouchers issued); a payment channel
    // is a stand-in: the order stays unpaid and no channel payload can be made here.
    Routes.post("$p/orders/{id}/pay") { r ->
        val o = GB.order(r, r.need("id")); if (o["status"] != 10) fail("订单状态不可支付", 400)
        val pay = Store.table("orders").first { it["merchant_order_no"] == o["order_no"] }
        pay["pay_method"] = r.str("pay_type"); pay["payMethod"] = r.str("pay_type")
        val balance = r.str("pay_type") == "balance"
        if (balance) {
            Mine.checkPayPwd(r.uid, r.need("pay_password"))
            Wallet.move(r.uid, -GB.n(o["pay_amount_cents"]), "groupbuy", "团购：${o["title"]}", orderNo = o["order_no"].toString())
            pay["paid"] = true; pay["status"] = "paid"; Wallet.applyPaid(pay)
        }
        rec("pay_type" to r.str("pay_type"), "pay_payload" to "", "balance_paid" to balance)
    }
    fun payStatus(o: Rec) = rec("paid" to (GB.n(o["status"]) in 20..50), "status" to o["status"], "status_text" to GB.orderText(GB.n(o["status"]).toInt()), "pay_time" to o["pay_time"])
    Routes.post("$p/orders/{id}/sync-pay") { r -> payStatus(GB.order(r, r.need("id"))) }
    Routes.get("$p/orders/{id}/payment-status") { r -> payStatus(GB.order(r, r.need("id"))) }

    // ---- vouchers ----
    // An unused voucher past its end time is expired (40); the voucher list's "expired" tab asks for 60.
    fun vouchers(r: Req) = GB.page(r, GB.t("gbVouchers").onEach { GB.expire(it) }.filter { it["uid"] == r.uid &&
        (r.opt("status") == null || it["status"].toString() == r.opt("status") || (r.opt("status") == "60" && it["status"] == 40)) &&
        (r.opt("type") == null || it["type"] == r.opt("type")) }.reversed().map { GB.voucherView(it) })
    for (path in listOf("me/vouchers", "vouchers")) Routes.get("$p/$path") { r -> vouchers(r) }
    Routes.get("$p/vouchers/{id}") { r -> GB.voucherView(GB.voucher(r, r.need("id"))) }
    Routes.get("$p/vouchers/{id}/qr") { r ->
        val v = GB.voucher(r, r.need("id")); if (v["status"] != 10) fail("券不可用", 400)
        val qr = rec("token" to "GB1." + Store.newToken(), "expire_at" to nowSec() + 60); v["qr"] = qr
        rec("token" to qr["token"], "code" to v["voucher_code"], "expire_at" to qr["expire_at"], "refresh_after" to 50)
    }
    Routes.get("$p/vouchers/{id}/flow") { r -> GB.voucher(r, r.need("id")); GB.page(r, GB.t("gbFlows").filter { it["voucher_id"] == r.need("id") }.reversed()) }
    Routes.post("$p/vouchers/{id}/transfer") { r ->
        val v = GB.voucher(r, r.need("id")); if (v["status"] != 10) fail("券不可转赠", 400)
        val mins = GB.n(Store.seedObj("groupbuy_config")["gift_expire_minutes"]).takeIf { it > 0 } ?: 1440
        val g = rec("gift_id" to GB.id(), "code" to Store.newToken().take(8).uppercase(), "expire_time" to timeStr(now() + mins * 60_000),
            "share_text" to "送你一张「${v["title"]}」，领取码 "); g["share_text"] = g["share_text"].toString() + g["code"]
        GB.t("gbGifts") += (g + mapOf("voucher_id" to v["id"], "from" to r.uid, "expire_ms" to now() + mins * 60_000)).toMutableMap()
        v["transfer"] = g; GB.flow(v, "transfer", "转赠中"); g
    }
    Routes.post("$p/vouchers/gift-claim") { r ->
        val g = GB.t("gbGifts").firstOrNull { it["code"] == r.need("code").trim().uppercase() && it["claimed"] == null } ?: fail("领取码无效", 400)
        if (GB.n(g["expire_ms"]) < now()) fail("领取码已过期", 400)
        if (g["from"] == r.uid) fail("不能领取自己转赠的券", 400)
        val v = GB.t("gbVouchers").first { it["id"] == g["voucher_id"] }; if (v["status"] != 10) fail("券已不可用", 400)
        g["claimed"] = r.uid; v["uid"] = r.uid; v["transfer"] = null; GB.flow(v, "gift_claim", "领取转赠")
        rec("voucher" to GB.voucherView(v))
    }

    // ---- refunds ----
    fun refundable(r: Req, o: Rec): List<Rec> {
        val ids = r.list("voucher_ids")
        return GB.vouchersOf(o["id"]).filter { it["status"] == 10 && n0(it["used_uses"]) && (ids.isEmpty() || it["id"] in ids) }
    }
    Routes.post("$p/orders/{id}/refund/preview") { r ->
        val o = GB.order(r, r.need("id")); val vs = refundable(r, o)
        rec("refund_amount_cents" to vs.sumOf { GB.n(it["paid_amount_cents"]) }, "deduction_cents" to 0,
            "refundable_vouchers" to vs.map { GB.voucherView(it) }, "vouchers" to GB.vouchersOf(o["id"]).map { GB.voucherView(it) },
            "unrefundable_reason" to if (vs.isEmpty()) "没有可退款的券" else "")
    }
    Routes.post("$p/orders/{id}/refund") { r ->
        val o = GB.order(r, r.need("id")); val vs = refundable(r, o); if (vs.isEmpty()) fail("没有可退款的券", 400)
        val d = GB.deal(o["deal_id"].toString())
        val audit = GB.n((d["refund_policy"] as? Map<*, *>)?.get("refund_audit_mode")).toInt()
        val f = rec("id" to GB.id(), "uid" to r.uid, "user_id" to r.uid, "refund_no" to "GR${now()}${Store.nextId()}", "order_id" to o["id"], "order_no" to o["order_no"],
            "merchant_id" to o["merchant_id"], "store_id" to o["store_id"], "deal_id" to o["deal_id"], "voucher_ids" to vs.map { it["id"] }, "voucher_count" to vs.size,
            "refund_type" to 1, "refund_amount_cents" to vs.sumOf { GB.n(it["paid_amount_cents"]) }, "reason_code" to r.need("reason_code"),
            "reason_text" to r.str("reason_text"), "status" to 20, "audit_type" to audit, "create_time" to timeStr(), "success_time" to "", "finish_time" to "",
            "deal_title" to o["title"], "deal_cover" to o["cover"], "retry_count" to 0, "fail_reason" to "", "channel" to o["pay_type"])
        GB.t("gbRefunds") += f
        vs.forEach { it["status"] = 20; GB.flow(it, "refund_apply", "申请退款") }
        GB.notify(r.uid, "refund_apply", f["id"], "退款申请已提交", "退款 ${Wallet.yuan(GB.n(f["refund_amount_cents"]))} 元，等待处理")
        if (audit == 0) Gbc.refundDone(f)
        GB.settle(o)
        rec("refund_id" to f["id"], "refund_no" to f["refund_no"], "refund_amount_cents" to f["refund_amount_cents"], "status" to f["status"], "audit_type" to audit)
    }
    for (path in listOf("me/refunds", "refunds")) Routes.get("$p/$path") { r ->
        GB.page(r, GB.t("gbRefunds").filter { it["uid"] == r.uid && (r.opt("status") == null || it["status"].toString() == r.opt("status")) }.reversed().map { GB.refundView(it) })
    }
    Routes.get("$p/refunds/{id}") { r -> val f = GB.refundView(GB.refund(r, r.need("id"))); rec("refund" to f, "vouchers" to f["vouchers"]) }
    Routes.post("$p/refunds/{id}/cancel") { r ->
        val f = GB.refund(r, r.need("id")); if (f["status"] != 10 && f["status"] != 20) fail("退款单不可取消", 400)
        f["status"] = 70; f["finish_time"] = timeStr()
        GB.t("gbVouchers").filter { it["id"] in GB.strs(f["voucher_ids"]) }.forEach { it["status"] = 10; GB.flow(it, "refund_cancel", "取消退款") }
        GB.settle(GB.t("gbOrders").first { it["id"] == f["order_id"] }); null
    }
    Routes.post("$p/refunds/{id}/retry") { r ->
        val f = GB.refund(r, r.need("id")); if (f["status"] != 50) fail("退款单无需重试", 400)
        f["retry_count"] = GB.n(f["retry_count"]) + 1; Gbc.refundDone(f); null
    }

    // ---- notifications ----
    for (path in listOf("me/notifications", "notifications")) {
        Routes.get("$p/$path") { r ->
            val mine = GB.t("gbNotices").filter { it["uid"] == r.uid }.reversed()
            GB.page(r, mine.map { it - "uid" }) + ("unread_count" to mine.count { it["read_status"] == 0 })
        }
        Routes.post("$p/$path/read") { r ->
            val ids = r.list("ids"); val all = r.bool("all") || ids.isEmpty()
            GB.t("gbNotices").filter { it["uid"] == r.uid && (all || it["notification_id"] in ids) }.forEach { it["read_status"] = 1 }; null
        }
    }

    // ---- videos: a circle post names the deal it sells through its relation (relation_type "groupbuy_deal") ----
    fun videoCard(r: Req, videoId: String): Rec? {
        val post = Store.table("posts").firstOrNull { it["id"].toString() == videoId } ?: return null
        val dealId = post["relation_id"]?.toString()?.takeIf { post["relation_type"].toString().contains("deal") } ?: return null
        return GB.t("gbDeals").firstOrNull { it["id"] == dealId && GB.live(it) }?.let { GB.card(it, r) }
    }
    Routes.get("$p/videos/{id}/deal-card") { r -> videoCard(r, r.need("id")) }
    Routes.post("$p/videos/batch-deal-cards") { r -> r.list("video_ids").mapNotNull { id -> videoCard(r, id)?.let { rec("video_id" to id, "deal_card" to it) } } }
    Routes.post("$p/videos/deal-cards") { r -> r.list("video_ids").associateWith { videoCard(r, it) } }

    // ---- the caller's own merchant (bound through bind-app or login-app) ----
    fun ownMerchant(uid: String) = GB.t("gbMerchants").firstOrNull { it["user_id"] == uid }
    for (path in listOf("me/merchant-deals", "my-merchant/deals")) Routes.get("$p/$path") { r ->
        val m = ownMerchant(r.uid); val kw = r.str("keyword")
        val l = GB.liveDeals().filter { m != null && it["merchant_id"] == m["id"] && (kw.isBlank() || it["title"].toString().contains(kw)) }
        rec("list" to r.slice(l).map { GB.card(it, r) }, "total" to l.size)
    }
    Routes.get("$p/merchant-card") { r ->
        val m = ownMerchant(r.need("user_id"))
        rec("bound" to (m != null), "merchant_id" to m?.get("id"), "merchant_name" to m?.get("merchant_name"), "logo" to (m?.get("logo") ?: ""),
            "deal_count" to GB.liveDeals().count { m != null && it["merchant_id"] == m["id"] })
    }
    Routes.post("$p/service/session") { r ->
        val m = r.opt("merchant_id")?.let { GB.merchant(it) }?.takeIf { it.isNotEmpty() }
            ?: r.opt("store_id")?.let { GB.merchant(GB.store(it)["merchant_id"]) } ?: fail("商家不存在", 404)
        val peer = m["user_id"]?.toString() ?: fail("商家暂未开通客服", 400)
        val pu = Store.users[peer] ?: rec()
        val conv = GB.t("gbServiceConv").firstOrNull { it["uid"] == r.uid && it["peer"] == peer }?.get("conversation_id") ?: ""
        rec("is_shop_service" to true, "peer_user_id" to peer, "peer_nickname" to pu["nickname"], "peer_face_url" to pu["portrait"],
            "role" to if (peer == r.uid) "owner" else "customer", "conversation_id" to conv, "merchant_id" to GB.n(m["id"]), "shop_name" to m["merchant_name"],
            "context" to r.opt("ref_type")?.let { rec("ref_type" to it, "ref_id" to r.str("ref_id")) },
            "is_friend" to Store.table("friends").any { it["owner"] == r.uid && it["friend"] == peer })
    }
    Routes.post("$p/service/session/conversation") { r ->
        GB.t("gbServiceConv").removeAll { it["uid"] == r.uid && it["peer"] == r.need("peer_user_id") }
        GB.t("gbServiceConv") += rec("uid" to r.uid, "peer" to r.need("peer_user_id"), "conversation_id" to r.need("conversation_id")); null
    }
    Routes.post("$p/events") { r ->
        GB.t("gbEvents") += rec("uid" to r.uidOrNull, "event_type" to r.need("event_type"), "deal_id" to r.opt("deal_id"), "store_id" to r.opt("store_id"),
            "video_id" to r.opt("video_id"), "order_id" to r.opt("order_id"), "source" to r.opt("source"), "create_time" to timeStr()); null
    }
    Routes.get("$p/share/{type}/{id}") { r ->
        val id = r.need("id")
        when (r.need("type")) {
            "deal" -> GB.deal(id).let { d -> rec("share_type" to "deal", "deal_id" to id, "title" to d["title"], "cover" to d["cover_url"], "sale_price_cents" to d["sale_price_cents"],
                "original_price_cents" to d["original_price_cents"], "sold_count" to d["sold_count"], "merchant_name" to GB.merchant(d["merchant_id"])["merchant_name"]) }
            "order" -> GB.t("gbOrders").firstOrNull { it["id"] == id }?.let { o -> rec("share_type" to "groupbuy_order", "order_id" to id, "deal_id" to o["deal_id"],
                "title" to o["title"], "cover" to o["cover"], "pay_amount_cents" to o["pay_amount_cents"], "merchant_name" to GB.merchant(o["merchant_id"])["merchant_name"]) } ?: fail("订单不存在", 404)
            else -> GB.t("gbVouchers").firstOrNull { it["id"] == id }?.let { v -> rec("share_type" to "groupbuy_voucher", "voucher_id" to id, "deal_id" to v["deal_id"],
                "title" to v["title"], "cover" to v["cover"], "sale_price_cents" to v["sale_price_cents"], "merchant_name" to GB.merchant(v["merchant_id"])["merchant_name"]) } ?: fail("券不存在", 404)
        }.also { it["share_url"] = "${Settings.baseUrl}/groupbuy/${r.need("type")}/$id" } // the link 复制链接 copies, which the app's deep link opens
    }
}

private fun n0(v: Any?) = GB.n(v) == 0L

private fun dealStore(s: Rec, r: Req) = rec("id" to s["id"], "name" to s["name"], "cover" to s["cover_url"], "address" to s["address"], "phone" to s["phone"],
    "distance_m" to GB.dist(r, s), "business_status" to s["business_status"],
    "business_hours" to GB.recs(s["business_hours"]).joinToString(",") { "${it["start"]}-${it["end"]}" })
