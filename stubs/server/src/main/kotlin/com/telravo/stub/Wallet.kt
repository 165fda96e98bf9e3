// Part of the stand-in for the app's backend (stubs/server): /wallet/* (WalletApi): balances in
// cents that move between the server's users, records, withdrawals, payment accounts, group
// rewards and coins. Recharge orders are created unpaid and stay unpaid (StubServer.markPaid is
// for tests).
package com.telravo.stub

import kotlin.math.abs

object Wallet {
    fun yuan(cents: Long) = "%.2f".format(cents / 100.0)
    fun cents(uid: String, key: String = "balance") = (Store.users[uid]?.get(key) as? Number)?.toLong() ?: 0L

    /** Moves [delta] cents in or out of [uid]'s balance and writes the record; refuses to go below zero. */
    fun move(uid: String, delta: Long, type: String, title: String, remark: String = "", related: String? = null,
             groupId: String? = null, detail: Map<String, Any?>? = null, orderNo: String = ""): Rec {
        val u = Store.users[uid] ?: fail("用户不存在", 404)
        val after = cents(uid) + delta
        if (after < 0) fail("余额不足", 400)
        u["balance"] = after
        val other = related?.let { Store.users[it] }
        val rec = rec("id" to Store.nextId(), "uid" to uid, "user_id" to uid.toLongOrNull(), "amount" to delta,
            "action_type" to if (delta >= 0) 1 else 2, "type" to if (delta >= 0) "income" else "expense",
            "transaction_type" to type, "title" to title, "remark" to remark.ifBlank { title }, "out_trade_no" to orderNo, "order_no" to orderNo,
            "related_user_id" to (related?.toLongOrNull() ?: 0), "related_user_name" to (other?.get("nickname") ?: ""),
            "related_user_no" to (other?.get("userNo") ?: ""), "related_user_avatar" to (other?.get("portrait") ?: ""),
            "group_id" to groupId?.toLongOrNull(), "group_name" to groupId?.let { Store.table("groups").firstOrNull { g -> g["groupId"] == it }?.get("groupName") },
            "balance_after" to after, "transaction_detail" to detail, "create_time" to timeStr())
        Store.table("walletRecords") += rec
        return rec
    }

    /** A payment by the caller: checks the pay password (when one is set or sent), then takes the money. */
    fun pay(r: Req, cents: Long, type: String, title: String, related: String? = null, groupId: String? = null,
            detail: Map<String, Any?>? = null, remark: String = "", orderNo: String = ""): Rec {
        if (cents <= 0) fail("金额错误", 400)
        val pwd = (r.opt("payPwd") ?: r.opt("pay_pwd"))?.takeIf { it.isNotBlank() }
        if (pwd == null && Accounts.secret(r.uid)["payPwd"].toString().isNotEmpty()) fail("请输入支付密码", 400)
        if (pwd != null) Mine.checkPayPwd(r.uid, pwd)
        return move(r.uid, -cents, type, title, remark, related, groupId, detail, orderNo)
    }

    fun info(uid: String) = rec("wallet_amount" to yuan(cents(uid)), "platform_balance" to yuan(cents(uid, "platformBalance")),
        "coin_balance" to cents(uid, "coins"), "gift_income" to yuan(cents(uid, "giftIncome")), "wallet_income" to yuan(
            Store.table("walletRecords").filter { it["uid"] == uid && (it["amount"] as Long) > 0 }.sumOf { it["amount"] as Long }))

