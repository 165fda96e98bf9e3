// Part of the stand-in for the app's backend (stubs/server): paid services (VIP, real-name fee,
// number mall). Wallet balance pays at once; the payment channels are a plain stand-in: their
// orders are created unpaid and stay unpaid.
package com.telravo.stub

object Orders {
    /** An unpaid order; nothing here ever marks it paid. */
    fun create(uid: String, kind: String, amountCents: Long, payMethod: String, extra: Map<String, Any?> = emptyMap()): Rec {
        val no = "${kind.uppercase()}${System.currentTimeMillis()}${Store.nextId()}"
        val o = rec("id" to Store.nextId(), "merchant_order_no" to no, "merchantOrderNo" to no, "uid" to uid, "kind" to kind,
            "amount_cents" to amountCents, "amountCents" to amountCents, "amount" to amountCents / 100.0,
            "status" to "unpaid", "paid" to false, "pay_method" to payMethod, "payMethod" to payMethod,
            "pay_payload" to "", "expire_time" to timeStr(now() + 15 * 60_000), "create_time" to timeStr()) 
        o.putAll(extra)
        Store.table("orders") += o
        return o
    }
    /** The balance channel: [o] is paid from its owner's wallet at once and applied. */
    fun payFromBalance(o: Rec, title: String): Rec {
        Wallet.move(o["uid"].toString(), -(o["amount_cents"] as Long), o["kind"].toString(), title, orderNo = o["merchant_order_no"].toString())
        o["paid"] = true; o["status"] = "paid"; Wallet.applyPaid(o)
        return o
    }

    /** What a paid pretty-number or real-name order does (Wallet.applyPaid hands them here). */
    fun applied(o: Rec) {
        val u = Store.users[o["uid"].toString()] ?: return
        when (o["kind"]) {
            "number" -> o["group_id"]?.let { Groups.get(it.toString())["groupNo"] = o["number"] }
                ?: run { u["userNo"] = o["number"]; u["isPrettyNumber"] = true }
            "realname" -> Store.table("realname").lastOrNull { it["user_id"] == u["userId"] && it["status"] == 0 }?.let { rn ->
                rn["status"] = 1; rn["status_text"] = "已认证"; rn["update_time"] = timeStr()
                u["name"] = rn["real_name"]; u["idCard"] = rn["id_card_no"]; u["auth"] = "1"; u["authLabel"] = "已认证"
            }
        }
    }

    fun find(uid: String, no: String): Rec = Store.table("orders").firstOrNull { it["merchant_order_no"] == no && it["uid"] == uid } ?: fail("订单不存在", 404)
}

