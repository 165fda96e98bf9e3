// Part of the stand-in for the app's backend (stubs/server): /group/* (GroupApi,
// GroupExpansionApi): groups, members and roles, applications, mute, announcements, settings,
// and expansion orders (paid at once from the wallet balance, otherwise created unpaid).
package com.telravo.stub

object Groups {
    private var groupSeq = 200000L
    val configKeys = listOf("privacyNo", "privacyScan", "privacyName", "configMember", "configInvite", "configSpeak", "configTitle",
        "configAudit", "configMedia", "configAssign", "configNickname", "configPacket", "configAmount", "configScan", "configReceive",
        "configReceiveWhitelist", "configPacketDelay", "configPacketDelayMinutes", "configReward", "configRewardAmount",
        "configRewardUserNo", "configCall", "configRecall", "noticeTop")

    fun get(id: String): Rec = Store.table("groups").firstOrNull { it["groupId"] == id } ?: fail("群组不存在", 404)
    fun members(id: String) = Store.table("groupMembers").filter { it["groupId"] == id }
    fun member(id: String, uid: String) = Store.table("groupMembers").firstOrNull { it["groupId"] == id && it["userId"] == uid }
    fun memberships(uid: String) = Store.table("groupMembers").filter { it["userId"] == uid }
    fun mustMember(id: String, uid: String) = member(id, uid) ?: fail("您不在该群中", 403)
    fun manager(id: String, uid: String): Rec = mustMember(id, uid).also { if (it["memberType"] == "member") fail("仅群主或管理员可操作", 403) }

    fun create(owner: String, name: String, portrait: String, notice: String): Rec {
        val id = (++groupSeq).toString()
        val g = rec("groupId" to id, "groupName" to name, "groupNo" to id, "openimGroupId" to id, "portrait" to portrait,
            "notice" to notice, "owner" to owner, "maxMembers" to ((Store.seed["group_max_members"] as? Number)?.toLong() ?: 500L),
            "isBanned" to false, "createTime" to timeStr(), "redPacketWhitelist" to mutableListOf<String>())
        configKeys.forEach { g[it] = "N" }
        g.putAll(mapOf("privacyNo" to "Y", "privacyScan" to "Y", "configInvite" to "Y", "configSpeak" to "Y", "configMedia" to "Y",
            "configPacket" to "Y", "configCall" to "Y", "configRecall" to "0", "configMember" to "Y", "configScan" to "Y"))
        Store.table("groups") += g
        addMember(id, owner, "master", owner)
        return g
    }

    fun addMember(id: String, uid: String, type: String = "member", by: String = uid) {
        if (member(id, uid) != null) return
        val g = get(id)
        if (members(id).size >= (g["maxMembers"] as Number).toLong()) fail("群成员已满", 400)
        val m = rec("groupId" to id, "userId" to uid, "memberType" to type, "memberSpeak" to "Y",
            "memberWhite" to "N", "memberRemark" to "", "memberTitle" to "", "remark" to "", "top" to "N", "disturb" to "N",
            "canViewBusinessCard" to "Y", "muteUntil" to 0L, "joinTime" to nowSec())
        Store.table("groupMembers") += m
        log(id, uid, 1, by)
        Im.memberAdded(m)
    }

    fun removeMember(id: String, uid: String, change: String, by: String) {
        val m = member(id, uid) ?: return
        Store.table("groupMembers").remove(m)
        Store.table("groupLeft") += rec("groupId" to id, "userId" to uid, "kicked" to (change == "kick"))
        log(id, uid, if (change == "kick") 3 else 2, by)
        Im.memberDeleted(m)
    }

