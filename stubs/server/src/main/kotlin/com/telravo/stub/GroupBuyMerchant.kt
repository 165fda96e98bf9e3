// Part of the stand-in for the app's backend (stubs/server): /merchant/groupbuy/* (GroupBuyMerchantApi),
// the group-buy merchant's own session, stores, deals, orders, voucher verification, refunds,
// reviews, settlements and withdrawals. The platform's audits are plain stand-ins: what is
// submitted with its required fields filled passes.
package com.telravo.stub

/**
 * Serves the merchant side of group buying from in-memory tables fetched with GB.t. Each table is
 * a mutable list of records that routes read, filter and edit in place. A request is tied to its
 * merchant in two steps: session looks up the token row of the given kind and an account with
 * status 1, then m finds that account's merchant. Login and auth write the token row those lookups
 * need. Verifying a voucher appends a verify record with its amount, commission and settle amount.
 * Wallet, settlements and the dashboard recompute their totals from those records on every call
 * instead of storing them. Refund approval, refund rejection and revocation change voucher
 * statuses and then call GB.settle on the order.
 */
object Gbc {
    fun categoryName(id: Any?): String {
        fun find(l: List<Rec>): Rec? = l.firstNotNullOfOrNull { c -> if (c["id"].toString() == id.toString()) c else find(GB.recs(c["children"])) }
        return find(Store.seedList("groupbuy_categories"))?.get("name")?.toString() ?: ""
    }

    /** The session behind a merchant or provider token; 401 when unknown. */
    fun session(r: Req, kind: String): Rec {
        val t = r.token ?: fail("Invalid token", 401)
        val s = GB.t("gbTokens").firstOrNull { it["token"] == t && it["kind"] == kind } ?: fail("Invalid token", 401)
        return GB.t(if (kind == "merchant") "gbAccounts" else "gpAccounts").firstOrNull { it["id"] == s["account_id"] && it["status"] == 1 } ?: fail("Invalid token", 401)
    }
    fun login(kind: String, a: Rec, extra: Map<String, Any?> = emptyMap()): Rec {
        val t = Store.newToken(); GB.t("gbTokens") += rec("token" to t, "kind" to kind, "account_id" to a["id"])
        a["last_login_time"] = timeStr()
        return rec("token" to t, "expire_at" to nowSec() + 30 * 86400).apply { putAll(extra) }
    }
    fun m(r: Req): Rec { val a = session(r, "merchant"); return GB.t("gbMerchants").first { it["id"] == a["merchant_id"] } }
    fun info(m: Rec) = rec("id" to m["id"], "merchant_no" to m["merchant_no"], "name" to m["merchant_name"], "merchant_name" to m["merchant_name"],
        "subject_type" to m["subject_type"], "credit_code" to m["credit_code"], "audit_status" to m["audit_status"], "status" to m["status"], "reject_reason" to "")
    fun summary(a: Rec) = a.filterKeys { it != "password" }
    fun auth(a: Rec) = login("merchant", a, mapOf("merchant" to info(GB.merchant(a["merchant_id"])), "account" to summary(a)))

    fun newMerchant(name: String, mobile: String, uid: String? = null): Rec {
        val m = rec("id" to GB.id(), "merchant_no" to "M${Store.nextId()}", "merchant_name" to name, "subject_type" to 1, "audit_status" to 0, "status" to 1,
            "contact_mobile" to mobile, "user_id" to uid, "commission_rate_bp" to 50, "industry_license_urls" to emptyList<String>(), "create_time" to timeStr())
        GB.t("gbMerchants") += m; return m
    }
    fun newAccount(m: Rec, mobile: String, password: String, role: String = "owner", name: String = "") = rec("id" to GB.id(), "merchant_id" to m["id"],
        "name" to name.ifBlank { m["merchant_name"] }, "mobile" to mobile, "password" to password, "role" to role, "status" to 1, "store_scope" to "all",
        "last_login_time" to "").also { GB.t("gbAccounts") += it }

    /** A refund approved: the vouchers are refunded, the order follows, and a balance payment goes back to the balance. */
    fun refundDone(f: Rec) {
        f["status"] = 40; f["success_time"] = timeStr(); f["finish_time"] = timeStr()
        GB.t("gbVouchers").filter { it["id"] in GB.strs(f["voucher_ids"]) }.forEach { it["status"] = 50; GB.flow(it, "refund", "已退款") }
        GB.t("gbOrders").firstOrNull { it["id"] == f["order_id"] }?.let { GB.settle(it) }
        if (f["channel"] == "balance") Wallet.move(f["uid"].toString(), GB.n(f["refund_amount_cents"]), "groupbuy_refund", "团购退款", orderNo = f["order_no"].toString())
        GB.notify(f["uid"], "refund_success", f["id"], "退款成功", "退款 ${Wallet.yuan(GB.n(f["refund_amount_cents"]))} 元已原路退回")
    }

    fun verifies(mid: Any?) = GB.t("gbVerifies").filter { it["merchant_id"] == mid }
    fun wallet(mid: Any?): Rec {
        val income = verifies(mid).filter { it["status"] == 10 }.sumOf { GB.n(it["settle_amount_cents"]) }
        val out = GB.t("gbWithdraws").filter { it["owner"] == mid && it["status"] != 60 }.sumOf { GB.n(it["amount_cents"]) }
        return rec("available_cents" to income - out, "pending_cents" to 0, "frozen_cents" to 0, "total_income_cents" to income, "total_withdraw_cents" to out)
    }

    /** One settlement a day of verifications, computed from the verify records. */
    fun settlements(mid: Any?) = verifies(mid).filter { it["status"] == 10 }.groupBy { it["verify_time"].toString().take(10) }.map { (day, l) ->
        rec("id" to "${mid}-${day.replace("-", "")}", "settlement_no" to "ST${mid}${day.replace("-", "")}", "period_start" to "$day 00:00:00",
            "period_end" to "$day 23:59:59", "verify_amount_cents" to l.sumOf { GB.n(it["verify_amount_cents"]) },
            "commission_amount_cents" to l.sumOf { GB.n(it["commission_amount_cents"]) }, "promotion_platform_cents" to 0, "refund_amount_cents" to 0,
            "settle_amount_cents" to l.sumOf { GB.n(it["settle_amount_cents"]) }, "status" to 20, "status_text" to "已结算", "settle_time" to l.last()["verify_time"],
            "remark" to "", "create_time" to l.first()["verify_time"], "rows" to l)
    }.reversed()

    fun dealView(d: Rec) = d.toMutableMap().apply {
        put("stores", GB.dealStores(d).map { rec("id" to it["id"], "name" to it["name"], "address" to it["address"], "business_status" to it["business_status"], "audit_status" to it["audit_status"]) })
        put("verify_count", GB.t("gbVerifies").count { v -> v["deal_id"] == d["id"] && v["status"] == 10 })
        put("review_count", GB.dealReviews(d["id"]).size); put("rating", GB.rating(GB.dealReviews(d["id"])))
    }

