// Part of the stand-in for the app's backend (stubs/server): /mine/* and /mine_services (MineApi),
// the caller's own profile, privacy, pay password and login devices.
package com.telravo.stub

fun mineRoutes() {
    val p = "/mine"
    Routes.post("$p/heartbeat") { r -> r.user["lastActive"] = now(); null }
    Routes.get("$p/loginDevices") { r ->
        @Suppress("UNCHECKED_CAST") val devices = Accounts.secret(r.uid)["devices"] as List<Rec>
        val list = devices.map { it.filterKeys { k -> k != "token" } + ("is_current" to (it["token"] == r.token)) }
        rec("list" to list, "total" to list.size)
    }
    Routes.get("$p/getInfo") { r -> Mine.info(r.uid) }
    Routes.post("$p/setPass") { r ->
        val u = r.user
        r.opt("portrait")?.let { u["portrait"] = it }
        r.opt("nickname")?.takeIf { it.isNotBlank() }?.let { u["nickname"] = it }
        Accounts.secret(r.uid)["password"] = r.need("password"); Mine.changed(r.uid); null
    }
    // Nickname and avatar go to review: the new value waits in profileReview until an operator passes it.
    for (field in listOf("nickname", "portrait")) {
        Routes.post("$p/edit${field.replaceFirstChar { it.uppercase() }}") { r ->
            val v = r.need(field)
            if (r.user[field] == v) rec("status" to "none", "fields" to emptyList<String>()) else Mine.review(r.user, field, v)
        }
    }
    Routes.post("$p/editProfileBg") { r ->
        r.user["bgType"] = r.str("type"); r.user["bgUrl"] = r.str("url"); r.user["bgPoster"] = r.str("poster")
        rec("status" to "none", "fields" to emptyList<String>())
    }
    Routes.post("$p/editPass") { r ->
        Accounts.checkOwnCode(r.user, r.need("code"))
        Accounts.secret(r.uid)["password"] = r.need("newPwd"); null
    }
    Routes.post("$p/completeProfile") { r ->
        val u = r.user
        u["nickname"] = r.need("nickname")
        listOf("portrait", "gender", "birthday").forEach { k -> r.opt(k)?.let { u[k] = it } }
        u["profileCompleted"] = true; Mine.changed(r.uid); null
    }
    // One-field edits: the body key is the profile field.
    mapOf("editGender" to listOf("gender"), "editIntro" to listOf("intro"),
        "editBirthday" to listOf("birthday"), "editBubble" to listOf("bubbleId"),
        "editPrivacyNo" to listOf("privacyNo"), "editPrivacyPhone" to listOf("privacyPhone"), "editPrivacyScan" to listOf("privacyScan"),
        "editPrivacyCard" to listOf("privacyCard"), "editPrivacyGroup" to listOf("privacyGroup"),
        "editPrivacyFriendVerify" to listOf("privacyFriendVerify"),
    ).forEach { (path, keys) -> Routes.post("$p/$path") { r -> keys.forEach { r.user[it] = r.str(it) }; null } }
    // A region chosen by hand is shown before the IP region.
    Routes.post("$p/editCity") { r -> r.user["province"] = r.str("province"); r.user["city"] = r.str("city"); r.user["regionManual"] = true; null }
    Routes.post("/app/mine/privacy/follow_list") { r -> r.user["privacyFollowList"] = r.need("value"); null }
    Routes.post("/app/mine/privacy/fans_list") { r -> r.user["privacyFansList"] = r.need("value"); null }
    // Identity check: a plain stand-in that records what was sent and passes it when the fields are filled.
    Routes.post("$p/editAuth") { r ->
        val u = r.user
        u["name"] = r.need("name"); u["idCard"] = r.need("idCard")
        u["auth"] = "1"; u["authLabel"] = "已认证"; u["authReason"] = ""
        Store.table("realname") += rec("id" to Store.nextId().toString(), "user_id" to r.uid, "real_name" to u["name"],
            "id_card_no" to u["idCard"], "front_image" to r.str("identity1"), "back_image" to r.str("identity2"),
            "status" to 1, "status_text" to "已认证", "create_time" to timeStr(), "update_time" to timeStr()); null
    }
    Routes.get("$p/getAuth") { r -> r.user.filterKeys { it in setOf("auth", "authLabel", "authReason", "name", "idCard") } }
    Routes.get("$p/refresh") { r -> Mine.info(r.uid) }
    Routes.post("$p/favorite") { r ->
        Store.table("favorites") += rec("id" to Store.nextId(), "uid" to r.uid, "msg_id" to r.str("msg_id"), "conversation_id" to r.str("conversation_id"),
            "content_type" to r.int("content_type"), "content" to r.str("content"), "preview" to r.str("preview"),
            "sender_nickname" to r.str("sender_nickname"), "send_time" to r.long("send_time"), "create_time" to timeStr()); null
    }
    Routes.get("$p/deleted") { r ->
        val uid = r.uid
        Store.users.remove(uid); Store.secrets.remove(uid)
        Store.tokens.entries.removeIf { it.value == uid }; Store.imTokens.entries.removeIf { it.value == uid }; null
    }
    Routes.post("$p/editEmail") { r ->
        val email = r.need("email")
        Accounts.checkCode(email, r.need("code"))
        if (Accounts.byEmail(email)?.get("userId")?.let { it != r.uid } == true) fail("该邮箱已被使用", 400)
        r.user["email"] = email; null
    }
    Routes.post("$p/sendCode") { r -> Accounts.sendCode(r.opt("phone")?.takeIf { it.isNotBlank() } ?: r.user["phone"].toString()) }
    Routes.get("$p/checkPayPass") { r -> rec("has_pay_password" to (Accounts.secret(r.uid)["payPwd"].toString().isNotEmpty())) }
    Routes.post("$p/verifyPayPass") { r -> Mine.checkPayPwd(r.uid, r.need("payPwd")); null }
    Routes.post("$p/setPayPass") { r ->
        val sec = Accounts.secret(r.uid)
        if (sec["payPwd"].toString().isNotEmpty()) fail("已设置支付密码", 400)
        Accounts.checkOwnCode(r.user, r.need("code"))
        sec["payPwd"] = r.need("payPwd"); null
    }
    Routes.post("$p/changePayPass") { r ->
        Mine.checkPayPwd(r.uid, r.need("oldPayPwd"))
        Accounts.secret(r.uid)["payPwd"] = r.need("newPayPwd"); null
    }
    Routes.post("$p/resetPayPass") { r ->
        Accounts.checkOwnCode(r.user, r.need("code"))
        Accounts.secret(r.uid)["payPwd"] = r.need("payPwd"); null
    }
    Routes.get("/mine_services") { Store.seedObj("mine_services") }

    // Favourites (FavoriteApi): messages, posts, links … kept per user.
    fun fav(r: Req, f: Rec): Rec {
        f["type"] = r.need("type")
        listOf("content", "url", "title", "desc", "source_msg_id").forEach { f[it] = r.str(it) }
        f["urls"] = r.list("urls"); f["sourceMsgId"] = f["source_msg_id"]
        return f
    }
    fun myFav(r: Req) = Store.table("mineFavorites").firstOrNull { it["id"].toString() == r.need("id") && it["uid"] == r.uid } ?: fail("收藏不存在", 404)
    Routes.post("$p/favorites") { r ->
        val f = fav(r, rec("id" to Store.nextId(), "uid" to r.uid, "create_time" to timeStr(), "createTime" to timeStr()))
        Store.table("mineFavorites") += f; f - "uid"
    }
    Routes.get("$p/favorites") { r ->
        val type = r.opt("type")
        Store.table("mineFavorites").filter { it["uid"] == r.uid && (type == null || it["type"] == type) }.reversed().map { it - "uid" }
    }
    Routes.get("$p/favorites/{id}") { r -> myFav(r) - "uid" }
    Routes.put("$p/favorites/{id}") { r -> fav(r, myFav(r)) - "uid" }
    Routes.delete("$p/favorites/{id}") { r -> Store.table("mineFavorites").remove(myFav(r)); null }
}

