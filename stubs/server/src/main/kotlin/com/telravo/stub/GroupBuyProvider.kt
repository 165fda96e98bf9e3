// Part of the stand-in for the app's backend (stubs/server): /provider/groupbuy/* (GroupBuyProviderApi),
// the service provider who brings merchants in: session, application, accounts, invites, bindings,
// merchant drafts, and the commissions, settlements and wallet computed from its merchants'
// verified vouchers. Regions come from seed.json.
package com.telravo.stub

/**
 * Resolves the caller's provider from the provider session, works out region quotas from the seed
 * region tree, and runs the invite and binding flow. In that flow a binding stays at status 10
 * until activate sets it to 20, locks it for 180 days and writes the provider id onto the
 * merchant. submitDraft turns a provider-prepared draft into a merchant, its stores and an already
 * active binding, and returns early once merchant_id is set. Commissions are never stored:
 * commissions rebuilds them on each call from the provider's verify records, mapping verify status
 * 10 to settled (20) and any other status to reversed (40). The wallet, the dashboards, the wallet
 * records and the daily settlements all sum that rebuilt list. The available balance is settled
 * commission minus every withdrawal whose owner is "p" plus the provider id and whose status is
 * not 60, so a new withdrawal lowers it at once.
 */
object Gpc {
    fun p(r: Req): Rec { val a = Gbc.session(r, "provider"); return GB.t("gpProviders").first { it["id"] == a["provider_id"] } }
    fun info(p: Rec) = p.filterKeys { !it.startsWith("settlement_") }
    fun region(p: Rec) = rec("region_code" to p["region_code"], "province" to p["province"], "city" to p["city"], "district" to p["district"],
        "status" to if (p["audit_status"] == 30) 1 else 0, "expire_time" to "")
    fun auth(a: Rec): Rec { val p = GB.t("gpProviders").first { it["id"] == a["provider_id"] }; return Gbc.login("provider", a, mapOf("provider" to info(p), "account" to Gbc.summary(a), "region" to region(p))) }
    fun regionName(code: Any?) = Store.seedList("groupbuy_regions").firstOrNull { it["code"] == code?.toString() }
    fun quota(code: String, mine: Rec? = null): Rec {
        val reg = regionName(code) ?: fail("区县不存在", 404); val city = regionName(reg["parent_code"]); val prov = regionName(city?.get("parent_code"))
        val max = GB.n(Store.seed["groupbuy_region_max_providers"]).takeIf { it > 0 }?.toInt() ?: 3
        val used = GB.t("gpProviders").count { it["region_code"] == code && it["status"] == 1 }
        return rec("region_code" to code, "province" to prov?.get("name"), "city" to city?.get("name"), "district" to reg["name"], "open" to true,
            "max_providers" to max, "occupied" to used, "remaining" to maxOf(0, max - used), "mine_status" to if (mine?.get("region_code") == code) mine["audit_status"] else 0, "mine_expire_time" to "")
    }

    fun inviteProblem(inv: Rec?) = when {
        inv == null -> "邀请码不存在"
        inv["status"] != 10 -> "邀请码已失效"
        inv["expire_time"].toString() < timeStr() -> "邀请码已过期"
        GB.n(inv["max_uses"]) > 0 && GB.n(inv["used_count"]) >= GB.n(inv["max_uses"]) -> "邀请码已用完"
        else -> ""
    }
    /** A merchant applies with a provider's invite code: the binding waits for the provider to confirm. */
    fun bindByInvite(m: Rec, code: String, remark: String) {
        val inv = GB.t("gpInvites").firstOrNull { it["code"] == code.trim() }
        inviteProblem(inv).takeIf { it.isNotEmpty() }?.let { fail(it, 400) }
        if (GB.t("gpBindings").any { it["merchant_id"] == m["id"] && (it["status"] == 10 || it["status"] == 20) }) fail("已有服务商绑定", 400)
        inv!!["used_count"] = GB.n(inv["used_count"]) + 1; if (GB.n(inv["max_uses"]) in 1..GB.n(inv["used_count"])) inv["status"] = 20
        newBinding(inv["provider_id"].toString(), m, 1, 2, remark)
    }
    fun newBinding(pid: String, m: Rec, type: Int, initiator: Int, remark: String = "") = rec("id" to GB.id(), "provider_id" to pid, "merchant_id" to m["id"],
        "merchant_name" to m["merchant_name"], "binding_type" to type, "initiator" to initiator.toString(), "status" to 10, "region_code" to m["district_code"],
        "commission_rate_bp" to 30, "commission_bearer" to 1, "lock_until" to "", "bound_at" to "", "released_at" to "", "release_reason" to "", "remark" to remark,
        "create_time" to timeStr()).also { GB.t("gpBindings") += it }
    fun activate(b: Rec) {
        b["status"] = 20; b["bound_at"] = timeStr(); b["lock_until"] = timeStr(now() + 180 * 86_400_000L)
        GB.merchant(b["merchant_id"])["provider_id"] = b["provider_id"]
    }
    fun bindingForMerchant(b: Rec): Map<String, Any?> {
        val p = GB.t("gpProviders").firstOrNull { it["id"] == b["provider_id"] } ?: rec()
        return b + mapOf("provider_name" to p["provider_name"], "provider_no" to p["provider_no"])
    }