    /** Deal fields from the edit form; prices and stock come from its SKUs. */
    fun fillDeal(r: Req, d: Rec) {
        listOf("title", "subtitle", "category_id", "deal_type", "cover_url", "media", "contents", "validity_type", "valid_days", "valid_start_time", "valid_end_time",
            "use_time_rules", "use_weekdays", "holiday_rule", "max_per_order", "limit_per_user", "limit_per_device", "refund_policy", "reservation_required",
            "reservation_advance_days", "purchase_notice", "city_codes", "tags").forEach { k -> r.any(k)?.let { d[k] = it } }
        r.any("stores")?.let { d["store_ids"] = GB.strs(it) }; r.any("store_ids")?.let { d["store_ids"] = GB.strs(it) }
        r.any("skus")?.let { l -> d["skus"] = GB.recs(l).mapIndexed { i, s ->
            val old = GB.skus(d).firstOrNull { it["id"].toString() == s["id"].toString() && s["id"].toString().isNotBlank() }
            (old ?: rec("id" to GB.id(), "sold_count" to 0, "locked_stock" to 0, "status" to 1)).apply { putAll(s.filterKeys { it != "id" }); put("sort", i) }
        }.toMutableList() }
        price(d); d["update_time"] = timeStr(); d["version"] = GB.n(d["version"]) + 1
    }
    fun price(d: Rec) {
        val min = GB.skus(d).minByOrNull { GB.n(it["sale_price_cents"]) }
        d["sale_price_cents"] = GB.n(min?.get("sale_price_cents")); d["original_price_cents"] = GB.n(min?.get("original_price_cents"))
        d["stock_available"] = GB.skus(d).sumOf { GB.n(it["stock"]) }; d["stock_total"] = GB.skus(d).sumOf { GB.n(it["stock"]) + GB.n(it["sold_count"]) + GB.n(it["locked_stock"]) }
    }

    fun findVoucher(r: Req, m: Rec): Rec {
        val code = r.opt("code") ?: r.opt("voucher_code"); val qr = r.opt("qr_token")
        val v = GB.t("gbVouchers").firstOrNull { (code != null && it["voucher_code"] == code) || (qr != null && (it["qr"] as? Map<*, *>)?.get("token") == qr) } ?: fail("券码不存在", 404)
        if (v["merchant_id"] != m["id"]) fail("该券不属于本商家", 403)
        GB.expire(v)
        if (qr != null && code == null && GB.n((v["qr"] as Map<*, *>)["expire_at"]) < nowSec()) fail("二维码已过期，请刷新", 400)
        return v
    }
    fun unusable(v: Rec) = when {
        v["status"] != 10 -> GB.voucherText(GB.n(v["status"]).toInt())
        v["valid_end_time"].toString().isNotBlank() && v["valid_end_time"].toString() < timeStr() -> "已过期"
        v["valid_start_time"].toString() > timeStr() -> "未到使用时间"
        else -> ""
    }

    fun orderView(o: Rec): Rec {
        val vs = GB.vouchersOf(o["id"])
        return rec("order_id" to o["id"], "order_no" to o["order_no"], "status" to o["status"], "status_text" to GB.orderText(GB.n(o["status"]).toInt()),
            "user_id" to o["uid"], "deal_id" to o["deal_id"], "deal_title" to o["title"], "sku_id" to o["sku_id"], "spec_name" to o["spec_name"],
            "store_id" to o["store_id"], "store_name" to o["store_name"], "quantity" to o["quantity"], "unit_price_cents" to o["unit_price_cents"],
            "total_amount_cents" to o["total_amount_cents"], "discount_amount_cents" to o["discount_amount_cents"], "pay_amount_cents" to o["pay_amount_cents"],
            "refunded_amount_cents" to GB.t("gbRefunds").filter { it["order_id"] == o["id"] && it["status"] == 40 }.sumOf { GB.n(it["refund_amount_cents"]) },
            "pay_type" to o["pay_type"], "pay_time" to o["pay_time"], "expire_time" to (vs.firstOrNull()?.get("valid_end_time") ?: o["expire_time"]), "create_time" to o["create_time"],
            "settle_status" to if (vs.isNotEmpty() && vs.all { it["status"] == 30 }) 1 else 0, "voucher_count" to vs.size,
            "used_voucher_count" to vs.count { it["status"] == 30 }, "voucher_codes_last4" to vs.map { it["voucher_code"].toString().takeLast(4) })
    }
    fun refundView(f: Rec): Rec {
        val o = GB.t("gbOrders").first { it["id"] == f["order_id"] }
        return (f - "uid").toMutableMap().apply { put("status_text", GB.refundText(GB.n(f["status"]).toInt())); put("order_status", o["status"]); put("order_pay_type", o["pay_type"]); put("order_pay_amount_cents", o["pay_amount_cents"]) }
    }
    fun reviewView(v: Rec): Rec {
        val u = Store.users[v["uid"]]; val ap = GB.t("gbAppeals").lastOrNull { it["review_id"] == v["id"] }
        return (v - "likes").toMutableMap().apply {
            put("user_nickname", u?.get("nickname")); put("user_avatar", u?.get("portrait")); put("like_count", GB.strs(v["likes"]).size)
            put("reply_count", if (v["reply"] != null) 1 else 0); put("media", GB.strs(v["images"]).mapIndexed { i, url -> rec("id" to "$i", "media_type" to 1, "url" to url, "cover_url" to "") })
            put("appeal", ap); put("appeal_status", ap?.get("status") ?: 0); put("appeal_status_text", ap?.get("status_text") ?: "")
        }
    }
}