    /** What an order does once paid; called only by StubServer.markPaid (tests). */
    fun applyPaid(o: Rec) {
        val uid = o["uid"].toString()
        when (o["kind"]) {
            "recharge", "balance_recharge" -> move(uid, (o["amount_cents"] as Number).toLong(), "recharge", "充值", orderNo = o["merchant_order_no"].toString())
            "coins" -> Store.users[uid]!!["coins"] = cents(uid, "coins") + ((o["coins"] as? Number)?.toLong() ?: 0)
            "vip" -> {
                val u = Store.users[uid]!!; @Suppress("UNCHECKED_CAST") val pkg = o["package"] as Map<String, Any?>
                val base = maxOf(cents(uid, "vipExpireAt"), now())
                u["vipExpireAt"] = base + ((pkg["duration_day"] as Number).toLong() * 86_400_000)
                u["vipExp"] = cents(uid, "vipExp") + ((pkg["vip_exp_reward"] as? Number)?.toLong() ?: 0)
            }
            "groupbuy" -> GB.paid(o)
            "shop" -> Shop.paid(o)
            "group_expansion" -> Groups.get(o["group_id"].toString())["maxMembers"] = (o["new_max"] as Number).toLong()
            "number", "realname" -> Orders.applied(o)
        }
    }
}