object Mine {
    fun info(uid: String): Rec {
        val u = Store.users[uid] ?: fail("用户不存在", 401)
        val step = (Store.seed["vip_exp_step"] as? Number)?.toLong() ?: 100L
        val exp = (u["vipExp"] as? Number)?.toLong() ?: 0L
        val vipActive = ((u["vipExpireAt"] as? Number)?.toLong() ?: 0L) > now()
        u["isVip"] = vipActive || u["vipExpireAt"] != 0L
        u["vipExpired"] = !vipActive && u["vipExpireAt"] != 0L
        u["vipLevel"] = if (u["vipExpireAt"] == 0L) 0 else exp / step + 1
        return rec().apply {
            putAll(u)
            put("vipCurrentExp", exp % step); put("vipNextExp", step)
            put("friendCount", Store.table("friends").count { it["owner"] == uid })
            put("followCount", Store.table("follows").count { it["from"] == uid })
            put("followerCount", Store.table("follows").count { it["to"] == uid })
            put("viewCount", Store.table("views").count { it["uid"] == uid })
            put("punishments", emptyList<Any>())
        }
    }

    /** Puts [value] of [field] under review; the profile keeps its current value meanwhile. */
    fun review(u: Rec, field: String, value: String): Rec {
        @Suppress("UNCHECKED_CAST") val waiting = (u["reviewValues"] as? Rec ?: rec()).also { u["reviewValues"] = it }
        waiting[field] = value
        u["profileReview"] = rec("status" to "pending", "fields" to waiting.keys.toList(), "submittedAt" to timeStr())
        return rec("status" to "pending", "fields" to waiting.keys.toList())
    }

    /** Tells the user's IM client that the profile changed. */
    fun changed(uid: String) = Store.users[uid]?.let { Im.event(listOf(uid), "selfInfoUpdated", rec("userID" to uid, "nickname" to it["nickname"], "faceURL" to it["portrait"])) }

    fun checkPayPwd(uid: String, pwd: String) {
        val saved = Accounts.secret(uid)["payPwd"].toString()
        if (saved.isEmpty()) fail("请先设置支付密码", 400)
        if (saved != pwd) fail("支付密码错误", 400)
    }
}
