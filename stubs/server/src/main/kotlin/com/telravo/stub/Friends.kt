// Part of the stand-in for the app's backend (stubs/server): /friend/* (FriendApi): search,
// applications, the friend list with remarks, top and do-not-disturb, black list, follows.
package com.telravo.stub

object Friends {
    fun row(owner: String, friend: String): Rec? = Store.table("friends").firstOrNull { it["owner"] == owner && it["friend"] == friend }
    fun are(a: String, b: String) = row(a, b) != null
    fun blocked(owner: String, target: String) = Store.table("blacks").any { it["owner"] == owner && it["target"] == target }
    fun follows(from: String, to: String) = Store.table("follows").any { it["from"] == from && it["to"] == to }

    fun make(a: String, b: String, source: String, remark: String = "") {
        val fresh = !are(a, b)
        if (!are(a, b)) Store.table("friends") += rec("id" to Store.nextId(), "owner" to a, "friend" to b, "remark" to remark,
            "source" to source, "top" to "N", "disturb" to "N", "create_time" to timeStr())
        if (!are(b, a)) Store.table("friends") += rec("id" to Store.nextId(), "owner" to b, "friend" to a, "remark" to "",
            "source" to source, "top" to "N", "disturb" to "N", "create_time" to timeStr())
        if (fresh) Im.friendAdded(a, b)
    }

    /** A user as another user sees them (ChatFriend / FriendListItem fields). */
    fun view(viewer: String, uid: String): Rec {
        val u = Store.users[uid] ?: fail("用户不存在", 404)
        val f = row(viewer, uid)
        val info = Mine.info(uid)
        return rec("id" to (f?.get("id") ?: 0), "userId" to uid, "user_id" to uid, "current" to viewer,
            "current_id" to viewer.toLongOrNull(), "portrait" to u["portrait"], "nickname" to u["nickname"],
            "userNo" to u["userNo"], "user_no" to u["userNo"], "remark" to (f?.get("remark") ?: ""), "gender" to u["gender"],
            "intro" to u["intro"], "top" to (f?.get("top") ?: "N"), "disturb" to (f?.get("disturb") ?: "N"),
            "black" to if (blocked(viewer, uid)) "Y" else "N", "source" to (f?.get("source") ?: ""), "friendSource" to (f?.get("source") ?: ""),
            "is_system" to (uid.length == 6 && uid.startsWith("9")), "allow_add_friend" to (u["privacyAddFriend"] != "0"),
            "allow_follow" to (u["privacyFollow"] != "0"), "allow_card" to (u["privacyCard"] != "1"), "allow_share_card" to (u["privacyCard"] != "1"),
            "allow_group_add" to (u["privacyGroup"] != "1"), "bgType" to u["bgType"], "bgUrl" to u["bgUrl"], "bgPoster" to u["bgPoster"],
            "vipLevel" to info["vipLevel"], "isVip" to info["isVip"], "vipExpired" to info["vipExpired"], "riskLevel" to u["riskLevel"],
            "friendCount" to info["friendCount"], "followerCount" to info["followerCount"], "followCount" to info["followCount"],
            "followListHidden" to (u["privacyFollowList"] == "1"), "fansListHidden" to (u["privacyFansList"] == "1"),
            "birthday" to u["birthday"], "province" to u["province"], "city" to u["city"], "ipRegion" to u["ipRegion"], "auth" to u["auth"],
            "create_time" to (f?.get("create_time") ?: ""))
    }

    fun followItem(viewer: String, uid: String, at: Any?): Rec {
        val u = Store.users[uid] ?: rec()
        return rec("user_id" to uid.toLongOrNull(), "nickname" to u["nickname"], "portrait" to u["portrait"], "user_no" to u["userNo"],
            "gender" to u["gender"], "intro" to u["intro"], "is_mutual" to (follows(uid, viewer) && follows(viewer, uid)),
            "is_vip" to (u["isVip"] ?: false), "vip_level" to (u["vipLevel"] ?: 0), "create_time" to at)
    }

    fun follow(from: String, to: String) {
        if (from == to) fail("不能关注自己", 400)
        Store.users[to] ?: fail("用户不存在", 404)
        if (!follows(from, to)) {
            Store.table("follows") += rec("from" to from, "to" to to, "create_time" to timeStr())
            Store.interact(to, from, "follow")
        }
    }
}