    fun draftView(d: Rec) = d + mapOf("status_text" to mapOf(10 to "待商家确认", 20 to "商家已确认", 30 to "已提交", 40 to "已撤销", 50 to "已拒绝")[GB.n(d["status"]).toInt()],
        "merchant_audit_status" to GB.merchant(d["merchant_id"])["audit_status"], "claim_path" to "/groupbuy/merchant/draft/${d["claim_token"]}")
    /** The draft becomes a merchant with its stores, bound to the provider; the stand-in audit passes it. */
    fun submitDraft(d: Rec) {
        if (d["merchant_id"] != null) return
        @Suppress("UNCHECKED_CAST") val q = (d["qualification"] as? Map<String, Any?>) ?: emptyMap()
        val m = Gbc.newMerchant(d["merchant_name"].toString(), d["contact_mobile"].toString(), Accounts.byPhone(d["contact_mobile"].toString())?.get("userId")?.toString())
        m.putAll(q); m["district_code"] = d["district_code"]; m["contact_mobile"] = d["contact_mobile"]; m["audit_status"] = 30; m["audit_time"] = timeStr()
        if (GB.t("gbAccounts").none { it["mobile"] == d["contact_mobile"] }) Gbc.newAccount(m, d["contact_mobile"].toString(), Store.newToken().take(8))
        GB.recs(d["stores"]).forEach { s -> GB.t("gbStores") += rec("id" to GB.id(), "merchant_id" to m["id"], "store_code" to "S${Store.nextId()}", "business_status" to 1,
            "audit_status" to 30, "images" to emptyList<String>(), "tags" to emptyList<String>(), "business_hours" to emptyList<Rec>(), "create_time" to timeStr(), "bind_source" to "draft").apply { putAll(s) } }
        activate(newBinding(d["provider_id"].toString(), m, 2, 1))
        d["merchant_id"] = m["id"]; d["status"] = 30; d["submit_time"] = timeStr(); if (d["confirm_time"] == "") d["confirm_time"] = timeStr()
    }

    fun withdraw(r: Req, owner: String, amount: Long): Rec {
        val w = rec("id" to GB.id(), "owner" to owner, "withdraw_no" to "GW${now()}${Store.nextId()}", "amount_cents" to amount, "fee_cents" to 0, "actual_amount_cents" to amount,
            "account_type" to r.int("account_type"), "account_name" to r.need("account_name"), "account_no" to r.need("account_no"), "bank_name" to r.str("bank_name"),
            "status" to 10, "status_text" to "审核中", "audit_time" to "", "pay_channel" to "", "pay_no" to "", "fail_reason" to "", "remark" to r.str("remark"),
            "invoice_url" to "", "invoice_status" to 0, "tax_cents" to 0, "create_time" to timeStr())
        GB.t("gbWithdraws") += w
        return rec("id" to w["id"], "withdraw_no" to w["withdraw_no"], "status" to 10)
    }
    fun withdraws(r: Req, owner: String) = GB.t("gbWithdraws").filter { it["owner"] == owner && (r.opt("status") == null || it["status"].toString() == r.opt("status")) &&
        inRange(it["create_time"], r, "start_date", "end_date") }.reversed().map { it - "owner" }