    /** A join (1), quit (2) or kick (3) in the group's member log (GroupMemberLogItem); a join by another's hand counts as invited. */
    private fun log(id: String, uid: String, change: Int, by: String) {
        val u = Store.users[uid]; val op = Store.users[by]?.get("nickname")
        Store.table("groupLogs") += rec("log_id" to Store.nextId(), "group_id" to id, "user_id" to uid, "nickname" to u?.get("nickname"),
            "face_url" to u?.get("portrait"), "change_type" to change, "join_source" to if (change != 1) 0 else if (by != uid) 1 else 3,
            "operator_user_id" to by, "operator_name" to op, "inviter_user_id" to if (change == 1 && by != uid) by else "",
            "inviter_name" to if (change == 1 && by != uid) op else "", "create_time" to now())
    }

    /** The group as member [uid] sees it (ChatGroup). */
    fun view(id: String, uid: String): Rec {
        val g = get(id); val m = member(id, uid)
        val owner = Store.users[g["owner"]]
        return rec().apply {
            putAll(g.filterKeys { it != "redPacketWhitelist" && it != "owner" })
            put("current", uid); put("memberTop", m?.get("top") ?: "N"); put("memberDisturb", m?.get("disturb") ?: "N")
            put("memberType", m?.get("memberType") ?: ""); put("memberSpeak", m?.get("memberSpeak") ?: "")
            put("memberWhite", m?.get("memberWhite") ?: ""); put("memberRemark", m?.get("remark") ?: "")
            put("canViewBusinessCard", m?.get("canViewBusinessCard") ?: "Y")
            val n = members(id).size.toString(); put("memberSize", n); put("memberTotal", n)
            put("ownerIsVip", owner?.get("isVip") == true); put("activeCall", Store.table("rtcRooms").firstOrNull { it["groupId"] == id && it["active"] == true }
                ?.let { rec("roomID" to it["roomID"], "callType" to it["callType"], "participantCount" to (it["joined"] as Set<*>).size, "startTime" to it["startTime"]) })
        }
    }

    fun memberView(m: Rec): Rec {
        val u = Store.users[m["userId"]] ?: rec()
        return rec("groupId" to m["groupId"], "userId" to m["userId"], "userNo" to u["userNo"], "nickname" to u["nickname"],
            "portrait" to u["portrait"], "remark" to m["remark"], "gender" to u["gender"], "intro" to u["intro"],
            "memberType" to m["memberType"], "memberSpeak" to m["memberSpeak"], "memberWhite" to m["memberWhite"],
            "memberRemark" to m["memberRemark"], "memberTitle" to m["memberTitle"], "joinTime" to m["joinTime"])
    }

    fun muted(id: String, uid: String): Boolean {
        val g = get(id); val m = member(id, uid) ?: return false
        if (m["memberType"] != "member") return false
        return g["configSpeak"] == "N" && m["memberWhite"] != "Y" || (m["muteUntil"] as Long) > now()
    }
}

