// Part of the stand-in for the app's backend (stubs/server): red packets, transfers and gifts
// (RedPacketApi, TransferApi, GiftApi). Money leaves the sender's balance when sent and reaches
// the receivers when they claim; what is left after 24 hours goes back to the sender.
package com.telravo.stub

import kotlin.random.Random

private const val DAY = 86_400_000L

object Packets {
    fun get(id: String): Rec = Store.table("redPackets").firstOrNull { it["id"].toString() == id }?.also { settle(it) } ?: fail("红包不存在", 404)

    @Suppress("UNCHECKED_CAST")
    fun claims(b: Rec) = b["claims"] as MutableList<Rec>
    @Suppress("UNCHECKED_CAST")
    fun shares(b: Rec) = b["shares"] as MutableList<Long>

    /** Refunds what is left once the packet expires. */
    fun settle(b: Rec) {
        if (b["state"] != 0 || now() < (b["expireAt"] as Long)) return
        val left = shares(b).sum()
        b["state"] = if (left > 0) 3 else 1
        if (left > 0) Wallet.move(b["sender"].toString(), left, "red_packet", "红包退款", related = null, groupId = b["group_id"] as String?)
        shares(b).clear()
    }

    /** The status as [uid] sees it: 0 can grab, 1 claimed, 2 finished, 3 expired, 4 refunded. */
    fun statusFor(b: Rec, uid: String): Int = when {
        claims(b).any { it["user_id"] == uid } -> 1
        b["state"] == 3 -> 4
        now() >= (b["expireAt"] as Long) -> 3
        shares(b).isEmpty() -> 2
        else -> 0
    }

    fun detail(b: Rec, uid: String): Rec {
        val s = Store.users[b["sender"]] ?: rec()
        val cl = claims(b)
        val best = if (b["type"] == 3 && shares(b).isEmpty()) cl.maxByOrNull { it["cents"] as Long } else null
        val receivers = cl.map { c ->
            val u = Store.users[c["user_id"]] ?: rec()
            rec("user_id" to c["user_id"].toString().toLong(), "nickname" to u["nickname"], "user_no" to u["userNo"], "avatar" to u["portrait"],
                "amount" to (c["cents"] as Long) / 100.0, "created_at" to c["at"], "is_best" to (c === best), "is_vip" to (u["isVip"] ?: false))
        }
        return rec("id" to b["id"], "sender_id" to b["sender"].toString().toLong(), "sender_nickname" to s["nickname"], "sender_avatar" to s["portrait"],
            "sender_user_no" to s["userNo"], "group_id" to b["group_id"]?.toString()?.toLong(), "type" to b["type"],
            "total_amount" to (b["total"] as Long) / 100.0, "count" to b["count"], "received_count" to cl.size, "blessing" to b["blessing"],
            "status" to statusFor(b, uid), "amount" to ((cl.firstOrNull { it["user_id"] == uid }?.get("cents") as? Long ?: 0L) / 100.0),
            "create_time" to b["create_time"], "receivers" to receivers, "receiversByClaimTime" to receivers)
    }

    fun claim(b: Rec, uid: String): Rec {
        if (claims(b).any { it["user_id"] == uid }) return detail(b, uid)
        b["group_id"]?.let { Groups.mustMember(it.toString(), uid) }
        val only = b["receiver"]?.toString()
        if (only != null && only != uid) fail("这是专属红包", 403)
        if (only == null && b["group_id"] == null && b["sender"] == uid) fail("不能领取自己发的红包", 403)
        when (statusFor(b, uid)) { 2 -> fail("红包已被领完", 400); 3, 4 -> fail("红包已过期", 400) }
        val cents = shares(b).removeAt(0)
        claims(b) += rec("user_id" to uid, "cents" to cents, "at" to timeStr())
        Wallet.move(uid, cents, "red_packet", "领取红包", b["blessing"].toString(), b["sender"].toString(), b["group_id"] as String?,
            mapOf("id" to b["id"].toString(), "kind" to "red_packet", "amount" to cents, "blessing" to b["blessing"]))
        if (shares(b).isEmpty()) b["state"] = 1
        return detail(b, uid)
    }

    /** Splits [total] cents into [count] shares: even for type 2, random for lucky packets (3). */
    fun split(total: Long, count: Int, type: Int): MutableList<Long> {
        if (count <= 0 || total < count) fail("每个红包至少0.01元", 400)
        if (type != 3) return MutableList(count) { i -> total / count + if (i < total % count) 1 else 0 }
        var left = total
        return MutableList(count) { i ->
            val rest = count - i
            val take = if (rest == 1) left else 1 + Random.nextLong(maxOf(1, left / rest * 2 - 1))
            left -= take; take
        }.apply { shuffle() }
    }