fun friendRoutes() {
    val p = "/friend"
    Routes.get("$p/search/{param}") { r ->
        val q = r.need("param")
        Store.users.values.filter { it["userNo"] == q || (it["phone"] == q && it["privacyPhone"] != "1") || it["userId"] == q }
            .filter { it["privacyNo"] != "1" || it["phone"] == q }
            .map { rec("user_id" to it["userId"], "nickname" to it["nickname"], "user_no" to it["userNo"], "portrait" to it["portrait"], "source" to "search", "riskLevel" to it["riskLevel"]) }
    }
    Routes.get("$p/list") { r -> Store.table("friends").filter { it["owner"] == r.uid && Store.users.containsKey(it["friend"]) }.map { Friends.view(r.uid, it["friend"].toString()) } }
    Routes.get("$p/getInfo/{userId}") { r -> Friends.view(r.uid, r.need("userId")) }
    Routes.post("$p/apply") { r ->
        val me = r.uid; val to = r.need("userId")
        val target = Store.users[to] ?: fail("用户不存在", 404)
        if (to == me) fail("不能添加自己为好友", 400)
        if (Friends.are(me, to)) fail("对方已是您的好友", 400)
        if (Friends.blocked(to, me)) fail("对方拒绝添加", 400)
        if (target["privacyAddFriend"] == "0") fail("对方不允许添加好友", 400)
        if (target["privacyFriendVerify"] == "0") {
            Friends.make(me, to, r.str("source"), r.str("remark"))
            return@post rec("autoAccepted" to true)
        }
        Store.table("friendApply").removeAll { it["from"] == me && it["to"] == to && it["status"] == 1 }
        val a = rec("applyId" to Store.nextId(), "from" to me, "to" to to, "reason" to r.str("reason"),
            "remark" to r.str("remark"), "source" to r.str("source"), "status" to 1, "createTime" to timeStr())
        Store.table("friendApply") += a
        Im.friendApply(a, "friendApplicationAdded")
        rec("autoAccepted" to false)
    }
    fun applyOut(a: Rec): Rec {
        val from = Store.users[a["from"]] ?: rec(); val to = Store.users[a["to"]] ?: rec()
        return rec("applyId" to a["applyId"], "apply_id" to a["applyId"], "userId" to a["from"].toString().toLongOrNull(), "user_id" to a["from"],
            "fromUserId" to a["from"], "fromNickname" to from["nickname"], "fromFaceUrl" to from["portrait"],
            "toUserId" to a["to"], "toNickname" to to["nickname"], "toFaceUrl" to to["portrait"],
            "reason" to a["reason"], "source" to a["source"], "status" to a["status"],
            "handleResult" to when (a["status"]) { 2 -> 1; 3 -> 2; else -> 0 }, "createTime" to a["createTime"], "create_time" to a["createTime"])
    }
    Routes.get("$p/applyList") { r -> Store.table("friendApply").filter { it["to"] == r.uid }.reversed().map { applyOut(it) } }
    Routes.get("$p/sentApplicationList") { r -> Store.table("friendApply").filter { it["from"] == r.uid }.reversed().map { applyOut(it) } }
    fun myApply(r: Req) = Store.table("friendApply").firstOrNull { it["applyId"].toString() == r.need("apply_id") && it["to"] == r.uid } ?: fail("申请不存在", 404)
    Routes.post("$p/applyAgree") { r ->
        val a = myApply(r)
        if (a["status"] != 1) fail("申请已处理", 400)
        a["status"] = 2
        Friends.make(a["from"].toString(), r.uid, a["source"].toString(), a["remark"].toString())
        Im.friendApply(a, "friendApplicationAccepted"); null
    }
    Routes.post("$p/applyReject") { r -> val a = myApply(r); if (a["status"] != 1) fail("申请已处理", 400); a["status"] = 3; Im.friendApply(a, "friendApplicationRejected"); null }
    Routes.get("$p/applyDelete/{applyId}") { r ->
        val a = Store.table("friendApply").firstOrNull { it["applyId"].toString() == r.need("applyId") && (it["to"] == r.uid || it["from"] == r.uid) } ?: fail("申请不存在", 404)
        Store.table("friendApply").remove(a); Im.friendApply(a, "friendApplicationDeleted"); null
    }
    fun mine(r: Req, key: String) = Friends.row(r.uid, r.need(key)) ?: fail("对方不是您的好友", 400)
    Routes.post("$p/setRemark") { r -> mine(r, "friend_id")["remark"] = r.str("remark"); Im.friendChanged(r.uid, r.need("friend_id")); null }
    Routes.post("$p/setTop") { r -> mine(r, "userId")["top"] = r.str("top"); null }
    Routes.post("$p/setDisturb") { r -> mine(r, "userId")["disturb"] = r.str("disturb"); null }
    Routes.post("$p/delFriend") { r ->
        val other = r.need("userId")
        Store.table("friends").removeAll { (it["owner"] == r.uid && it["friend"] == other) || (it["owner"] == other && it["friend"] == r.uid) }
        Im.friendDeleted(r.uid, other); null
    }
    Routes.get("$p/checkFriend/{userId}") { r ->
        val other = r.need("userId")
        rec("user_id" to other, "is_friend" to Friends.are(r.uid, other), "is_blocked" to Friends.blocked(r.uid, other), "deleted" to !Store.users.containsKey(other))
    }
    Routes.get("$p/sharedGroup/{userId}") { r ->
        val other = r.need("userId")
        val mine = Groups.memberships(r.uid).associateBy { it["groupId"] }
        val shared = Groups.memberships(other).filter { it["groupId"] in mine }
        val selfAdmin = shared.any { mine[it["groupId"]]?.get("memberType") != "member" }
        val peerAdmin = shared.any { it["memberType"] != "member" }
        rec("user_id" to other, "in_same_group" to shared.isNotEmpty(), "group_count" to shared.size,
            "can_dm" to (Friends.are(r.uid, other) || selfAdmin || peerAdmin), "self_is_admin" to selfAdmin, "peer_is_admin" to peerAdmin)
    }
    Routes.get("$p/deletedStatus") { r -> rec("deleted" to r.list("user_ids").associateWith { !Store.users.containsKey(it) }) }
    Routes.get("$p/checkFollow/{userId}") { r ->
        val other = r.need("userId")
        rec("user_id" to other, "is_followed" to Friends.follows(r.uid, other))
    }
    Routes.post("$p/follow") { r -> Friends.follow(r.uid, r.need("userId")); null }
    Routes.post("$p/unfollow") { r -> val o = r.need("userId"); Store.table("follows").removeAll { it["from"] == r.uid && it["to"] == o }; null }
    Routes.get("$p/followList") { r ->
        val list = Store.table("follows").filter { it["from"] == r.uid }.reversed().map { Friends.followItem(r.uid, it["to"].toString(), it["create_time"]) }
        r.listPage(list) + ("page_size" to r.pageSize)
    }
    Routes.get("$p/followerList") { r ->
        val list = Store.table("follows").filter { it["to"] == r.uid }.reversed().map { Friends.followItem(r.uid, it["from"].toString(), it["create_time"]) }
        r.listPage(list) + ("page_size" to r.pageSize)
    }
    Routes.post("$p/addBlack") { r ->
        val t = r.need("friend_id")
        if (!Friends.blocked(r.uid, t)) Store.table("blacks") += rec("owner" to r.uid, "target" to t, "at" to now())
        Im.black(r.uid, t, true); null
    }
    Routes.post("$p/removeBlack") { r -> val t = r.need("friend_id"); Store.table("blacks").removeAll { it["owner"] == r.uid && it["target"] == t }; Im.black(r.uid, t, false); null }
    Routes.get("$p/blackList") { r ->
        val list = Store.table("blacks").filter { it["owner"] == r.uid }.map {
            val u = Store.users[it["target"]] ?: rec()
            rec("ownerUserID" to r.uid, "createTime" to (it["at"] as Long) / 1000, "addSource" to 0, "operatorUserID" to r.uid, "ex" to "",
                "blackUserInfo" to rec("userID" to it["target"], "nickname" to u["nickname"], "faceURL" to u["portrait"], "ex" to ""))
        }
        rec("blacks" to list, "total" to list.size)
    }
    Routes.get("$p/checkBlack/{userId}") { r ->
        val o = r.need("userId")
        rec("user_id" to o, "is_black" to Friends.blocked(r.uid, o))
    }
    Routes.post("$p/inform") { r ->
        Store.table("reports") += rec("id" to Store.nextId(), "uid" to r.uid, "type" to "user", "target_id" to r.need("userId"),
            "target_name" to Store.users[r.str("userId")]?.get("nickname"), "inform_type" to r.int("informType"), "inform_type_text" to "举报",
            "content" to r.str("content"), "images" to r.list("images").joinToString(","), "status" to 0, "status_text" to "待处理",
            "remark" to "", "create_time" to timeStr()); null
    }
}