    fun commissions(pid: Any?) = GB.t("gbVerifies").filter { it["provider_id"] == pid }.map { v ->
        val m = GB.merchant(v["merchant_id"]); val st = if (v["status"] == 10) 20 else 40
        rec("id" to v["verify_id"], "commission_no" to "PC${v["verify_no"]}", "merchant_id" to m["id"], "merchant_name" to m["merchant_name"], "store_id" to v["store_id"],
            "order_id" to v["order_id"], "verify_amount_cents" to v["verify_amount_cents"], "provider_rate_bp" to v["provider_rate_bp"], "commission_cents" to v["provider_commission_cents"],
            "bearer" to 1, "bearer_text" to "平台承担", "status" to st, "status_text" to if (st == 20) "已结算" else "已冲正", "available_time" to v["verify_time"], "remark" to "",
            "create_time" to v["verify_time"])
    }
    fun wallet(pid: Any?): Rec {
        val income = commissions(pid).filter { it["status"] == 20 }.sumOf { GB.n(it["commission_cents"]) }
        val out = GB.t("gbWithdraws").filter { it["owner"] == "p$pid" && it["status"] != 60 }.sumOf { GB.n(it["amount_cents"]) }
        return rec("available_cents" to income - out, "pending_cents" to 0, "frozen_cents" to 0, "total_income_cents" to income, "total_withdraw_cents" to out)
    }
    fun merchantIds(pid: Any?) = GB.t("gpBindings").filter { it["provider_id"] == pid && it["status"] == 20 }.map { it["merchant_id"] }
    fun orderView(o: Rec): Rec {
        val m = GB.merchant(o["merchant_id"]); val v = GB.t("gbVerifies").firstOrNull { it["order_id"] == o["id"] }
        return rec("id" to o["id"], "order_no" to o["order_no"], "merchant_id" to m["id"], "merchant_name" to m["merchant_name"], "store_id" to o["store_id"],
            "store_name" to o["store_name"], "deal_id" to o["deal_id"], "quantity" to o["quantity"], "pay_amount_cents" to o["pay_amount_cents"],
            "refunded_amount_cents" to GB.t("gbRefunds").filter { it["order_id"] == o["id"] && it["status"] == 40 }.sumOf { GB.n(it["refund_amount_cents"]) },
            "provider_rate_bp" to (v?.get("provider_rate_bp") ?: 0), "provider_bearer" to 1, "status" to o["status"], "pay_time" to o["pay_time"],
            "complete_time" to o["complete_time"], "source" to "app", "buyer_no" to Store.users[o["uid"]]?.get("userNo"), "create_time" to o["create_time"])
    }
    fun merchantView(m: Rec, pid: Any?) = rec("id" to m["id"], "merchant_no" to m["merchant_no"], "merchant_name" to m["merchant_name"], "subject_type" to m["subject_type"],
        "company_name" to m["company_name"], "address" to m["address"], "contact_name" to m["contact_name"], "contact_mobile" to m["contact_mobile"], "province" to m["province"],
        "city" to m["city"], "district" to m["district"], "district_code" to m["district_code"], "audit_status" to m["audit_status"], "status" to m["status"],
        "store_count" to GB.t("gbStores").count { it["merchant_id"] == m["id"] },
        "commission_cents" to commissions(pid).filter { it["merchant_id"] == m["id"] && it["status"] == 20 }.sumOf { GB.n(it["commission_cents"]) },
        "bind_source" to if (GB.t("gpBindings").any { it["merchant_id"] == m["id"] && it["binding_type"] == 2 }) "draft" else "invite", "create_time" to m["create_time"])
    fun storeView(s: Rec) = rec("id" to s["id"], "merchant_id" to s["merchant_id"], "merchant_name" to GB.merchant(s["merchant_id"])["merchant_name"], "name" to s["name"],
        "store_code" to s["store_code"], "cover_url" to s["cover_url"], "province" to s["province"], "city" to s["city"], "district" to s["district"],
        "district_code" to s["district_code"], "address" to s["address"], "phone" to s["phone"], "business_status" to s["business_status"], "audit_status" to s["audit_status"],
        "bind_source" to (s["bind_source"] ?: "merchant"), "create_time" to s["create_time"])
}