    fun send(r: Req, groupId: String?, receiver: String?, type: Int, total: Long, count: Int): Rec {
        val max = ((Store.seedObj("system_settings")["red_packet_max_amount"] as? Number)?.toLong() ?: 500L) * 100
        if (total > max * count) fail("单个红包金额不能超过${max / 100}元", 400)
        groupId?.let { val g = Groups.get(it); Groups.mustMember(it, r.uid); if (g["configPacket"] == "N") fail("本群已关闭红包", 403) }
        val id = Store.nextId()
        val shares = split(total, count, type)
        Wallet.pay(r, total, "red_packet", "发红包", receiver, groupId, mapOf("id" to id.toString(), "kind" to "red_packet", "total_amount" to total, "count" to count))
        val b = rec("id" to id, "sender" to r.uid, "group_id" to groupId, "receiver" to receiver, "type" to type, "total" to total,
            "count" to count, "blessing" to r.str("blessing", "恭喜发财，大吉大利"), "shares" to shares, "claims" to mutableListOf<Rec>(),
            "state" to 0, "expireAt" to now() + DAY, "create_time" to timeStr())
        Store.table("redPackets") += b
        return rec("id" to id, "batch_id" to id, "red_packet_id" to id, "total_amount" to total, "count" to count,
            "wallet_amount" to Wallet.yuan(Wallet.cents(r.uid)))
    }

    fun transfer(id: String): Rec = Store.table("transfers").firstOrNull { it["id"].toString() == id }?.also { settleTransfer(it) } ?: fail("转账不存在", 404)
    fun settleTransfer(t: Rec) {
        if (t["status"] == 0 && now() >= (t["expireAt"] as Long)) {
            t["status"] = 2; Wallet.move(t["sender"].toString(), t["amount"] as Long, "transfer", "转账退回", related = t["receiver"].toString())
        }
    }
    fun transferOut(t: Rec): Rec {
        val s = Store.users[t["sender"]] ?: rec(); val v = Store.users[t["receiver"]] ?: rec()
        return rec("id" to t["id"], "sender_id" to t["sender"], "sender_nickname" to s["nickname"], "sender_avatar" to s["portrait"],
            "receiver_id" to t["receiver"], "receiver_nickname" to v["nickname"], "receiver_avatar" to v["portrait"], "group_id" to t["group_id"],
            "amount" to t["amount"], "amount_yuan" to (t["amount"] as Long) / 100.0, "remark" to t["remark"], "status" to t["status"],
            "create_time" to t["create_time"], "claim_time" to t["claim_time"], "expire_time" to timeStr(t["expireAt"] as Long))
    }
}