fun groupBuyMerchantRoutes() {
    val p = "/merchant/groupbuy"
    Routes.post("$p/auth/send-code") { r -> val c = Accounts.sendCode(r.need("mobile")); rec("expires_in" to 300, "verify_code" to c["verifyCode"]) }
    Routes.post("$p/auth/register") { r ->
        val mobile = r.need("mobile"); Accounts.checkCode(mobile, r.need("sms_code"))
        if (GB.t("gbAccounts").any { it["mobile"] == mobile }) fail("该手机号已注册", 400)
        val m = Gbc.newMerchant(r.need("merchant_name"), mobile, r.uidOrNull)
        r.opt("provider_invite_code")?.let { Gpc.bindByInvite(m, it, "") }
        Gbc.auth(Gbc.newAccount(m, mobile, r.need("password")))
    }
    Routes.post("$p/auth/login") { r ->
        val a = GB.t("gbAccounts").firstOrNull { it["mobile"] == r.need("account") && it["password"] == r.need("password") } ?: fail("账号或密码错误", 400)
        if (a["status"] != 1) fail("账号已停用", 403); Gbc.auth(a)
    }
    Routes.post("$p/auth/login-sms") { r ->
        Accounts.checkCode(r.need("mobile"), r.need("sms_code"))
        Gbc.auth(GB.t("gbAccounts").firstOrNull { it["mobile"] == r.need("mobile") && it["status"] == 1 } ?: fail("该手机号未注册商家", 404))
    }
    Routes.post("$p/auth/login-app") { r ->
        val m = GB.t("gbMerchants").firstOrNull { it["user_id"] == r.uid } ?: fail("当前账号未绑定团购商家", 40401)
        Gbc.auth(GB.t("gbAccounts").first { it["merchant_id"] == m["id"] && it["role"] == "owner" })
    }
    Routes.post("$p/auth/reset-password") { r ->
        Accounts.checkCode(r.need("mobile"), r.need("sms_code"))
        val a = GB.t("gbAccounts").firstOrNull { it["mobile"] == r.need("mobile") } ?: fail("该手机号未注册商家", 404)
        a["password"] = r.need("new_password"); null
    }
    Routes.post("$p/me/password") { r ->
        val a = Gbc.session(r, "merchant"); if (a["password"] != r.need("old_password")) fail("原密码错误", 400)
        a["password"] = r.need("new_password"); null
    }
    Routes.post("$p/auth/logout") { r -> GB.t("gbTokens").removeAll { it["token"] == r.token }; null }
    Routes.get("$p/me") { r ->
        val a = Gbc.session(r, "merchant"); val m = Gbc.m(r)
        rec("merchant" to Gbc.info(m), "account" to Gbc.summary(a), "wallet" to Gbc.wallet(m["id"]), "reject_reason" to "", "audit_status" to m["audit_status"],
            "role" to a["role"], "commission_rate_bp" to m["commission_rate_bp"], "commission_rate_source" to "default", "default_commission_rate_bp" to 50)
    }
    fun applyData(m: Rec): Rec {
        val st = GB.n(m["audit_status"]).toInt(); val u = m["user_id"]?.let { Store.users[it] }
        return rec("apply" to (m + ("merchant_id" to m["id"])), "audit_status" to st, "reject_reason" to "", "audit_time" to m["audit_time"],
            "app_binding" to rec("bound" to (u != null), "realname_ok" to (u?.get("auth") == "1"), "user_id" to u?.get("userId"), "user_no" to u?.get("userNo"), "nickname" to u?.get("nickname")),
            "editable" to (st != 10), "can_resubmit" to (st == 20), "need_submit" to (st == 0), "submitted" to (st != 0), "pending" to (st == 10),
            "approved" to (st == 30), "qualification_lock" to (st == 10))
    }
    Routes.get("$p/apply") { r -> applyData(Gbc.m(r)) }
    Routes.post("$p/apply") { r ->
        val m = Gbc.m(r)
        for (k in listOf("company_name", "legal_name", "license_url", "contact_name", "contact_mobile")) r.need(k)
        r.body.keys.forEach { k -> if (k != "agree_agreement") m[k] = r.any(k) }
        m["subject_type"] = r.int("subject_type", 1); m["audit_status"] = 30; m["audit_time"] = timeStr(); applyData(m)
    }
    Routes.post("$p/profile/bind-app") { r ->
        val m = Gbc.m(r); Accounts.checkCode(r.need("mobile"), r.need("sms_code"))
        val u = Accounts.byPhone(r.need("mobile")) ?: fail("该手机号未注册 App 账号", 404)
        m["user_id"] = u["userId"]
        rec("realname_ok" to (u["auth"] == "1"), "user_id" to u["userId"], "user_no" to u["userNo"], "nickname" to u["nickname"])
    }
    fun qualification(m: Rec): Rec {
        val items = listOf(rec("type" to "business_license", "name" to "营业执照", "url" to m["license_url"], "expire_date" to m["license_expire_date"])) +
            GB.strs(m["industry_license_urls"]).map { rec("type" to "industry_license", "name" to "行业资质", "url" to it, "expire_date" to "") }
        val st = GB.n(m["audit_status"]).toInt()
        return rec("list" to items.map { it + ("expired" to (it["expire_date"].toString().isNotBlank() && it["expire_date"].toString() < timeStr().take(10))) },
            "audit_status" to st, "reject_reason" to "", "editable" to (st != 10), "change_pending" to false, "pending_change" to null)
    }
    Routes.get("$p/qualification") { r -> qualification(Gbc.m(r)) }
    Routes.post("$p/qualification") { r ->
        val m = Gbc.m(r); m["license_url"] = r.need("license_url"); m["license_expire_date"] = r.str("license_expire_date")
        m["industry_license_urls"] = r.list("industry_license_urls"); applyData(m)
    }
    Routes.get("$p/categories") { _ ->
        fun node(c: Rec, parent: Long, level: Int): Rec = rec("id" to GB.n(c["id"]), "parent_id" to parent, "name" to c["name"], "icon_url" to c["icon"], "level" to level,
            "children" to GB.recs(c["children"]).map { node(it, GB.n(c["id"]), level + 1) })
        rec("list" to Store.seedList("groupbuy_categories").map { node(it, 0, 1) })
    }
    Routes.get("$p/dashboard/overview") { r ->
        val m = Gbc.m(r); val orders = GB.t("gbOrders").filter { it["merchant_id"] == m["id"] }
        fun metric(days: Int): Rec {
            val since = timeStr(now() - days * 86_400_000L).let { if (days == 0) it.take(10) else it }
            val paid = orders.filter { it["pay_time"].toString().isNotBlank() && it["pay_time"].toString() >= since }
            val ver = Gbc.verifies(m["id"]).filter { it["status"] == 10 && it["verify_time"].toString() >= since }
            val ref = GB.t("gbRefunds").filter { it["merchant_id"] == m["id"] && it["status"] == 40 && it["success_time"].toString() >= since }
            val gmv = paid.sumOf { GB.n(it["pay_amount_cents"]) }
            return rec("pay_count" to paid.size, "pay_amount_cents" to gmv, "gmv_cents" to gmv, "verify_count" to ver.size,
                "verify_amount_cents" to ver.sumOf { GB.n(it["verify_amount_cents"]) }, "settle_amount_cents" to ver.sumOf { GB.n(it["settle_amount_cents"]) },
                "commission_amount_cents" to ver.sumOf { GB.n(it["commission_amount_cents"]) }, "provider_commission_cents" to ver.sumOf { GB.n(it["provider_commission_cents"]) },
                "refund_count" to ref.size, "refund_amount_cents" to ref.sumOf { GB.n(it["refund_amount_cents"]) }, "avg_order_amount_cents" to if (paid.isEmpty()) 0 else gmv / paid.size)
        }
        val ev = GB.t("gbEvents").filter { e -> GB.t("gbDeals").any { it["id"] == e["deal_id"] && it["merchant_id"] == m["id"] } }
        val payCount = orders.count { it["pay_time"].toString().isNotBlank() }; val verifyCount = Gbc.verifies(m["id"]).count { it["status"] == 10 }
        val refundCount = GB.t("gbRefunds").count { it["merchant_id"] == m["id"] && it["status"] == 40 }
        fun rate(a: Int, b: Int) = if (b == 0) 0.0 else a.toDouble() / b
        val expo = ev.count { it["event_type"] == "exposure" }; val click = ev.count { it["event_type"] == "click" || it["event_type"] == "view" }
        rec("today" to metric(0), "last_7d" to metric(7), "last_30d" to metric(30), "wallet" to Gbc.wallet(m["id"]),
            "deal_count" to GB.t("gbDeals").count { it["merchant_id"] == m["id"] }, "store_count" to GB.t("gbStores").count { it["merchant_id"] == m["id"] },
            "todo" to rec("pending_refund_count" to GB.t("gbRefunds").count { it["merchant_id"] == m["id"] && it["status"] == 20 },
                "pending_review_count" to GB.t("gbReviews").count { it["merchant_id"] == m["id"] && it["reply"] == null },
                "expiring_voucher_count" to GB.t("gbVouchers").count { it["merchant_id"] == m["id"] && it["status"] == 10 && it["valid_end_time"].toString() < timeStr(now() + 7 * 86_400_000) }),
            "funnel" to rec("exposure" to expo, "click" to click, "order_count" to orders.size, "pay_count" to payCount, "verify_count" to verifyCount,
                "refund_count" to refundCount, "exposure_click_rate" to rate(click, expo), "click_order_rate" to rate(orders.size, click),
                "order_pay_rate" to rate(payCount, orders.size), "pay_verify_rate" to rate(verifyCount, payCount), "pay_refund_rate" to rate(refundCount, payCount)))
    }

    // ---- deals ----
    fun myDeal(r: Req): Rec { val m = Gbc.m(r); return GB.t("gbDeals").firstOrNull { it["id"] == r.need("id") && it["merchant_id"] == m["id"] } ?: fail("套餐不存在", 404) }
    Routes.get("$p/deals") { r ->
        val m = Gbc.m(r); val kw = r.str("keyword")
        GB.page(r, GB.t("gbDeals").filter { it["merchant_id"] == m["id"] && (kw.isBlank() || it["title"].toString().contains(kw)) &&
            (r.opt("status") == null || it["status"].toString() == r.opt("status")) }.reversed().map { Gbc.dealView(it) })
    }
    Routes.get("$p/deals/{id}") { r -> rec("deal" to Gbc.dealView(myDeal(r))) }
    Routes.post("$p/deals") { r ->
        val m = Gbc.m(r); if (m["audit_status"] != 30) fail("商家入驻审核通过后才能发布套餐", 400)
        r.need("title")
        val d = rec("id" to GB.id(), "deal_no" to "D${Store.nextId()}", "merchant_id" to m["id"], "status" to 0, "audit_status" to 0, "reject_reason" to "",
            "sold_count" to 0, "skus" to mutableListOf<Rec>(), "store_ids" to emptyList<String>(), "version" to 0, "create_time" to timeStr())
        Gbc.fillDeal(r, d); GB.t("gbDeals") += d
        rec("id" to d["id"], "status" to d["status"])
    }
    Routes.put("$p/deals/{id}") { r -> Gbc.fillDeal(r, myDeal(r)); null }
    Routes.delete("$p/deals/{id}") { r -> val d = myDeal(r); if (d["status"] == 30) fail("请先下架", 400); GB.t("gbDeals").remove(d); null }
    // Submitting is the audit: a deal with a title, a SKU and a store passes and goes on sale.
    Routes.post("$p/deals/{id}/submit") { r ->
        val d = myDeal(r)
        if (GB.skus(d).isEmpty() || GB.strs(d["store_ids"]).isEmpty()) { d["status"] = 20; d["reject_reason"] = "请至少填写一个规格并选择适用门店"; return@post null }
        d["status"] = 30; d["audit_status"] = 30; d["reject_reason"] = ""; null
    }
    // A deal saved but not yet audited is audited as it goes on shelf (the app saves, then puts it on shelf).
    Routes.post("$p/deals/{id}/on-shelf") { r ->
        val d = myDeal(r)
        if (d["audit_status"] != 30 && (GB.skus(d).isEmpty() || GB.strs(d["store_ids"]).isEmpty())) fail("套餐未通过审核", 400)
        d["audit_status"] = 30; d["status"] = 30; null
    }
    Routes.post("$p/deals/{id}/off-shelf") { r -> val d = myDeal(r); if (d["status"] != 30) fail("套餐未上架", 400); d["status"] = 40; null }
    Routes.put("$p/deals/{id}/sku/{sku}/stock") { r ->
        val d = myDeal(r); val s = GB.skus(d).firstOrNull { it["id"] == r.need("sku") } ?: fail("规格不存在", 404)
        s["stock"] = r.long("stock").coerceAtLeast(0); Gbc.price(d); null
    }
    Routes.put("$p/deals/{id}/sku/{sku}/price") { r ->
        val d = myDeal(r); val s = GB.skus(d).firstOrNull { it["id"] == r.need("sku") } ?: fail("规格不存在", 404)
        s["sale_price_cents"] = r.long("sale_price_cents"); s["original_price_cents"] = r.long("original_price_cents"); Gbc.price(d); null
    }

    // ---- stores and staff ----
    fun myStore(r: Req): Rec { val m = Gbc.m(r); return GB.t("gbStores").firstOrNull { it["id"] == r.need("id") && it["merchant_id"] == m["id"] } ?: fail("门店不存在", 404) }
    fun fillStore(r: Req, s: Rec) {
        listOf("name", "cover_url", "images", "province", "city", "district", "city_code", "district_code", "address", "lat", "lng", "phone", "business_hours",
            "tags", "parking_info", "poi_id", "poi_name").forEach { k -> r.any(k)?.let { s[k] = it } }
        s["audit_status"] = if (s["name"].toString().isNotBlank() && s["address"].toString().isNotBlank()) 30 else 20
        s["reject_reason"] = if (s["audit_status"] == 20) "请填写门店名称和地址" else ""; s["update_time"] = timeStr()
    }
    Routes.get("$p/stores") { r ->
        val m = Gbc.m(r); val kw = r.str("keyword")
        GB.page(r, GB.t("gbStores").filter { it["merchant_id"] == m["id"] && (kw.isBlank() || it["name"].toString().contains(kw)) }.reversed())
    }
    Routes.get("$p/stores/{id}") { r -> rec("store" to myStore(r)) }
    Routes.post("$p/stores") { r ->
        val m = Gbc.m(r)
        val s = rec("id" to GB.id(), "merchant_id" to m["id"], "store_code" to "S${Store.nextId()}", "business_status" to 1, "images" to emptyList<String>(),
            "tags" to emptyList<String>(), "business_hours" to emptyList<Rec>(), "create_time" to timeStr())
        fillStore(r, s); GB.t("gbStores") += s
        rec("id" to s["id"], "audit_status" to s["audit_status"])
    }
    Routes.put("$p/stores/{id}") { r -> fillStore(r, myStore(r)); null }
    Routes.delete("$p/stores/{id}") { r ->
        val s = myStore(r); if (GB.liveDeals().any { s["id"] in GB.strs(it["store_ids"]) }) fail("门店下有在售套餐", 400)
        GB.t("gbStores").remove(s); null
    }
    Routes.post("$p/stores/{id}/status") { r -> myStore(r)["business_status"] = r.int("business_status"); null }
    Routes.get("$p/stores/{id}/staff") { r ->
        val s = myStore(r)
        val l = GB.t("gbStaff").filter { it["store_id"] == s["id"] }.map { st ->
            val a = GB.t("gbAccounts").first { it["id"] == st["account_id"] }
            rec("id" to st["id"], "account_id" to a["id"], "name" to a["name"], "mobile" to a["mobile"], "role" to a["role"], "status" to 1, "account_status" to a["status"], "create_time" to st["create_time"])
        }
        rec("list" to l, "total" to l.size)
    }
    Routes.post("$p/stores/{id}/staff") { r ->
        val s = myStore(r); val a = GB.t("gbAccounts").firstOrNull { it["id"] == r.need("account_id") && it["merchant_id"] == s["merchant_id"] } ?: fail("账号不存在", 404)
        if (GB.t("gbStaff").none { it["store_id"] == s["id"] && it["account_id"] == a["id"] }) GB.t("gbStaff") += rec("id" to GB.id(), "store_id" to s["id"], "account_id" to a["id"], "create_time" to timeStr()); null
    }
    Routes.delete("$p/stores/{id}/staff/{aid}") { r -> val s = myStore(r); GB.t("gbStaff").removeAll { it["store_id"] == s["id"] && it["account_id"] == r.need("aid") }; null }

    // ---- wallet, settlements, withdrawals ----
    Routes.get("$p/wallet") { r ->
        val m = Gbc.m(r)
        rec("wallet" to Gbc.wallet(m["id"]), "settlement_account" to rec("bank_name" to m["settlement_bank_name"], "branch" to m["settlement_branch"],
            "account_name" to m["settlement_account_name"], "account_no" to m["settlement_account_no"]),
            "withdraw_min_cents" to 100, "withdraw_max_cents" to 5_000_000, "withdraw_daily_limit" to 3, "withdraw_fee_bp" to 0)
    }
    Routes.get("$p/settlements") { r ->
        val m = Gbc.m(r)
        GB.page(r, Gbc.settlements(m["id"]).filter { (r.opt("status") == null || it["status"].toString() == r.opt("status")) && inRange(it["period_start"], r, "start_date", "end_date") }.map { it - "rows" })
    }
    Routes.get("$p/settlements/{id}") { r ->
        val s = Gbc.settlements(Gbc.m(r)["id"]).firstOrNull { it["id"] == r.need("id") } ?: fail("结算单不存在", 404)
        val rows = GB.recs(s["rows"]).map { v -> rec("id" to v["verify_id"], "order_id" to v["order_id"], "order_no" to v["order_no"], "voucher_id" to v["voucher_id"],
            "voucher_code" to v["voucher_code"], "title" to v["title"], "store_id" to v["store_id"], "verify_amount_cents" to v["verify_amount_cents"],
            "commission_rate_bp" to v["commission_rate_bp"], "commission_amount_cents" to v["commission_amount_cents"], "settle_amount_cents" to v["settle_amount_cents"],
            "settle_type" to 1, "settle_time" to v["verify_time"]) }
        rec("settlement" to (s - "rows"), "details" to rows, "total" to rows.size)
    }
    Routes.post("$p/withdraws") { r ->
        val m = Gbc.m(r); val amount = r.long("amount_cents")
        if (amount < 100) fail("提现金额不能低于 1 元", 400)
        if (amount > GB.n(Gbc.wallet(m["id"])["available_cents"])) fail("可提现余额不足", 400)
        Gpc.withdraw(r, m["id"].toString(), amount)
    }
    Routes.get("$p/withdraws") { r -> val m = Gbc.m(r); GB.page(r, Gpc.withdraws(r, m["id"].toString())) }
    Routes.get("$p/withdraws/{id}") { r -> val m = Gbc.m(r); rec("withdraw" to (GB.t("gbWithdraws").firstOrNull { it["id"] == r.need("id") && it["owner"] == m["id"] } ?: fail("提现单不存在", 404)) - "owner") }

    // ---- orders ----
    Routes.get("$p/orders") { r ->
        val m = Gbc.m(r); val kw = r.str("keyword"); val code = r.opt("voucher_code")
        GB.page(r, GB.t("gbOrders").filter { o -> o["merchant_id"] == m["id"] && (r.opt("status") == null || o["status"].toString() == r.opt("status")) &&
            (r.opt("store_id") == null || o["store_id"] == r.opt("store_id")) && (r.opt("deal_id") == null || o["deal_id"] == r.opt("deal_id")) &&
            (kw.isBlank() || o["order_no"].toString().contains(kw) || o["title"].toString().contains(kw)) &&
            (code == null || GB.vouchersOf(o["id"]).any { it["voucher_code"] == code }) &&
            (r.opt("user_keyword") == null || Store.users[o["uid"]]?.let { u -> u["nickname"].toString().contains(r.str("user_keyword")) || u["phone"] == r.opt("user_keyword") } == true) &&
            inRange(o["create_time"], r, "start_time", "end_time") }.reversed().map { Gbc.orderView(it) })
    }
    Routes.get("$p/orders/{id}") { r ->
        val m = Gbc.m(r); val o = GB.t("gbOrders").firstOrNull { it["id"] == r.need("id") && it["merchant_id"] == m["id"] } ?: fail("订单不存在", 404)
        rec("order" to Gbc.orderView(o), "vouchers" to GB.vouchersOf(o["id"]).map { v -> GB.voucherView(v) + ("user_id" to v["uid"]) + ("last_verify_time" to v["last_verify_time"]) + ("refund_id" to GB.t("gbRefunds").lastOrNull { v["id"] in GB.strs(it["voucher_ids"]) }?.get("id")) },
            "discounts" to emptyList<Any>(), "verify_records" to GB.t("gbVerifies").filter { it["order_id"] == o["id"] },
            "refunds" to GB.t("gbRefunds").filter { it["order_id"] == o["id"] }.map { Gbc.refundView(it) })
    }

    // ---- verification ----
    Routes.get("$p/verify/query") { r ->
        val m = Gbc.m(r); val v = Gbc.findVoucher(r, m); val why = Gbc.unusable(v)
        rec("voucher_id" to v["id"], "voucher_code" to v["voucher_code"], "order_id" to v["order_id"], "order_no" to v["order_no"], "deal_id" to v["deal_id"],
            "store_id" to v["store_id"], "store_name" to v["store_name"], "deal_type" to v["deal_type"], "title" to v["title"], "face_value_cents" to v["face_value_cents"],
            "total_uses" to v["total_uses"], "used_uses" to v["used_uses"], "remain_uses" to GB.n(v["total_uses"]) - GB.n(v["used_uses"]), "status" to v["status"],
            "status_text" to GB.voucherText(GB.n(v["status"]).toInt()), "valid_start_time" to v["valid_start_time"], "valid_end_time" to v["valid_end_time"],
            "usable" to why.isEmpty(), "unusable_reason" to why)
    }
    Routes.post("$p/verify") { r ->
        val a = Gbc.session(r, "merchant"); val m = Gbc.m(r)
        GB.t("gbVerifies").firstOrNull { it["request_id"] == r.opt("request_id") && it["merchant_id"] == m["id"] }?.let { return@post it }
        val v = Gbc.findVoucher(r, m); Gbc.unusable(v).takeIf { it.isNotEmpty() }?.let { fail("券不可核销：$it", 400) }
        val uses = r.int("verify_uses", 1); val remain = GB.n(v["total_uses"]) - GB.n(v["used_uses"]); if (uses < 1 || uses > remain) fail("核销次数超出剩余次数", 400)
        val storeId = r.str("store_id").takeIf { it.isNotBlank() && it != "0" } ?: v["store_id"].toString()
        val store = GB.t("gbStores").firstOrNull { it["id"] == storeId }
        val amount = GB.n(v["paid_amount_cents"]) * uses / GB.n(v["total_uses"])
        val rate = GB.n(m["commission_rate_bp"]); val commission = amount * rate / 1000
        val binding = GB.t("gpBindings").firstOrNull { it["merchant_id"] == m["id"] && it["status"] == 20 }
        val prate = GB.n(binding?.get("commission_rate_bp")); val pcomm = amount * prate / 1000
        v["used_uses"] = GB.n(v["used_uses"]) + uses; v["last_verify_time"] = timeStr(); v["qr"] = null
        if (GB.n(v["used_uses"]) >= GB.n(v["total_uses"])) v["status"] = 30
        GB.flow(v, "verify", "核销", "核销 $uses 次"); GB.settle(GB.t("gbOrders").first { it["id"] == v["order_id"] })
        val o = GB.t("gbOrders").first { it["id"] == v["order_id"] }
        val rec = rec("verify_id" to GB.id(), "verify_no" to "V${now()}${Store.nextId()}", "voucher_id" to v["id"], "voucher_code" to v["voucher_code"], "order_id" to v["order_id"],
            "order_no" to v["order_no"], "deal_id" to v["deal_id"], "title" to v["title"], "deal_type" to v["deal_type"], "store_id" to storeId, "store_name" to store?.get("name"),
            "staff_id" to a["id"], "staff_name" to a["name"], "verify_uses" to uses, "remain_uses" to GB.n(v["total_uses"]) - GB.n(v["used_uses"]), "verify_amount_cents" to amount,
            "status" to 10, "verify_time" to timeStr(), "revoke_time" to "", "revoke_by" to "", "revoke_reason" to "", "revoke_apply_status" to 0,
            "merchant_id" to m["id"], "request_id" to r.opt("request_id"), "commission_rate_bp" to rate, "commission_amount_cents" to commission,
            "settle_amount_cents" to amount - commission, "provider_id" to binding?.get("provider_id"), "provider_rate_bp" to prate, "provider_commission_cents" to pcomm,
            "pay_amount_cents" to o["pay_amount_cents"])
        GB.t("gbVerifies") += rec
        GB.notify(v["uid"], "verify_success", v["id"], "券已核销", "「${v["title"]}」已在 ${store?.get("name") ?: "门店"} 核销 $uses 次")
        rec
    }
    Routes.get("$p/verify/records") { r ->
        val m = Gbc.m(r); val kw = r.str("keyword")
        GB.page(r, Gbc.verifies(m["id"]).filter { (r.opt("status") == null || it["status"].toString() == r.opt("status")) && (r.opt("store_id") == null || it["store_id"] == r.opt("store_id")) &&
            (r.opt("operator_id") == null || it["staff_id"] == r.opt("operator_id")) && (r.opt("voucher_code") == null || it["voucher_code"] == r.opt("voucher_code")) &&
            (kw.isBlank() || it["title"].toString().contains(kw) || it["voucher_code"].toString().contains(kw)) &&
            inRange(it["verify_time"], r, "date_from", "date_to") && inRange(it["verify_time"], r, "start_time", "end_time") }.reversed())
    }
    fun revoke(v: Rec, by: String, reason: String) {
        v["status"] = 20; v["revoke_time"] = timeStr(); v["revoke_by"] = by; v["revoke_reason"] = reason
        val vc = GB.t("gbVouchers").first { it["id"] == v["voucher_id"] }
        vc["used_uses"] = GB.n(vc["used_uses"]) - GB.n(v["verify_uses"]); vc["status"] = 10; GB.flow(vc, "revoke", "撤销核销", reason)
        GB.settle(GB.t("gbOrders").first { it["id"] == vc["order_id"] })
    }
    fun myVerify(r: Req) = Gbc.verifies(Gbc.m(r)["id"]).firstOrNull { it["verify_id"] == r.need("id") && it["status"] == 10 } ?: fail("核销记录不存在", 404)
    Routes.post("$p/verify/{id}/revoke") { r -> revoke(myVerify(r), Gbc.session(r, "merchant")["name"].toString(), r.str("reason")); null }
    // The revoke application is reviewed by the stand-in at once: the record is revoked.
    Routes.post("$p/verify/{id}/revoke-apply") { r ->
        val v = myVerify(r); val reason = r.need("reason")
        GB.t("gbRevokeApplies") += rec("id" to GB.id(), "merchant_id" to v["merchant_id"], "verify_id" to v["verify_id"], "verify_record_id" to v["verify_id"],
            "verify_no" to v["verify_no"], "voucher_id" to v["voucher_id"], "voucher_code" to v["voucher_code"], "order_id" to v["order_id"], "store_id" to v["store_id"],
            "reason" to reason, "status" to 20, "status_text" to "已通过", "audit_by" to "platform", "audit_remark" to "", "audit_time" to timeStr(), "create_time" to timeStr())
        v["revoke_apply_status"] = 20; revoke(v, "platform", reason); null
    }
    Routes.get("$p/verify-revoke-applies") { r ->
        val m = Gbc.m(r); GB.page(r, GB.t("gbRevokeApplies").filter { it["merchant_id"] == m["id"] && (r.opt("status") == null || it["status"].toString() == r.opt("status")) }.reversed())
    }
    Routes.get("$p/verify/stats") { r ->
        val l = Gbc.verifies(Gbc.m(r)["id"]).filter { it["status"] == 10 }
        fun stat(prefix: String) = l.filter { it["verify_time"].toString().startsWith(prefix) }.let { s ->
            rec("verify_count" to s.size, "verify_uses" to s.sumOf { GB.n(it["verify_uses"]) }, "verify_amount_cents" to s.sumOf { GB.n(it["verify_amount_cents"]) }) }
        rec("today" to stat(timeStr().take(10)), "month" to stat(timeStr().take(7)), "date" to timeStr().take(10))
    }

    // ---- refunds ----
    fun myRefund(r: Req) = GB.t("gbRefunds").firstOrNull { it["id"] == r.need("id") && it["merchant_id"] == Gbc.m(r)["id"] } ?: fail("退款单不存在", 404)
    Routes.get("$p/refunds") { r ->
        val m = Gbc.m(r); val kw = r.str("keyword")
        GB.page(r, GB.t("gbRefunds").filter { it["merchant_id"] == m["id"] && (r.opt("status") == null || it["status"].toString() in r.opt("status")!!.split(",")) &&
            (kw.isBlank() || it["refund_no"].toString().contains(kw) || it["order_no"].toString().contains(kw)) && inRange(it["create_time"], r, "start_date", "end_date") }
            .reversed().map { Gbc.refundView(it) })
    }
    Routes.get("$p/refunds/{id}") { r ->
        val f = myRefund(r); val o = GB.t("gbOrders").first { it["id"] == f["order_id"] }
        rec("refund" to Gbc.refundView(f), "order" to (o - "uid") + ("id" to o["id"]),
            "vouchers" to GB.t("gbVouchers").filter { it["id"] in GB.strs(f["voucher_ids"]) }.map { v -> GB.voucherView(v) + ("flows" to GB.t("gbFlows").filter { it["voucher_id"] == v["id"] }) })
    }
    Routes.post("$p/refunds/{id}/approve") { r ->
        val f = myRefund(r); if (f["status"] != 10 && f["status"] != 20) fail("退款单已处理", 400)
        f["audit_by"] = Gbc.session(r, "merchant")["name"]; f["audit_time"] = timeStr(); Gbc.refundDone(f)
        rec("id" to f["id"], "refund_no" to f["refund_no"], "status" to f["status"], "status_text" to GB.refundText(40))
    }
    Routes.post("$p/refunds/{id}/reject") { r ->
        val f = myRefund(r); if (f["status"] != 10 && f["status"] != 20) fail("退款单已处理", 400)
        f["status"] = 60; f["fail_reason"] = r.need("reason"); f["audit_time"] = timeStr(); f["finish_time"] = timeStr()
        GB.t("gbVouchers").filter { it["id"] in GB.strs(f["voucher_ids"]) }.forEach { it["status"] = 10; GB.flow(it, "refund_reject", "退款被拒绝", r.str("reason")) }
        GB.settle(GB.t("gbOrders").first { it["id"] == f["order_id"] })
        GB.notify(f["uid"], "refund_apply", f["id"], "退款被拒绝", r.str("reason"))
        rec("id" to f["id"], "refund_no" to f["refund_no"], "status" to 60, "status_text" to GB.refundText(60), "fail_reason" to f["fail_reason"])
    }

    // ---- reviews ----
    Routes.get("$p/reviews") { r ->
        val m = Gbc.m(r); val kw = r.str("keyword")
        GB.page(r, GB.t("gbReviews").filter { it["merchant_id"] == m["id"] && (r.opt("status") == null || it["status"].toString() == r.opt("status")) &&
            (r.opt("rating") == null || it["rating"].toString() == r.opt("rating")) && (kw.isBlank() || it["content"].toString().contains(kw)) &&
            inRange(it["create_time"], r, "start_date", "end_date") }.reversed().map { Gbc.reviewView(it) })
    }
    // An appeal is a plain stand-in review: it is recorded as pending; nothing on the platform side decides it.
    Routes.post("$p/reviews/{id}/appeal") { r ->
        val rv = GB.t("gbReviews").firstOrNull { it["id"] == r.need("id") && it["merchant_id"] == Gbc.m(r)["id"] } ?: fail("评价不存在", 404)
        if (GB.t("gbAppeals").any { it["review_id"] == rv["id"] && it["status"] == 10 }) fail("申诉处理中", 400)
        GB.t("gbAppeals") += rec("id" to GB.id(), "review_id" to rv["id"], "status" to 10, "status_text" to "待处理", "reason" to r.need("reason"),
            "audit_remark" to "", "audit_time" to "", "create_time" to timeStr()); null
    }

    // ---- store links: another merchant's store delegates its management ----
    fun linkView(l: Rec) = l + ("status_text" to mapOf(10 to "待接受", 20 to "已绑定", 30 to "已拒绝", 40 to "已撤销")[GB.n(l["status"]).toInt()])
    Routes.post("$p/store-links") { r ->
        val m = Gbc.m(r); val target = r.need("target")
        val store = GB.t("gbStores").firstOrNull { it["store_code"] == target || it["id"] == target }
        val tm = store?.let { GB.merchant(it["merchant_id"]) } ?: GB.t("gbMerchants").firstOrNull { it["merchant_no"] == target || it["contact_mobile"] == target } ?: fail("未找到目标商家或门店", 404)
        if (tm["id"] == m["id"]) fail("不能关联自己的门店", 400)
        if (store == null && GB.t("gbStores").none { it["merchant_id"] == tm["id"] && it["name"] == r.str("invite_store_name").trim() }) fail("店铺名称与对方店铺不一致", 400)
        val l = rec("id" to GB.id(), "requester_merchant_id" to m["id"], "requester_merchant_name" to m["merchant_name"], "target_merchant_id" to tm["id"],
            "target_merchant_name" to tm["merchant_name"], "target_store_id" to store?.get("id"), "target_store_name" to (store?.get("name") ?: r.str("invite_store_name")),
            "target_store_code" to store?.get("store_code"), "invite_code" to Store.newToken().take(6).uppercase(), "invite_store_name" to r.str("invite_store_name"),
            "status" to 10, "delegate_account_id" to "", "remark" to r.str("remark"), "expire_time" to timeStr(now() + 7 * 86_400_000), "respond_time" to "", "create_time" to timeStr())
        GB.t("gbLinks") += l
        rec("link" to linkView(l), "target_type" to when { store != null -> "store_code"; tm["contact_mobile"] == target -> "mobile"; else -> "user_no" })
    }
    Routes.get("$p/store-links/outbound") { r -> val l = GB.t("gbLinks").filter { it["requester_merchant_id"] == Gbc.m(r)["id"] }.reversed().map { linkView(it) }; rec("list" to l, "total" to l.size) }
    Routes.get("$p/store-links/inbound") { r -> val l = GB.t("gbLinks").filter { it["target_merchant_id"] == Gbc.m(r)["id"] && it["status"] == 10 }.reversed().map { linkView(it) }; rec("list" to l, "total" to l.size) }
    fun link(r: Req, side: String) = GB.t("gbLinks").firstOrNull { it["id"] == r.need("id") && it[side] == Gbc.m(r)["id"] } ?: fail("关联不存在", 404)
    Routes.post("$p/store-links/{id}/accept") { r ->
        val l = link(r, "target_merchant_id"); if (l["status"] != 10) fail("邀请已处理", 400)
        val req = GB.merchant(l["requester_merchant_id"])
        val owner = GB.t("gbAccounts").first { it["merchant_id"] == req["id"] && it["role"] == "owner" }
        val a = Gbc.newAccount(GB.merchant(l["target_merchant_id"]), owner["mobile"].toString(), "", "manager", req["merchant_name"].toString())
        l["status"] = 20; l["delegate_account_id"] = a["id"]; l["respond_time"] = timeStr()
        rec("link" to linkView(l), "account" to Gbc.summary(a))
    }
    Routes.post("$p/store-links/{id}/reject") { r -> val l = link(r, "target_merchant_id"); l["status"] = 30; l["respond_time"] = timeStr(); null }
    Routes.post("$p/store-links/{id}/revoke") { r ->
        val l = link(r, "requester_merchant_id"); l["status"] = 40
        GB.t("gbAccounts").firstOrNull { it["id"] == l["delegate_account_id"] }?.set("status", 0); null
    }
    Routes.post("$p/store-links/{id}/switch") { r ->
        val l = link(r, "requester_merchant_id"); if (l["status"] != 20) fail("关联未生效", 400)
        Gbc.auth(GB.t("gbAccounts").first { it["id"] == l["delegate_account_id"] }) + ("link_id" to l["id"])
    }

    // ---- provider binding, seen from the merchant ----
    Routes.get("$p/provider-binding") { r ->
        val m = Gbc.m(r); val all = GB.t("gpBindings").filter { it["merchant_id"] == m["id"] }
        fun bv(b: Rec?) = b?.let { Gpc.bindingForMerchant(it) }
        val active = all.lastOrNull { it["status"] == 20 }
        val pv = active?.let { GB.t("gpProviders").firstOrNull { p -> p["id"] == it["provider_id"] } }
        rec("merchant_id" to m["id"], "owner_provider_id" to pv?.get("id"), "provider" to pv?.let { rec("id" to it["id"], "provider_no" to it["provider_no"], "name" to it["provider_name"]) },
            "district_code" to m["district_code"], "region_code" to m["district_code"], "active_binding" to bv(active),
            "pending_binding" to bv(all.lastOrNull { it["status"] == 10 }), "release_pending" to bv(all.lastOrNull { it["release_requested"] == true && it["status"] == 20 }),
            "lock_until" to active?.get("lock_until"), "history" to all.reversed().map { Gpc.bindingForMerchant(it) },
            "can_apply" to (active == null && all.none { it["status"] == 10 }), "can_request_release" to (active != null && active["release_requested"] != true))
    }
    Routes.get("$p/provider-binding/invites/{code}/check") { r ->
        val m = Gbc.m(r); val inv = GB.t("gpInvites").firstOrNull { it["code"] == r.need("code") }
        val why = Gpc.inviteProblem(inv)
        val pv = inv?.let { GB.t("gpProviders").firstOrNull { p -> p["id"] == it["provider_id"] } }
        rec("valid" to why.isEmpty(), "reason" to why, "district_code" to m["district_code"],
            "provider" to pv?.let { rec("id" to it["id"], "provider_no" to it["provider_no"], "name" to it["provider_name"], "region_code" to it["region_code"],
                "province" to it["province"], "city" to it["city"], "district" to it["district"]) },
            "invite" to inv?.let { rec("expire_time" to it["expire_time"]) })
    }
    Routes.post("$p/provider-binding/apply") { r -> Gpc.bindByInvite(Gbc.m(r), r.need("code"), r.str("remark")); null }
    fun myBinding(r: Req) = GB.t("gpBindings").firstOrNull { it["id"] == r.need("id") && it["merchant_id"] == Gbc.m(r)["id"] } ?: fail("绑定不存在", 404)
    Routes.post("$p/provider-binding/{id}/confirm") { r -> val b = myBinding(r); if (b["status"] != 10) fail("绑定已处理", 400); Gpc.activate(b); null }
    Routes.post("$p/provider-binding/{id}/reject") { r -> val b = myBinding(r); if (b["status"] != 10) fail("绑定已处理", 400); b["status"] = 40; b["release_reason"] = r.str("reason"); null }
    Routes.post("$p/provider-binding/{id}/request-release") { r ->
        val b = myBinding(r); if (b["status"] != 20) fail("绑定未生效", 400)
        b["release_requested"] = true; b["release_reason"] = r.need("reason"); null
    }

    // ---- drafts a provider made for this merchant's owner (claim token) ----
    fun draft(r: Req) = GB.t("gpDrafts").firstOrNull { it["claim_token"] == r.need("token") } ?: fail("草稿不存在", 404)
    Routes.get("$p/provider-drafts/{token}") { r ->
        val d = draft(r); val pv = GB.t("gpProviders").first { it["id"] == d["provider_id"] }
        Gpc.draftView(d) + mapOf("provider" to rec("provider_no" to pv["provider_no"], "provider_name" to pv["provider_name"]),
            "can_confirm" to (d["status"] == 10), "can_reject" to (d["status"] == 10), "agreement_version" to "1.0", "agreement_path" to "/agreement/groupbuy-merchant")
    }
    Routes.post("$p/provider-drafts/{token}/send-code") { r -> val d = draft(r); val c = Accounts.sendCode(d["contact_mobile"].toString()); rec("expire_seconds" to 300, "mobile" to d["contact_mobile"], "test_code" to c["verifyCode"]) }
    Routes.post("$p/provider-drafts/{token}/confirm") { r ->
        val d = draft(r); if (d["status"] != 10) fail("草稿已处理", 400)
        Accounts.checkCode(d["contact_mobile"].toString(), r.need("code")); d["status"] = 20; d["confirm_time"] = timeStr()
        rec("status" to d["status"], "agreement_version" to "1.0")
    }
    Routes.post("$p/provider-drafts/{token}/reject") { r ->
        val d = draft(r); if (d["status"] != 10) fail("草稿已处理", 400)
        d["status"] = 50; d["reject_reason"] = r.need("reason"); rec("status" to 50, "agreement_version" to "1.0")
    }
}