fun payRoutes() {
    // ---- VIP ----
    Routes.get("/vip/packages") { Store.seedList("vip_packages").sortedBy { (it["sort"] as? Number)?.toInt() ?: 0 } }
    Routes.get("/vip/me") { r ->
        val u = Mine.info(r.uid)
        val step = (Store.seed["vip_exp_step"] as? Number)?.toLong() ?: 100L
        val exp = (u["vipExp"] as? Number)?.toLong() ?: 0L
        rec("is_vip" to (u["isVip"] == true && u["vipExpired"] != true), "vip_level" to u["vipLevel"], "vip_exp" to exp,
            "vip" to Store.table("orders").lastOrNull { it["uid"] == r.uid && it["kind"] == "vip" && it["paid"] == true }?.let {
                rec("id" to it["merchant_order_no"], "package_id" to ((it["package"] as Map<*, *>)["id"].toString().toLongOrNull() ?: 0L),
                    "start_time" to it["create_time"], "expire_time" to timeStr((u["vipExpireAt"] as Number).toLong()), "source" to "order",
                    "source_order_no" to it["merchant_order_no"])
            },
            "vip_level_info" to rec("exp" to exp, "level" to u["vipLevel"], "exp_step" to step, "current_exp" to exp % step,
                "next_level_exp" to step, "progress" to (exp % step).toDouble() / step, "is_max" to false))
    }
    Routes.get("/vip/permissions") { r ->
        val s = Store.seedObj("system_settings")
        val vip = Mine.info(r.uid).let { it["isVip"] == true && it["vipExpired"] != true }
        val limit = s["vip_limit_enabled"] == true
        rec("is_vip" to vip, "vip_limit_enabled" to limit,
            "can_voice_call" to (!limit || vip || s["non_vip_voice_call_disabled"] != true),
            "can_video_call" to (!limit || vip || s["non_vip_video_call_disabled"] != true),
            "can_view_read_receipt" to (!limit || vip), "max_group_count" to if (!limit) 0 else if (vip) s["vip_max_group_count"] ?: 500 else 3)
    }
    Routes.post("/vip/orders") { r ->
        val pkg = Store.seedList("vip_packages").firstOrNull { it["id"].toString() == r.need("package_id") } ?: fail("套餐不存在", 404)
        val cents = Math.round(((pkg["price"] as Number).toDouble()) * 100)
        if (r.str("pay_method") == "balance" && Wallet.cents(r.uid) < cents) fail("余额不足", 400)
        val o = Orders.create(r.uid, "vip", cents, r.str("pay_method"), mapOf("package" to pkg))
        if (r.str("pay_method") == "balance") Orders.payFromBalance(o, "开通会员") else o
    }

    // ---- real name ----
    Routes.get("/my/realname") { r ->
        val rn = Store.table("realname").lastOrNull { it["user_id"] == r.uid } ?: rec("status" to -1, "status_text" to "未认证", "msg" to "未认证")
        val pending = Store.table("orders").lastOrNull { it["uid"] == r.uid && it["kind"] == "realname" && it["paid"] == false }
        rn + ("pending_pay" to pending?.let { rec("order_no" to it["merchant_order_no"], "amount" to it["amount"], "amount_cents" to it["amount_cents"],
            "create_time" to it["create_time"], "expire_at" to it["expire_time"]) })
    }
    Routes.post("/realname/orders") { r ->
        val fee = (Store.seed["realname_fee_cents"] as? Number)?.toLong() ?: 100L
        Orders.create(r.uid, "realname", fee, r.str("pay_method"))
    }
    Routes.get("/realname/orders/{no}") { r -> Orders.find(r.uid, r.need("no")) }
    Routes.post("/realname/revoke") { r ->
        val rn = Store.table("realname").lastOrNull { it["user_id"] == r.uid && it["status"] == 1 } ?: fail("当前未实名认证", 400)
        rn["status"] = 3; rn["status_text"] = "已注销"; rn["revoke_time"] = timeStr(); rn["revoke_reason"] = r.str("mode")
        val u = r.user
        u["auth"] = "0"; u["authLabel"] = "未认证"; u["name"] = ""; u["idCard"] = ""; null
    }

    // ---- face check (the cloud identity service): a plain stand-in. The identity sent waits as a
    // pending real name; the face page passes whoever opens it, and the fee order then makes it count.
    fun face(r: Req) = Store.table("realname").lastOrNull { it["user_id"] == r.uid && it["certify_id"] == r.need("certify_id") } ?: fail("认证不存在", 404)
    Routes.post("/app/face") { r ->
        val id = "FACE${now()}${Store.nextId()}"
        Store.table("realname") += rec("id" to Store.nextId().toString(), "user_id" to r.uid, "real_name" to r.need("cert_name"),
            "id_card_no" to r.need("cert_no"), "front_image" to r.str("front_image"), "back_image" to r.str("back_image"), "certify_id" to id,
            "status" to 0, "status_text" to "待支付", "create_time" to timeStr(), "update_time" to timeStr())
        rec("certify_id" to id, "outer_order_no" to id)
    }
    Routes.post("/app/face/verify") { r ->
        val id = face(r)["certify_id"]
        rec("certify_id" to id, "certify_url" to "http://${r.call.request.headers["Host"]}/h5/face?certify_id=$id")
    }
    Routes.post("/app/face/query") { r ->
        val id = face(r)["certify_id"]
        rec("certify_id" to id, "passed" to true, "need_pay" to true, "amount_cents" to ((Store.seed["realname_fee_cents"] as? Number)?.toLong() ?: 100L))
    }

    // ---- number mall ----
    fun items(r: Req) = Store.seedList("number_mall_items").map { it.apply {
        if (Store.table("orders").any { o -> o["kind"] == "number" && o["item_id"].toString() == it["id"].toString() && o["paid"] == true }) put("sale_status", "sold")
    } }
    Routes.get("/number_mall/items") { r ->
        val kw = r.str("keyword"); val type = r.str("type"); val cat = r.str("category")
        val list = items(r).filter {
            (type.isBlank() || it["number_type"] == type) && (cat.isBlank() || it["category"] == cat || it["tag_id"] == cat) &&
                (kw.isBlank() || it["number"].toString().contains(kw))
        }
        r.listPage(list)
    }
    Routes.get("/number_mall/tags") { rec("list" to Store.seedList("number_mall_tags")) }
    Routes.post("/number_mall/orders") { r ->
        val item = items(r).firstOrNull { it["id"].toString() == r.need("item_id") } ?: fail("号码不存在", 404)
        if (item["sale_status"] != "available") fail("号码已售出", 400)
        val cents = (item["price_cents"] as Number).toLong(); val balance = r.str("pay_method", "balance") == "balance"
        if (balance && Wallet.cents(r.uid) < cents) fail("余额不足", 400)
        val o = Orders.create(r.uid, "number", cents, r.str("pay_method", "balance"),
            mapOf("item_id" to item["id"], "number" to item["number"], "number_type" to item["number_type"], "group_id" to r.opt("group_id"), "item" to item))
        if (balance) Orders.payFromBalance(o, "购买靓号") else o
    }
    Routes.get("/number_mall/orders") { r ->
        val st = r.str("status")
        r.listPage(Store.table("orders").filter { it["uid"] == r.uid && it["kind"] == "number" && (st.isBlank() || it["status"] == st) }.reversed())
    }
    Routes.get("/number_mall/orders/{no}") { r -> Orders.find(r.uid, r.need("no")) }
}