fun groupBuyProviderRoutes() {
    val p = "/provider/groupbuy"
    Routes.post("$p/auth/send-code") { r -> val c = Accounts.sendCode(r.need("mobile")); rec("expires_in" to 300, "verify_code" to c["verifyCode"]) }
    Routes.post("$p/auth/register-with-app") { r ->
        val mobile = r.need("mobile"); Accounts.checkCode(mobile, r.need("sms_code"))
        if (!r.bool("agree_agreement")) fail("请同意服务商协议", 400)
        if (GB.t("gpAccounts").any { it["mobile"] == mobile }) fail("该手机号已注册服务商", 400)
        val code = r.need("region_code"); val q = Gpc.quota(code); if (GB.n(q["remaining"]) <= 0) fail("该区县名额已满", 400)
        val pv = rec("id" to GB.id(), "provider_no" to "P${Store.nextId()}", "provider_name" to r.need("provider_name"), "provider_type" to r.int("provider_type", 1),
            "contact_mobile" to mobile, "region_code" to code, "province" to q["province"], "city" to q["city"], "district" to q["district"], "audit_status" to 0, "status" to 1,
            "reject_reason" to "", "register_source" to "app", "user_id" to r.uidOrNull, "create_time" to timeStr())
        GB.t("gpProviders") += pv
        val a = rec("id" to GB.id(), "provider_id" to pv["id"], "name" to pv["provider_name"], "mobile" to mobile, "password" to r.need("password"), "role" to "owner",
            "status" to 1, "bound_app" to (r.uidOrNull != null), "last_login_time" to "")
        GB.t("gpAccounts") += a; Gpc.auth(a)
    }
    Routes.post("$p/auth/login") { r ->
        val a = GB.t("gpAccounts").firstOrNull { it["mobile"] == r.need("account") && it["password"] == r.need("password") } ?: fail("账号或密码错误", 400)
        if (a["status"] != 1) fail("账号已停用", 403); Gpc.auth(a)
    }
    Routes.post("$p/auth/login-sms") { r ->
        Accounts.checkCode(r.need("mobile"), r.need("sms_code"))
        Gpc.auth(GB.t("gpAccounts").firstOrNull { it["mobile"] == r.need("mobile") && it["status"] == 1 } ?: fail("该手机号未注册服务商", 404))
    }
    Routes.post("$p/auth/login-app") { r ->
        val pv = GB.t("gpProviders").firstOrNull { it["user_id"] == r.uid } ?: fail("当前账号未注册服务商", 404)
        Gpc.auth(GB.t("gpAccounts").first { it["provider_id"] == pv["id"] && it["role"] == "owner" })
    }
    Routes.post("$p/auth/reset-password") { r ->
        Accounts.checkCode(r.need("mobile"), r.need("sms_code"))
        (GB.t("gpAccounts").firstOrNull { it["mobile"] == r.need("mobile") } ?: fail("该手机号未注册服务商", 404))["password"] = r.need("new_password"); null
    }
    Routes.post("$p/me/password") { r ->
        val a = Gbc.session(r, "provider"); if (a["password"] != r.need("old_password")) fail("原密码错误", 400); a["password"] = r.need("new_password"); null
    }
    Routes.post("$p/auth/logout") { r -> GB.t("gbTokens").removeAll { it["token"] == r.token }; null }
    Routes.get("$p/me") { r ->
        val a = Gbc.session(r, "provider"); val pv = Gpc.p(r)
        rec("provider" to Gpc.info(pv), "account" to Gbc.summary(a), "wallet" to Gpc.wallet(pv["id"]), "region" to Gpc.region(pv), "role" to a["role"],
            "audit_status" to pv["audit_status"], "reject_reason" to "", "agreement_version" to "1.0", "commission_rate_bp" to 30, "commission_rate_source" to "default",
            "default_commission_rate_bp" to 30, "settle_days" to 1, "min_settle_cents" to 100)
    }
    Routes.get("$p/regions") { r ->
        val parent = r.str("parent_code")
        rec("list" to Store.seedList("groupbuy_regions").filter { it["parent_code"].toString() == parent }.map { reg ->
            if (GB.n(reg["level"]) == 3L) reg + Gpc.quota(reg["code"].toString()).let { mapOf("quota_open" to true, "max_providers" to it["max_providers"], "occupied" to it["occupied"], "remaining" to it["remaining"]) } else reg
        })
    }
    Routes.get("$p/regions/quota") { r -> Gpc.quota(r.need("region_code")) }
    Routes.get("$p/regions/check") { r -> Gpc.quota(r.need("region_code"), Gpc.p(r)) }
    Routes.get("$p/region") { r -> val pv = Gpc.p(r); val q = Gpc.quota(pv["region_code"].toString()); rec("region" to Gpc.region(pv), "max" to q["max_providers"], "occupied" to q["occupied"]) }
    fun applyData(pv: Rec) = rec("provider" to Gpc.info(pv), "apply" to pv + mapOf("legal_id_no_masked" to pv["legal_id_no"]?.toString()?.let { it.take(3) + "****" + it.takeLast(4) },
        "settlement_account_no_masked" to pv["settlement_account_no"]?.toString()?.let { "****" + it.takeLast(4) }, "agreement_agreed_at" to pv["audit_time"]),
        "region" to Gpc.region(pv), "agreement" to rec("title" to "服务商合作协议", "version" to "1.0", "url" to "/agreement/groupbuy-provider"))
    Routes.get("$p/apply") { r -> applyData(Gpc.p(r)) }
    // The platform's audit is a plain stand-in: an application with its main fields filled passes.
    Routes.post("$p/apply") { r ->
        val pv = Gpc.p(r)
        for (k in listOf("contact_name", "contact_mobile")) r.need(k)
        r.body.keys.forEach { k -> if (k != "region_code") pv[k] = r.any(k) }
        pv["audit_status"] = 30; pv["audit_time"] = timeStr(); null
    }
    Routes.post("$p/profile/bind-app") { r ->
        val pv = Gpc.p(r); Accounts.checkCode(r.need("mobile"), r.need("sms_code"))
        val u = Accounts.byPhone(r.need("mobile")) ?: fail("该手机号未注册 App 账号", 404)
        pv["user_id"] = u["userId"]; Gbc.session(r, "provider")["bound_app"] = true
        rec("user_id" to u["userId"], "user_no" to u["userNo"], "nickname" to u["nickname"], "realname_ok" to (u["auth"] == "1"))
    }
    fun orders(pid: Any?) = GB.t("gbOrders").filter { it["merchant_id"] in Gpc.merchantIds(pid) }
    Routes.get("$p/dashboard/overview") { r ->
        val pv = Gpc.p(r); val os = orders(pv["id"]).filter { it["pay_time"].toString().isNotBlank() }; val cs = Gpc.commissions(pv["id"])
        rec("merchant_count" to Gpc.merchantIds(pv["id"]).size, "store_count" to GB.t("gbStores").count { it["merchant_id"] in Gpc.merchantIds(pv["id"]) },
            "pending_bindings" to GB.t("gpBindings").count { it["provider_id"] == pv["id"] && it["status"] == 10 },
            "pending_releases" to GB.t("gpBindings").count { it["provider_id"] == pv["id"] && it["release_requested"] == true && it["status"] == 20 },
            "gmv_cents" to os.sumOf { GB.n(it["pay_amount_cents"]) },
            "refunded_cents" to GB.t("gbRefunds").filter { it["merchant_id"] in Gpc.merchantIds(pv["id"]) && it["status"] == 40 }.sumOf { GB.n(it["refund_amount_cents"]) },
            "verify_amount_cents" to cs.filter { it["status"] == 20 }.sumOf { GB.n(it["verify_amount_cents"]) }, "commission_pending_cents" to 0,
            "commission_settled_cents" to cs.filter { it["status"] == 20 }.sumOf { GB.n(it["commission_cents"]) }, "commission_frozen_cents" to 0,
            "commission_pending_orders" to 0, "wallet" to Gpc.wallet(pv["id"]), "wallet_pending_cents" to 0)
    }
    Routes.get("$p/dashboard/trend") { r ->
        val pv = Gpc.p(r); val days = r.int("days", 30).coerceIn(1, 366); val os = orders(pv["id"]); val cs = Gpc.commissions(pv["id"])
        rec("days" to days, "list" to (days - 1 downTo 0).map { timeStr(now() - it * 86_400_000L).take(10) }.map { d ->
            val paid = os.filter { it["pay_time"].toString().startsWith(d) }; val c = cs.filter { it["create_time"].toString().startsWith(d) && it["status"] == 20 }
            rec("date" to d, "order_count" to paid.size, "gmv_cents" to paid.sumOf { GB.n(it["pay_amount_cents"]) },
                "refund_cents" to GB.t("gbRefunds").filter { it["merchant_id"] in Gpc.merchantIds(pv["id"]) && it["status"] == 40 && it["success_time"].toString().startsWith(d) }.sumOf { GB.n(it["refund_amount_cents"]) },
                "verify_count" to c.size, "verify_amount_cents" to c.sumOf { GB.n(it["verify_amount_cents"]) }, "commission_cents" to c.sumOf { GB.n(it["commission_cents"]) })
        })
    }
    Routes.get("$p/notices") { r ->
        val pv = Gpc.p(r)
        rec("list" to GB.t("gpBindings").filter { it["provider_id"] == pv["id"] && (it["status"] == 10 || it["release_requested"] == true) }.reversed().map {
            rec("type" to if (it["status"] == 10) "binding_pending" else "release_request", "title" to if (it["status"] == 10) "商家申请绑定" else "商家申请解绑",
                "content" to "${it["merchant_name"]}", "biz_id" to it["id"], "readonly" to false, "create_time" to it["create_time"])
        })
    }
    fun myMerchant(r: Req): Rec { val pv = Gpc.p(r); val id = r.need("id"); if (id !in Gpc.merchantIds(pv["id"]).map { it.toString() }) fail("商家不存在", 404); return GB.merchant(id) }
    Routes.get("$p/merchants") { r ->
        val pv = Gpc.p(r); val kw = r.str("keyword")
        GB.page(r, Gpc.merchantIds(pv["id"]).map { GB.merchant(it) }.filter { (kw.isBlank() || it["merchant_name"].toString().contains(kw)) &&
            (r.opt("audit_status") == null || it["audit_status"].toString() == r.opt("audit_status")) && (r.opt("district_code") == null || it["district_code"] == r.opt("district_code")) }
            .map { Gpc.merchantView(it, pv["id"]) })
    }
    Routes.get("$p/merchants/{id}") { r ->
        val m = myMerchant(r); val pv = Gpc.p(r); val b = GB.t("gpBindings").last { it["merchant_id"] == m["id"] && it["status"] == 20 }
        rec("merchant" to Gpc.merchantView(m, pv["id"]), "store_count" to GB.t("gbStores").count { it["merchant_id"] == m["id"] }, "commission_pending_cents" to 0,
            "commission_settled_cents" to Gpc.commissions(pv["id"]).filter { it["merchant_id"] == m["id"] && it["status"] == 20 }.sumOf { GB.n(it["commission_cents"]) },
            "binding" to rec("id" to b["id"], "status" to b["status"], "bound_at" to b["bound_at"], "lock_until" to b["lock_until"], "region_code" to b["region_code"], "rate_bp" to b["commission_rate_bp"]))
    }
    Routes.get("$p/merchants/{id}/stores") { r -> val m = myMerchant(r); val l = GB.t("gbStores").filter { it["merchant_id"] == m["id"] }.map { Gpc.storeView(it) }; rec("list" to l, "total" to l.size, "page" to 1, "page_size" to l.size) }
    Routes.get("$p/merchants/{id}/orders") { r -> val m = myMerchant(r); GB.page(r, GB.t("gbOrders").filter { it["merchant_id"] == m["id"] && (r.opt("status") == null || it["status"].toString() == r.opt("status")) }.reversed().map { Gpc.orderView(it) }) }
    Routes.get("$p/merchants/{id}/commissions") { r -> val m = myMerchant(r); GB.page(r, Gpc.commissions(Gpc.p(r)["id"]).filter { it["merchant_id"] == m["id"] && (r.opt("status") == null || it["status"].toString() == r.opt("status")) }.reversed()) }
    Routes.get("$p/stores") { r ->
        val pv = Gpc.p(r); val kw = r.str("keyword")
        GB.page(r, GB.t("gbStores").filter { it["merchant_id"] in Gpc.merchantIds(pv["id"]) && (kw.isBlank() || it["name"].toString().contains(kw)) &&
            (r.opt("district_code") == null || it["district_code"] == r.opt("district_code")) && (r.opt("business_status") == null || it["business_status"].toString() == r.opt("business_status")) }.map { Gpc.storeView(it) })
    }
    Routes.get("$p/orders") { r ->
        val pv = Gpc.p(r)
        GB.page(r, orders(pv["id"]).filter { (r.opt("status") == null || it["status"].toString() == r.opt("status")) && (r.opt("store_id") == null || it["store_id"] == r.opt("store_id")) &&
            (r.opt("order_no") == null || it["order_no"].toString().contains(r.str("order_no"))) && inRange(it["create_time"], r, "start_date", "end_date") }.reversed().map { Gpc.orderView(it) })
    }
    Routes.get("$p/orders/{id}") { r -> rec("order" to Gpc.orderView(orders(Gpc.p(r)["id"]).firstOrNull { it["id"] == r.need("id") } ?: fail("订单不存在", 404))) }

    // ---- accounts ----
    fun owner(r: Req): Rec { val a = Gbc.session(r, "provider"); if (a["role"] != "owner") fail("仅主账号可操作", 403); return a }
    Routes.get("$p/accounts") { r -> val pv = Gpc.p(r); rec("list" to GB.t("gpAccounts").filter { it["provider_id"] == pv["id"] && it["status"] != -1 }.map { Gbc.summary(it) }) }
    Routes.post("$p/accounts") { r ->
        val a = owner(r); if (GB.t("gpAccounts").any { it["mobile"] == r.need("mobile") }) fail("手机号已存在", 400)
        GB.t("gpAccounts") += rec("id" to GB.id(), "provider_id" to a["provider_id"], "name" to r.need("name"), "mobile" to r.need("mobile"), "password" to r.need("password"),
            "role" to r.str("role", "staff"), "status" to 1, "bound_app" to false, "last_login_time" to ""); null
    }
    fun acc(r: Req): Rec { val a = owner(r); return GB.t("gpAccounts").firstOrNull { it["id"] == r.need("id") && it["provider_id"] == a["provider_id"] } ?: fail("账号不存在", 404) }
    Routes.put("$p/accounts/{id}") { r -> val x = acc(r); listOf("name", "role", "password").forEach { k -> r.opt(k)?.let { x[k] = it } }; r.opt("status")?.let { x["status"] = r.int("status") }; null }
    Routes.delete("$p/accounts/{id}") { r -> val x = acc(r); if (x["role"] == "owner") fail("不能删除主账号", 400); x["status"] = -1; GB.t("gbTokens").removeAll { it["account_id"] == x["id"] }; null }

    // ---- invites and bindings ----
    Routes.get("$p/invites") { r ->
        val pv = Gpc.p(r)
        GB.t("gpInvites").filter { it["provider_id"] == pv["id"] }.forEach { if (it["status"] == 10 && it["expire_time"].toString() < timeStr()) it["status"] = 30 }
        GB.page(r, GB.t("gpInvites").filter { it["provider_id"] == pv["id"] && (r.opt("status") == null || it["status"].toString() == r.opt("status")) }.reversed())
    }
    Routes.post("$p/invites") { r ->
        val pv = Gpc.p(r); if (pv["audit_status"] != 30) fail("服务商审核通过后才能邀请商家", 400)
        val i = rec("id" to GB.id(), "provider_id" to pv["id"], "code" to Store.newToken().take(8).uppercase(), "region_code" to pv["region_code"], "merchant_id" to "",
            "max_uses" to r.int("max_uses", 1), "used_count" to 0, "status" to 10, "expire_time" to timeStr(now() + r.int("expire_days", 7) * 86_400_000L), "create_time" to timeStr())
        GB.t("gpInvites") += i; i - "provider_id"
    }
    Routes.post("$p/invites/{id}/revoke") { r -> (GB.t("gpInvites").firstOrNull { it["id"] == r.need("id") && it["provider_id"] == Gpc.p(r)["id"] } ?: fail("邀请不存在", 404))["status"] = 40; null }
    Routes.get("$p/bindings") { r -> val pv = Gpc.p(r); GB.page(r, GB.t("gpBindings").filter { it["provider_id"] == pv["id"] && (r.opt("status") == null || it["status"].toString() == r.opt("status")) }.reversed()
        .map { it + ("initiator" to if (it["initiator"] == "1") "provider" else "merchant") }) }
    fun binding(r: Req) = GB.t("gpBindings").firstOrNull { it["id"] == r.need("id") && it["provider_id"] == Gpc.p(r)["id"] } ?: fail("绑定不存在", 404)
    // Confirming a pending binding binds; confirming a merchant's release request releases.
    Routes.post("$p/bindings/{id}/confirm") { r ->
        val b = binding(r)
        when {
            b["status"] == 10 -> Gpc.activate(b)
            b["release_requested"] == true -> { b["status"] = 30; b["released_at"] = timeStr(); b["release_requested"] = false; GB.merchant(b["merchant_id"])["provider_id"] = null }
            else -> fail("绑定已处理", 400)
        }; null
    }
    Routes.post("$p/bindings/{id}/reject") { r ->
        val b = binding(r)
        if (b["status"] == 10) b["status"] = 40 else if (b["release_requested"] == true) b["release_requested"] = false else fail("绑定已处理", 400)
        b["release_reason"] = r.str("reason"); null
    }

    // ---- drafts: a merchant's application prepared by the provider, confirmed by the merchant's SMS code ----
    fun draft(r: Req) = GB.t("gpDrafts").firstOrNull { it["id"] == r.need("id") && it["provider_id"] == Gpc.p(r)["id"] } ?: fail("草稿不存在", 404)
    fun sms(d: Rec) = Accounts.sendCode(d["contact_mobile"].toString()).let { d["sms_sent"] = true; d["sms_expire_seconds"] = 300; d["test_code"] = it["verifyCode"]; d["sms_error"] = "" }
    Routes.get("$p/merchants/drafts") { r ->
        val pv = Gpc.p(r); val kw = r.str("keyword")
        GB.page(r, GB.t("gpDrafts").filter { it["provider_id"] == pv["id"] && (r.opt("status") == null || it["status"].toString() == r.opt("status")) &&
            (kw.isBlank() || it["merchant_name"].toString().contains(kw) || it["contact_mobile"].toString().contains(kw)) }.reversed().map { Gpc.draftView(it) })
    }
    Routes.get("$p/merchants/drafts/{id}") { r -> Gpc.draftView(draft(r)) }
    Routes.post("$p/merchants/drafts") { r ->
        val pv = Gpc.p(r); if (pv["audit_status"] != 30) fail("服务商审核通过后才能代提交", 400)
        val dc = r.need("district_code"); val q = Gpc.regionName(dc); val city = Gpc.regionName(q?.get("parent_code"))
        val d = rec("id" to GB.id(), "provider_id" to pv["id"], "merchant_name" to r.need("merchant_name"), "contact_mobile" to r.need("contact_mobile"),
            "region_code" to pv["region_code"], "city_name" to city?.get("name"), "district_code" to dc, "district_name" to q?.get("name"), "status" to 10, "merchant_id" to null,
            "expire_time" to timeStr(now() + 7 * 86_400_000L), "confirm_time" to "", "submit_time" to "", "reject_reason" to "", "claim_token" to Store.newToken(),
            "create_time" to timeStr(), "qualification" to r.any("qualification"), "stores" to r.any("stores"))
        GB.t("gpDrafts") += d; sms(d); Gpc.draftView(d)
    }
    Routes.post("$p/merchants/drafts/{id}/resend") { r -> val d = draft(r); if (d["status"] != 10) fail("草稿已处理", 400); sms(d); Gpc.draftView(d) }
    Routes.post("$p/merchants/drafts/{id}/cancel") { r -> val d = draft(r); if (d["status"] != 10 && d["status"] != 20) fail("草稿已处理", 400); d["status"] = 40; d["reject_reason"] = r.str("reason"); null }
    Routes.post("$p/merchants/drafts/{id}/confirm-submit") { r ->
        val d = draft(r); if (d["status"] != 10) fail("草稿已处理", 400)
        Accounts.checkCode(d["contact_mobile"].toString(), r.need("code")); Gpc.submitDraft(d); Gpc.draftView(d)
    }
    // Once the merchant has confirmed it through the claim link, the provider submits it.
    Routes.post("$p/merchants/drafts/{id}/submit") { r -> val d = draft(r); if (d["status"] != 20) fail("商家尚未确认", 400); Gpc.submitDraft(d); Gpc.draftView(d) }

    // ---- money ----
    Routes.get("$p/wallet") { r ->
        val pv = Gpc.p(r)
        rec("wallet" to Gpc.wallet(pv["id"]), "debt_flag" to 0, "min_settle_cents" to 100, "settlement_account" to rec("bank_name" to pv["settlement_bank_name"],
            "branch" to pv["settlement_branch"], "account_name" to pv["settlement_account_name"], "account_no" to pv["settlement_account_no"]),
            "withdraw_min_cents" to 100, "withdraw_max_cents" to 5_000_000, "withdraw_daily_limit" to 3, "withdraw_fee_bp" to 0)
    }
    Routes.get("$p/settlement-account") { r ->
        val pv = Gpc.p(r); val changes = GB.t("gpSettleChanges").filter { it["provider_id"] == pv["id"] }
        rec("current" to rec("bank_name" to pv["settlement_bank_name"], "branch" to pv["settlement_branch"], "account_name" to pv["settlement_account_name"],
            "account_no_masked" to pv["settlement_account_no"]?.toString()?.let { "****" + it.takeLast(4) }, "update_time" to pv["settlement_update_time"]),
            "pending" to null, "history" to changes.reversed(), "can_submit" to true)
    }
    // A settlement account change passes the stand-in review at once.
    Routes.post("$p/settlement-account") { r ->
        val pv = Gpc.p(r)
        pv["settlement_bank_name"] = r.need("bank_name"); pv["settlement_branch"] = r.str("branch"); pv["settlement_account_name"] = r.need("account_name")
        pv["settlement_account_no"] = r.need("account_no"); pv["settlement_update_time"] = timeStr()
        GB.t("gpSettleChanges") += rec("id" to GB.id(), "provider_id" to pv["id"], "bank_name" to pv["settlement_bank_name"], "branch" to pv["settlement_branch"],
            "account_name" to pv["settlement_account_name"], "account_no_masked" to "****" + r.str("account_no").takeLast(4), "remark" to r.str("remark"),
            "status" to 20, "reject_reason" to "", "review_time" to timeStr(), "create_time" to timeStr()); null
    }
    Routes.get("$p/wallet/records") { r ->
        val pv = Gpc.p(r); var bal = 0L
        val l = (Gpc.commissions(pv["id"]).filter { it["status"] == 20 }.map { rec("biz_type" to 1, "biz_type_text" to "佣金入账", "biz_no" to it["commission_no"], "amount_cents" to GB.n(it["commission_cents"]), "create_time" to it["create_time"]) } +
            GB.t("gbWithdraws").filter { it["owner"] == "p${pv["id"]}" }.map { rec("biz_type" to 2, "biz_type_text" to "提现", "biz_no" to it["withdraw_no"], "amount_cents" to -GB.n(it["amount_cents"]), "create_time" to it["create_time"]) })
            .sortedBy { it["create_time"].toString() }.mapIndexed { i, x -> bal += GB.n(x["amount_cents"]); x + mapOf("id" to "${i + 1}", "available_change_cents" to x["amount_cents"], "available_after" to bal,
                "pending_change_cents" to 0, "frozen_change_cents" to 0, "pending_after" to 0, "frozen_after" to 0, "remark" to "") }
        GB.page(r, l.filter { (r.opt("biz_type") == null || it["biz_type"].toString() == r.opt("biz_type")) && inRange(it["create_time"], r, "start_date", "end_date") }.reversed())
    }
    Routes.get("$p/commissions") { r ->
        GB.page(r, Gpc.commissions(Gpc.p(r)["id"]).filter { (r.opt("status") == null || it["status"].toString() == r.opt("status")) &&
            (r.opt("merchant_id") == null || it["merchant_id"] == r.opt("merchant_id")) && inRange(it["create_time"], r, "start_date", "end_date") }.reversed())
    }
    Routes.get("$p/commissions/summary") { r ->
        val cs = Gpc.commissions(Gpc.p(r)["id"])
        rec("pending_cents" to 0, "settled_cents" to cs.filter { it["status"] == 20 }.sumOf { GB.n(it["commission_cents"]) }, "cancelled_cents" to 0,
            "reversed_cents" to cs.filter { it["status"] == 40 }.sumOf { GB.n(it["commission_cents"]) }, "frozen_cents" to 0, "total_count" to cs.size)
    }
    fun settlements(pid: Any?) = Gpc.commissions(pid).filter { it["status"] == 20 }.groupBy { it["create_time"].toString().take(10) }.map { (day, l) ->
        rec("id" to "p$pid-${day.replace("-", "")}", "settlement_no" to "PS$pid${day.replace("-", "")}", "status" to 10, "status_text" to "已结算", "period_start" to "$day 00:00:00",
            "period_end" to "$day 23:59:59", "commission_amount_cents" to l.sumOf { GB.n(it["commission_cents"]) }, "adjust_amount_cents" to 0,
            "settle_amount_cents" to l.sumOf { GB.n(it["commission_cents"]) }, "settle_time" to l.last()["create_time"], "remark" to "", "rows" to l)
    }.reversed()
    Routes.get("$p/settlements") { r -> GB.page(r, settlements(Gpc.p(r)["id"]).filter { r.opt("status") == null || it["status"].toString() == r.opt("status") }.map { it - "rows" }) }
    Routes.get("$p/settlements/{id}") { r ->
        val s = settlements(Gpc.p(r)["id"]).firstOrNull { it["id"] == r.need("id") } ?: fail("结算单不存在", 404)
        rec("settlement" to (s - "rows"), "list" to GB.recs(s["rows"]).map { c -> rec("id" to c["id"], "commission_id" to c["id"], "commission_no" to c["commission_no"],
            "merchant_id" to c["merchant_id"], "merchant_name" to c["merchant_name"], "order_id" to c["order_id"], "verify_amount_cents" to c["verify_amount_cents"],
            "provider_rate_bp" to c["provider_rate_bp"], "amount_cents" to c["commission_cents"], "settle_type" to 1, "bearer" to 1, "create_time" to c["create_time"]) })
    }
    Routes.post("$p/withdraws") { r ->
        val pv = Gpc.p(r); val amount = r.long("amount_cents")
        if (amount < 100) fail("提现金额不能低于 1 元", 400)
        if (amount > GB.n(Gpc.wallet(pv["id"])["available_cents"])) fail("可提现余额不足", 400)
        Gpc.withdraw(r, "p${pv["id"]}", amount)
    }
    Routes.get("$p/withdraws") { r -> GB.page(r, Gpc.withdraws(r, "p${Gpc.p(r)["id"]}")) }
    fun myW(r: Req) = GB.t("gbWithdraws").firstOrNull { it["id"] == r.need("id") && it["owner"] == "p${Gpc.p(r)["id"]}" } ?: fail("提现单不存在", 404)
    Routes.get("$p/withdraws/{id}") { r -> rec("withdraw" to myW(r) - "owner") }
    Routes.post("$p/withdraws/{id}/invoice") { r -> val w = myW(r); w["invoice_url"] = r.need("invoice_url"); w["invoice_status"] = 1; null }
}