fun packetRoutes() {
    val p = "/wallet/red_packet"
    Routes.post("$p/send_group") { r ->
        val type = r.int("type", 2)
        val receiver = if (type == 1) r.need("exclusive_receiver_id") else null
        Packets.send(r, r.need("group_id"), receiver, type, r.long("total_amount"), if (type == 1) 1 else r.int("count", 1))
    }
    Routes.post("$p/send") { r ->
        val to = r.need("receiver_id"); Store.users[to] ?: fail("用户不存在", 404)
        if (Friends.blocked(to, r.uid)) fail("对方拒绝接收", 403)
        Packets.send(r, null, to, 1, r.long("amount"), 1)
    }
    Routes.post("$p/grab/{id}") { r -> Packets.claim(Packets.get(r.need("id")), r.uid) }
    Routes.post("$p/claim/{id}") { r -> Packets.claim(Packets.get(r.need("id")), r.uid) }
    Routes.get("$p/sent") { r ->
        Store.table("redPackets").filter { it["sender"] == r.uid }.reversed().map { Packets.settle(it); Packets.detail(it, r.uid) - "receivers" - "receiversByClaimTime" }
    }
    Routes.get("$p/received") { r ->
        Store.table("redPackets").filter { b -> Packets.claims(b).any { it["user_id"] == r.uid } }.reversed().map { Packets.detail(it, r.uid) - "receivers" - "receiversByClaimTime" }
    }
    Routes.get("$p/single/{id}") { r ->
        val b = Packets.get(r.need("id")); val d = Packets.detail(b, r.uid)
        val c = Packets.claims(b).firstOrNull(); val v = Store.users[b["receiver"] ?: c?.get("user_id")] ?: rec()
        rec("id" to b["id"].toString(), "sender_id" to b["sender"], "sender_nickname" to d["sender_nickname"], "sender_avatar" to d["sender_avatar"],
            "sender_no" to d["sender_user_no"], "receiver_id" to v["userId"], "receiver_name" to v["nickname"], "receiver_no" to v["userNo"],
            "receiver_avatar" to v["portrait"], "amount" to (b["total"] as Long) / 100.0, "blessing" to b["blessing"], "type" to b["type"],
            "status" to if (c != null) 1 else d["status"], "create_time" to b["create_time"])
    }
    Routes.get("$p/{id}/status") { r ->
        val b = Packets.get(r.need("id")); val d = Packets.detail(b, r.uid)
        d - "receivers" - "receiversByClaimTime" + mapOf("batch_status" to when (b["state"]) { 0 -> 0; 1 -> 1; 3 -> 3; else -> 2 },
            "has_received" to Packets.claims(b).any { it["user_id"] == r.uid }, "my_amount" to d["amount"])
    }
    Routes.get("$p/{id}") { r -> Packets.detail(Packets.get(r.need("id")), r.uid) }
    Routes.post("$p/batch_status") { r -> r.list("ids").associateWith { id -> Store.table("redPackets").firstOrNull { it["id"].toString() == id }?.let { Packets.settle(it); Packets.statusFor(it, r.uid) } ?: 3 } }
    Routes.post("$p/group_records") { r ->
        val id = r.need("group_id"); Groups.mustMember(id, r.uid)
        val search = r.opt("search_uid")
        val list = Store.table("redPackets").filter { it["group_id"] == id && (search == null || it["sender"] == search) &&
            inRange(it["create_time"], r, "start_time", "end_time") }.reversed()
            .map { b -> Packets.settle(b); Packets.detail(b, r.uid) + ("sender" to Store.brief(b["sender"].toString())) }
        val page = r.int("page_num", 1).coerceAtLeast(1); val size = r.int("page_size", 20).coerceAtLeast(1)
        rec("total" to list.size, "page" to page, "page_size" to size, "list" to list.drop((page - 1) * size).take(size))
    }
    fun unclaimed(r: Req, id: String) = Store.table("redPackets").filter { b ->
        b["group_id"] == id && Packets.run { settle(b); statusFor(b, r.uid) == 0 } && (b["receiver"] == null || b["receiver"] == r.uid)
    }
    Routes.get("$p/group/{groupId}/unclaimed") { r ->
        val id = r.need("groupId"); Groups.mustMember(id, r.uid)
        val list = unclaimed(r, id).map { Packets.detail(it, r.uid) - "receivers" - "receiversByClaimTime" }
        rec("list" to list, "total" to list.size)
    }
    Routes.post("$p/group/{groupId}/claim_all") { r ->
        val id = r.need("groupId"); Groups.mustMember(id, r.uid)
        val got = unclaimed(r, id).map { Packets.claim(it, r.uid) }
        val cents = got.sumOf { Math.round((it["amount"] as Double) * 100) }
        rec("count" to got.size, "claimed_count" to got.size, "total_amount" to cents / 100.0, "amount" to cents / 100.0, "list" to got)
    }

    val t = "/wallet/transfer"
    fun sendTransfer(r: Req, groupId: String?): Rec {
        val to = r.need("receiver_id"); Store.users[to] ?: fail("用户不存在", 404)
        if (to == r.uid) fail("不能转账给自己", 400)
        if (Friends.blocked(to, r.uid)) fail("对方拒绝接收", 403)
        groupId?.let { Groups.mustMember(it, r.uid); Groups.mustMember(it, to) }
        val amount = r.long("amount"); val id = Store.nextId()
        Wallet.pay(r, amount, "transfer", "转账", to, groupId, mapOf("id" to id.toString(), "kind" to "transfer", "amount" to amount))
        val tr = rec("id" to id, "sender" to r.uid, "receiver" to to, "group_id" to groupId, "amount" to amount, "remark" to r.str("remark"),
            "status" to 0, "create_time" to timeStr(), "claim_time" to "", "expireAt" to now() + DAY)
        Store.table("transfers") += tr
        return rec("id" to id, "transfer_id" to id, "autoClaim" to false, "auto_claim" to false, "amount" to amount, "status" to 0)
    }
    Routes.post("$t/send") { r -> sendTransfer(r, null) }
    Routes.post("$t/send_group") { r -> sendTransfer(r, r.need("group_id")) }
    Routes.post("$t/claim/{id}") { r ->
        val tr = Packets.transfer(r.need("id"))
        if (tr["receiver"] != r.uid) fail("只有收款人可以领取", 403)
        when (tr["status"]) { 1 -> fail("已领取", 400); 2 -> fail("转账已过期退回", 400) }
        tr["status"] = 1; tr["claim_time"] = timeStr()
        Wallet.move(r.uid, tr["amount"] as Long, "transfer", "收到转账", tr["remark"].toString(), tr["sender"].toString(), tr["group_id"] as String?,
            mapOf("id" to tr["id"].toString(), "kind" to "transfer", "amount" to tr["amount"])); null
    }
    Routes.get("$t/sent") { r -> Store.table("transfers").filter { it["sender"] == r.uid }.reversed().map { Packets.settleTransfer(it); Packets.transferOut(it) } }
    Routes.get("$t/received") { r -> Store.table("transfers").filter { it["receiver"] == r.uid }.reversed().map { Packets.settleTransfer(it); Packets.transferOut(it) } }
    Routes.post("$t/batch_status") { r -> r.list("ids").associateWith { id -> Store.table("transfers").firstOrNull { it["id"].toString() == id }?.let { Packets.settleTransfer(it); it["status"] } ?: 2 } }
    Routes.get("$t/detail/{id}") { r ->
        val tr = Packets.transfer(r.need("id"))
        if (r.uid != tr["sender"] && r.uid != tr["receiver"]) fail("无权查看", 403)
        Packets.transferOut(tr)
    }

    // ---- gifts: paid in coins, received as records the receiver may exchange for coins ----
    val g = "/gift"
    Routes.get("/app/config/gifts") { Store.seedList("gifts") }
    fun giftOut(x: Rec): Map<String, Any?> {
        val s = Store.users[x["sender"]] ?: rec(); val v = Store.users[x["receiver"]] ?: rec()
        return x.filterKeys { it != "sender" && it != "receiver" } + mapOf("sender_id" to x["sender"], "sender_nickname" to s["nickname"],
            "sender_avatar" to s["portrait"], "receiver_id" to x["receiver"], "receiver_nickname" to v["nickname"], "receiver_avatar" to v["portrait"])
    }
    Routes.post("$g/send") { r ->
        val gift = Store.seedList("gifts").firstOrNull { it["id"].toString() == r.need("gift_id") } ?: fail("礼物不存在", 404)
        val to = r.need("receiver_id"); Store.users[to] ?: fail("用户不存在", 404)
        val price = (gift["price"] as Number).toLong()
        val pwd = r.opt("payPwd"); if (pwd != null) Mine.checkPayPwd(r.uid, pwd)
        if (Wallet.cents(r.uid, "coins") < price) fail("金豆不足", 400)
        r.user["coins"] = Wallet.cents(r.uid, "coins") - price
        val rec = rec("id" to Store.nextId(), "sender" to r.uid, "receiver" to to, "gift_id" to gift["id"], "gift_name" to gift["name"],
            "gift_icon" to gift["icon"], "gift_animation" to gift["animation"], "gift_value" to price, "count" to 1,
            "exchanged" to false, "create_time" to timeStr())
        Store.table("giftRecords") += rec
        Store.users[to]!!["giftIncome"] = Wallet.cents(to, "giftIncome") + price
        Store.interact(to, r.uid, "gift", mapOf("gift_name" to gift["name"]))
        rec("id" to rec["id"], "send_record_id" to rec["id"], "coin_balance" to r.user["coins"])
    }
    Routes.get("$g/my") { r -> Store.table("giftRecords").filter { it["receiver"] == r.uid }.reversed().map { giftOut(it) } }
    Routes.get("$g/sent") { r -> Store.table("giftRecords").filter { it["sender"] == r.uid }.reversed().map { giftOut(it) } }
    Routes.get("$g/records") { r ->
        Store.table("giftRecords").filter { (it["sender"] == r.uid || it["receiver"] == r.uid) && inRange(it["create_time"], r, "start_time", "end_time") }.reversed()
            .map { giftOut(it) + ("is_sent" to (it["sender"] == r.uid)) }
    }
    Routes.post("$g/exchange") { r ->
        val x = Store.table("giftRecords").firstOrNull { it["id"].toString() == r.need("record_id") && it["receiver"] == r.uid } ?: fail("记录不存在", 404)
        if (x["exchanged"] == true) fail("已兑换", 400)
        x["exchanged"] = true
        r.user["coins"] = Wallet.cents(r.uid, "coins") + (x["gift_value"] as Long)
        r.user["giftIncome"] = Wallet.cents(r.uid, "giftIncome") - (x["gift_value"] as Long)
        rec("coin_balance" to r.user["coins"])
    }
    Routes.post("$g/effect/played") { r ->
        Store.table("giftEffects") += rec("uid" to r.uid, "gift_id" to r.long("gift_id"), "gift_animation" to r.str("gift_animation"),
            "send_record_id" to r.long("send_record_id"), "create_time" to timeStr()); null
    }
    Routes.get("$g/effect/played") { r -> Store.table("giftEffects").filter { it["uid"] == r.uid }.map { it - "uid" } }
}