fun walletRoutes() {
    val p = "/wallet"
    Routes.get("$p/info") { r -> Wallet.info(r.uid) }
    Routes.get("$p/stats") { r ->
        val mine = Store.table("walletRecords").filter { it["uid"] == r.uid && inRange(it["create_time"], r, "start_date", "end_date") }
        rec("recharge_total_yuan" to mine.filter { it["transaction_type"] == "recharge" }.sumOf { it["amount"] as Long } / 100.0,
            "withdraw_total_yuan" to mine.filter { it["transaction_type"] == "withdraw" }.sumOf { abs(it["amount"] as Long) } / 100.0)
    }
    Routes.get("$p/coinPackages") { rec("list" to Store.seedList("coin_packages")) }
    Routes.post("$p/recharge/orders") { r ->
        val pkg = Store.seedList("coin_packages").firstOrNull { it["id"].toString() == r.need("config_id") } ?: fail("套餐不存在", 404)
        Orders.create(r.uid, "coins", (pkg["price_cents"] as Number).toLong(), r.str("pay_method"), mapOf("coins" to pkg["coins"], "config_id" to pkg["id"]))
    }
    Routes.get("$p/balance_recharge/packages") { rec("list" to Store.seedList("balance_recharge_packages")) }
    Routes.post("$p/balance_recharge/orders") { r ->
        val cents = r.opt("config_id")?.let { id -> Store.seedList("balance_recharge_packages").firstOrNull { it["id"].toString() == id }?.get("amount_cents") as? Number }?.toLong()
            ?: r.long("custom_amount_cents").takeIf { it > 0 } ?: fail("请选择充值金额", 400)
        Orders.create(r.uid, "balance_recharge", cents, r.str("pay_method"))
    }
    // App Store receipts can't be checked here: the purchase is refused, so nothing is credited.
    Routes.post("$p/recharge/app-store") { fail("收据校验失败", 400) }
    Routes.get("$p/recharge/orders") { r ->
        val st = r.str("status")
        r.listPage(Store.table("orders").filter { it["uid"] == r.uid && it["kind"] in setOf("coins", "balance_recharge") && (st.isBlank() || it["status"] == st) &&
            inRange(it["create_time"], r, "start_date", "end_date") }.reversed())
    }
    Routes.get("$p/recharge/orders/summary") { r ->
        val st = r.list("status")
        rec("total_amount" to Store.table("orders").filter { it["uid"] == r.uid && it["kind"] in setOf("coins", "balance_recharge") &&
            (st.isEmpty() || it["status"] in st) && inRange(it["create_time"], r, "start_date", "end_date") }.sumOf { it["amount_cents"] as Long } / 100.0)
    }
    Routes.get("$p/recharge/orders/{no}") { r -> Orders.find(r.uid, r.need("no")) }
    Routes.post("$p/exchange") { r ->
        val coins = r.long("coins"); if (coins <= 0) fail("兑换数量错误", 400)
        // Coins received (gifts) turn into balance: each coin is worth exchange_rate cents, as the app reckons it.
        if (coins > Wallet.cents(r.uid, "coins")) fail("荟音币不足", 400)
        Mine.checkPayPwd(r.uid, r.need("payPwd"))
        val rate = (Store.seedObj("coin_exchange_rate")["exchange_rate"] as? Number)?.toLong() ?: 10L
        r.user["coins"] = Wallet.cents(r.uid, "coins") - coins
        Wallet.move(r.uid, coins * rate, "coin_exchange", "荟音币兑换")
        rec("coins" to coins, "amount" to coins * rate, "coin_balance" to Wallet.cents(r.uid, "coins"), "wallet_amount" to Wallet.yuan(Wallet.cents(r.uid)))
    }
    Routes.get("$p/records") { r ->
        val types = r.list("action_type").mapNotNull { it.toIntOrNull() }
        val rel = r.opt("related_user_id")
        val list = Store.table("walletRecords").filter { it["uid"] == r.uid && (types.isEmpty() || it["action_type"] in types) &&
            (rel == null || it["related_user_id"].toString() == rel) && inRange(it["create_time"], r, "start_time", "end_time") }.reversed()
        r.listPage(list) + ("page_size" to r.pageSize) + ("total_income" to list.sumOf { maxOf(it["amount"] as Long, 0) } / 100.0) +
            ("total_expense" to list.sumOf { maxOf(-(it["amount"] as Long), 0) } / 100.0)
    }
    Routes.get("$p/records/{id}") { r ->
        Store.table("walletRecords").firstOrNull { it["id"].toString() == r.need("id") && it["uid"] == r.uid } ?: fail("记录不存在", 404)
    }
    Routes.post("$p/withdraw") { r ->
        val amount = r.long("amount")
        val cfg = Store.seedObj("withdraw")
        val fee = amount * ((cfg["fee_rate"] as? Number)?.toLong() ?: 0) / 100 + ((cfg["service_fee"] as? Number)?.toLong() ?: 0) * 100
        val no = "W${now()}${Store.nextId()}"
        Wallet.pay(r, amount, "withdraw", "提现", detail = mapOf("amount" to amount, "service_fee" to fee, "net_amount" to amount - fee,
            "account_type" to r.str("account_type"), "account_no" to r.str("account_no"), "real_name" to r.str("real_name"), "status" to 0))
        val w = rec("id" to Store.nextId(), "uid" to r.uid, "out_trade_no" to no, "amount" to amount, "service_fee" to fee,
            "net_amount" to amount - fee, "account_type" to r.str("account_type"), "account_no" to r.str("account_no"),
            "real_name" to r.str("real_name"), "remark" to r.str("remark"), "status" to 0, "status_text" to "审核中", "create_time" to timeStr())
        Store.table("withdraws") += w
        w
    }
    Routes.get("$p/withdraw/list") { r ->
        val st = r.opt("status")
        val list = Store.table("withdraws").filter { it["uid"] == r.uid && (st == null || it["status"].toString() == st) &&
            inRange(it["create_time"], r, "start_date", "end_date") }.reversed()
        if (r.opt("page") == null) list else r.listPage(list) + ("page_size" to r.pageSize)
    }
    Routes.post("$p/payment/bind") { r ->
        val a = rec("id" to Store.nextId(), "uid" to r.uid, "type" to r.need("type"), "real_name" to r.need("real_name"),
            "account_no" to r.need("account_no"), "bank_name" to r.str("bank_name"), "bank_code" to r.str("bank_code"),
            "branch_name" to r.str("branch_name"), "create_time" to timeStr())
        Store.table("paymentAccounts") += a; a
    }
    Routes.get("$p/payment/list") { r -> rec("list" to Store.table("paymentAccounts").filter { it["uid"] == r.uid }) }
    Routes.delete("$p/payment/{id}") { r -> Store.table("paymentAccounts").removeAll { it["id"].toString() == r.need("id") && it["uid"] == r.uid }; null }

    // Group rewards: the group's owner or admin names who receives; members pay in.
    Routes.post("$p/reward/setting") { r ->
        val id = r.need("group_id"); Groups.manager(id, r.uid)
        // The app names the receiver by user id under receiver_user_no, and reads it back the same way.
        val no = r.need("receiver_user_no")
        val receiver = Store.users[no] ?: Store.users.values.firstOrNull { it["userNo"] == no } ?: fail("收款人不存在", 404)
        val g = Groups.get(id)
        g["rewardReceiver"] = receiver["userId"]; g["rewardMin"] = r.long("min_reward_amount")
        g["configReward"] = "Y"; g["configRewardUserNo"] = receiver["userNo"]; g["configRewardAmount"] = r.str("min_reward_amount")
        rewardSetting(id)
    }
    Routes.get("$p/reward/setting") { r -> Groups.mustMember(r.need("group_id"), r.uid); rewardSetting(r.need("group_id")) }
    Routes.get("$p/reward/records") { r ->
        val id = r.need("group_id"); Groups.mustMember(id, r.uid)
        val list = Store.table("rewards").filter { it["group_id"] == id && (r.opt("id") == null || it["id"].toString() == r.opt("id")) &&
            inRange(it["create_time"], r, "start_time", "end_time") }.reversed()
        r.listPage(list) + ("page_size" to r.pageSize)
    }
    Routes.post("$p/reward/do") { r ->
        val id = r.need("group_id"); Groups.mustMember(id, r.uid); val g = Groups.get(id)
        val to = g["rewardReceiver"]?.toString() ?: fail("该群未开启打赏", 400)
        val min = (g["rewardMin"] as? Number)?.toLong() ?: 0L
        val amount = r.opt("amount")?.toLongOrNull() ?: min
        if (amount < min || amount <= 0) fail("打赏金额不能低于${Wallet.yuan(min)}元", 400)
        Wallet.pay(r, amount, "reward", "群打赏", to, id, remark = r.str("remark"))
        Wallet.move(to, amount, "reward", "收到群打赏", r.str("remark"), r.uid, id)
        val rw = rec("id" to Store.nextId(), "group_id" to id, "user_id" to r.uid, "nickname" to r.user["nickname"], "avatar" to r.user["portrait"],
            "receiver_id" to to, "amount" to amount, "remark" to r.str("remark"), "create_time" to timeStr(),
            "sender_user_no" to r.user["userNo"], "sender_nickname" to r.user["nickname"], "sender_avatar" to r.user["portrait"],
            "receiver_user_no" to to, "receiver_nickname" to Store.users[to]?.get("nickname"))
        Store.table("rewards") += rw
        rw + mapOf("wallet_amount" to Wallet.yuan(Wallet.cents(r.uid)), "out_trade_no" to rw["id"].toString(),
            "receiver_nickname" to Store.users[to]?.get("nickname"))
    }
    Routes.get("$p/group/{groupId}/member_coins") { r ->
        val id = r.need("groupId"); Groups.manager(id, r.uid)
        rec("group_id" to id.toLong(), "group_name" to Groups.get(id)["groupName"], "members" to Groups.members(id).map {
            val u = Store.users[it["userId"]] ?: rec()
            rec("user_id" to it["userId"], "nickname" to u["nickname"], "avatar" to u["portrait"], "user_no" to u["userNo"],
                "platform_balance" to Wallet.yuan(Wallet.cents(it["userId"].toString())))
        })
    }
}

private fun rewardSetting(groupId: String): Rec {
    val g = Groups.get(groupId); val u = g["rewardReceiver"]?.let { Store.users[it] }
    return rec("group_id" to groupId.toLong(), "enabled" to (u != null), "receiver_user_id" to u?.get("userId"), "receiver_user_no" to u?.get("userId"),
        "receiver_nickname" to u?.get("nickname"), "receiver_avatar" to u?.get("portrait"), "min_reward_amount" to (g["rewardMin"] ?: 0))
}