fun groupRoutes() {
    val p = "/group"
    fun gid(r: Req) = r.opt("groupId") ?: r.opt("group_id") ?: fail("缺少参数 groupId", 400)
    Routes.get("$p/search") { r ->
        val q = r.need("param")
        val list = Store.table("groups").filter { (it["groupNo"] == q && it["privacyNo"] != "N") || it["groupName"].toString().contains(q) }
            .map { rec("group_id" to it["groupId"].toString().toLong(), "group_name" to it["groupName"], "group_no" to it["groupNo"],
                "portrait" to it["portrait"], "notice" to it["notice"], "pretty_number" to "", "is_pretty_number" to false) }
        r.listPage(list)
    }
    Routes.get("$p/scan/{groupId}") { r ->
        val id = r.need("groupId"); val g = Groups.get(id)
        if (g["privacyScan"] == "N") fail("该群已关闭扫码加群", 400)
        Groups.view(id, r.uid) + ("isMember" to (Groups.member(id, r.uid) != null))
    }
    Routes.get("$p/groupList") { r -> Groups.memberships(r.uid).map { Groups.view(it["groupId"].toString(), r.uid) } }
    Routes.get("$p/getInfo/{groupId}") { r -> Groups.view(r.need("groupId"), r.uid) }
    Routes.get("$p/getMemberList/{groupId}") { r ->
        val id = r.need("groupId"); Groups.mustMember(id, r.uid)
        Groups.members(id).map { Groups.memberView(it) }
    }
    Routes.post("$p/memberLogs") { r ->
        val id = gid(r); Groups.manager(id, r.uid)
        val type = r.opt("change_type")
        val list = Store.table("groupLogs").filter { it["group_id"] == id && (type == null || it["change_type"].toString() == type) &&
            inRange(timeStr((it["create_time"] as Number).toLong()), r, "start_time", "end_time") }.reversed()
        val page = r.int("page_num", 1).coerceAtLeast(1); val size = r.int("page_size", 20).coerceAtLeast(1)
        rec("list" to list.drop((page - 1) * size).take(size), "total" to list.size, "page_num" to page, "page_size" to size)
    }
    Routes.post("$p/setRemark") { r -> Groups.mustMember(gid(r), r.uid)["remark"] = r.str("remark"); null }
    Routes.post("$p/setTop") { r -> Groups.mustMember(gid(r), r.uid)["top"] = r.str("top"); null }
    Routes.post("$p/setDisturb") { r -> Groups.mustMember(gid(r), r.uid)["disturb"] = r.str("disturb"); null }
    Routes.post("$p/setCanViewBusinessCard") { r -> Groups.mustMember(gid(r), r.uid)["canViewBusinessCard"] = r.str("canViewBusinessCardName"); null }
    Routes.post("$p/create") { r ->
        val g = Groups.create(r.uid, r.need("group_name"), r.str("portrait"), r.str("notice"))
        r.list("member_user_ids").filter { Store.users.containsKey(it) }.forEach { Groups.addMember(g["groupId"].toString(), it, by = r.uid) }
        Groups.view(g["groupId"].toString(), r.uid)
    }
    Routes.post("$p/invite") { r ->
        val id = gid(r); val me = Groups.mustMember(id, r.uid); val g = Groups.get(id)
        val ids = r.list("invited_user_ids").filter { Store.users.containsKey(it) && Groups.member(id, it) == null }
        if (g["configInvite"] == "N" && me["memberType"] == "member") fail("群主已关闭成员邀请", 403)
        if (g["configAudit"] == "Y" && me["memberType"] == "member") {
            ids.forEach {
                val a = rec("applyId" to Store.nextId(), "groupId" to id, "from" to it, "inviter" to r.uid,
                    "reason" to r.str("reason"), "source" to "invite", "handleResult" to 0, "createTime" to timeStr())
                Store.table("groupApply") += a; Im.groupApply(a, "groupApplicationAdded")
            }
        } else ids.forEach { Groups.addMember(id, it, by = r.uid) }
        null
    }
    Routes.get("$p/logout/{groupId}") { r ->
        val id = r.need("groupId"); val m = Groups.mustMember(id, r.uid)
        if (m["memberType"] == "master") {
            val next = Groups.members(id).firstOrNull { it["userId"] != r.uid }
            if (next == null) { Groups.removeMember(id, r.uid, "quit", r.uid); Store.table("groups").removeAll { it["groupId"] == id }; return@get null }
            next["memberType"] = "master"; Groups.get(id)["owner"] = next["userId"]
        }
        Groups.removeMember(id, r.uid, "quit", r.uid); null
    }
    Routes.post("$p/join") { r ->
        val id = gid(r); val g = Groups.get(id)
        if (Groups.member(id, r.uid) != null) fail("您已在群中", 400)
        if (g["configAudit"] == "Y") {
            Store.table("groupApply").removeAll { it["groupId"] == id && it["from"] == r.uid && it["handleResult"] == 0 }
            val a = rec("applyId" to Store.nextId(), "groupId" to id, "from" to r.uid, "reason" to r.str("reason"),
                "source" to r.str("source"), "handleResult" to 0, "createTime" to timeStr())
            Store.table("groupApply") += a; Im.groupApply(a, "groupApplicationAdded")
        } else Groups.addMember(id, r.uid)
        null
    }
    fun applyOut(a: Rec): Rec {
        val g = Store.table("groups").firstOrNull { it["groupId"] == a["groupId"] } ?: rec()
        val u = Store.users[a["from"]] ?: rec()
        return rec("applyId" to a["applyId"], "groupId" to a["groupId"], "groupName" to g["groupName"], "groupFaceUrl" to g["portrait"],
            "fromUserId" to a["from"], "fromNickname" to u["nickname"], "fromFaceUrl" to u["portrait"], "reason" to a["reason"],
            "handleResult" to a["handleResult"], "createTime" to a["createTime"])
    }
    Routes.get("$p/applyList") { r ->
        val managed = Groups.memberships(r.uid).filter { it["memberType"] != "member" }.map { it["groupId"] }.toSet()
        Store.table("groupApply").filter { it["groupId"] in managed }.reversed().map { applyOut(it) }
    }
    Routes.get("$p/sentApplicationList") { r -> Store.table("groupApply").filter { it["from"] == r.uid }.reversed().map { applyOut(it) } }
    fun handle(r: Req, result: Int) {
        val a = Store.table("groupApply").firstOrNull { it["applyId"].toString() == r.need("apply_id") } ?: fail("申请不存在", 404)
        Groups.manager(a["groupId"].toString(), r.uid)
        if (a["handleResult"] != 0) fail("申请已处理", 400)
        a["handleResult"] = result
        Im.groupApply(a, if (result == 1) "groupApplicationAccepted" else "groupApplicationRejected")
        if (result == 1) Groups.addMember(a["groupId"].toString(), a["from"].toString(), by = r.uid)
    }
    Routes.post("$p/applyAgree") { r -> handle(r, 1); null }
    Routes.post("$p/applyReject") { r -> handle(r, 2); null }

    val m = "$p/manager"
    Routes.post("$m/kickMember") { r ->
        val id = gid(r); val me = Groups.manager(id, r.uid); val uid = r.need("userId")
        val target = Groups.member(id, uid) ?: fail("该用户不在群中", 400)
        if (target["memberType"] == "master" || (target["memberType"] == "manager" && me["memberType"] != "master")) fail("无权移出该成员", 403)
        Groups.removeMember(id, uid, "kick", r.uid); null
    }
    Routes.post("$m/transferOwner") { r ->
        val id = gid(r); val me = Groups.mustMember(id, r.uid)
        if (me["memberType"] != "master") fail("仅群主可转让", 403)
        val target = Groups.member(id, r.need("userId")) ?: fail("该用户不在群中", 400)
        me["memberType"] = "member"; target["memberType"] = "master"; Groups.get(id)["owner"] = target["userId"]
        Im.memberChanged(me); Im.memberChanged(target); Im.groupChanged(id); null
    }
    // Manager edits: each endpoint sets the group field of the same name.
    (listOf("portrait", "groupName", "notice") + Groups.configKeys).forEach { key ->
        Routes.post("$m/edit${key.replaceFirstChar { it.uppercase() }}") { r ->
            val id = gid(r); Groups.manager(id, r.uid)
            val g = Groups.get(id)
            g[key] = r.str(key)
            r.opt("configPacketDelayMinutes")?.let { g["configPacketDelayMinutes"] = it }
            r.opt("configRewardAmount")?.let { g["configRewardAmount"] = it }
            r.opt("configRewardUserNo")?.let { g["configRewardUserNo"] = it }
            if (key == "notice") Store.table("groupNotices") += rec("groupId" to id, "notice" to r.str(key), "by" to r.uid, "at" to timeStr())
            Im.groupChanged(id); null
        }
    }
    Routes.get("$m/redPacketBanWhitelist") { r ->
        val id = gid(r); Groups.manager(id, r.uid); val g = Groups.get(id)
        @Suppress("UNCHECKED_CAST") val ids = g["redPacketWhitelist"] as List<String>
        rec("enabled" to (g["redPacketBanWhitelist"] ?: "N"), "list" to ids.map { uid ->
            val u = Store.users[uid] ?: rec()
            rec("userId" to uid, "nickname" to u["nickname"], "portrait" to u["portrait"], "is_vip" to (u["isVip"] ?: false), "is_pretty_number" to false)
        })
    }
    Routes.post("$m/setRedPacketBanWhitelist") { r ->
        val id = gid(r); Groups.manager(id, r.uid); val g = Groups.get(id)
        g["redPacketBanWhitelist"] = r.str("enabled", "N"); g["redPacketWhitelist"] = r.list("userIds").toMutableList(); null
    }
    fun setType(r: Req, type: String) {
        val id = gid(r); if (Groups.mustMember(id, r.uid)["memberType"] != "master") fail("仅群主可操作", 403)
        val t = Groups.member(id, r.need("userId")) ?: fail("该用户不在群中", 400)
        if (t["memberType"] == "master") fail("不能修改群主", 400)
        t["memberType"] = type; Im.memberChanged(t)
    }
    Routes.post("$m/setAdmin") { r -> setType(r, "manager"); null }
    Routes.post("$m/cancelAdmin") { r -> setType(r, "member"); null }
    Routes.post("$m/muteMember") { r ->
        val id = gid(r); Groups.manager(id, r.uid)
        val t = Groups.member(id, r.need("userId")) ?: fail("该用户不在群中", 400)
        if (t["memberType"] != "member") fail("不能禁言群主或管理员", 400)
        val s = r.long("seconds"); t["muteUntil"] = if (s > 0) now() + s * 1000 else 0L
        Im.memberChanged(t); null
    }
    Routes.get("$p/checkKicked/{groupId}") { r ->
        val id = r.need("groupId"); val left = Store.table("groupLeft").lastOrNull { it["groupId"] == id && it["userId"] == r.uid }
        val isMember = Groups.member(id, r.uid) != null
        rec("kicked" to (!isMember && left?.get("kicked") == true), "wasMember" to (left != null), "isMember" to isMember)
    }
    Routes.get("$p/muteStatus/{groupId}") { r ->
        val id = r.need("groupId"); val g = Groups.get(id); val mem = Groups.mustMember(id, r.uid)
        val until = mem["muteUntil"] as Long
        val self = until > now()
        rec("muted" to Groups.muted(id, r.uid), "reason" to if (self) "你已被禁言" else if (g["configSpeak"] == "N") "全员禁言中" else "",
            "self_muted" to self, "mute_until" to if (self) timeStr(until) else "", "mute_seconds_left" to if (self) (until - now()) / 1000 else 0,
            "all_muted" to (g["configSpeak"] == "N"), "group_banned" to (g["isBanned"] == true),
            "member_type" to when (mem["memberType"]) { "master" -> 3; "manager" -> 2; else -> 1 })
    }
    Routes.get("$p/expansion_packages") { r ->
        val g = Groups.get(r.need("group_id")); val max = (g["maxMembers"] as Number).toLong()
        Store.seedList("group_expansion_packages").map { it + ("current_max" to max) + ("buyable" to ((it["max_members"] as Number).toLong() > max)) }
    }
    Routes.post("$p/expansion_orders") { r ->
        val id = r.need("group_id"); Groups.manager(id, r.uid); val g = Groups.get(id)
        val pkg = Store.seedList("group_expansion_packages").firstOrNull { it["id"].toString() == r.need("package_id") } ?: fail("套餐不存在", 404)
        val cents = (pkg["price_cents"] as Number).toLong()
        val o = Orders.create(r.uid, "group_expansion", cents, r.str("pay_method"),
            mapOf("group_id" to id.toLong(), "new_max" to pkg["max_members"], "current_max" to g["maxMembers"], "package" to pkg))
        // The wallet balance pays at once, for real; the other channels leave the order unpaid.
        if (r.str("pay_method") == "balance") {
            Wallet.move(r.uid, -cents, "group_expansion", "群聊扩容", groupId = id, orderNo = o["merchant_order_no"].toString())
            o["paid"] = true; o["status"] = "paid"; Wallet.applyPaid(o)
        }
        o
    }
}
