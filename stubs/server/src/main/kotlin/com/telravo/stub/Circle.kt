// Part of the stand-in for the app's backend (stubs/server): /circle/* (CircleApi): posts with
// visibility, likes, comments and replies, follows, view history, paid boosts and rank bids
// (paid from the wallet balance).
package com.telravo.stub

object Circle {
    fun post(id: String): Rec = Store.table("posts").firstOrNull { it["id"] == id && it["deleted"] != true } ?: fail("帖子不存在", 404)

    fun user(uid: String, viewer: String?): Rec {
        val u = Store.users[uid] ?: rec()
        return rec("user_id" to uid, "user_no" to u["userNo"], "nickname" to u["nickname"], "portrait" to u["portrait"],
            "is_vip" to (u["isVip"] ?: false), "vipLevel" to (u["vipLevel"] ?: 0), "allow_follow" to (u["privacyFollow"] != "0" && uid != viewer))
    }

    /** Whether [viewer] may see [p]: its visibility, blocks, and the offline switch. */
    fun visible(p: Rec, viewer: String?): Boolean {
        val owner = p["user_id"].toString()
        if (owner == viewer) return true
        if (p["offline_status"] == 1) return false
        if (viewer != null && (Friends.blocked(owner, viewer) || Friends.blocked(viewer, owner))) return false
        return when (p["visibility"]) {
            "private" -> false
            "friends" -> viewer != null && Friends.are(owner, viewer)
            "custom" -> viewer != null && viewer in (p["permitted_user_ids"] as List<*>).map { it.toString() }
            else -> true
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun view(p: Rec, viewer: String?): Rec {
        val likes = p["likes"] as Set<String>
        val bid = Store.table("bids").filter { it["post_id"] == p["id"] && (it["end"] as Long) > now() }.maxByOrNull { it["bid_amount"] as Long }
        val heat = (p["boost_heat"] as Double) + likes.size * 2 + count(p) * 3
        return rec().apply {
            putAll(p.filterKeys { it !in setOf("likes", "deleted", "views") })
            put("relation", relation(p))
            put("user", user(p["user_id"].toString(), viewer)); put("like_count", likes.size); put("comment_count", count(p))
            put("is_liked", viewer in likes); put("is_followed", viewer != null && Friends.follows(viewer, p["user_id"].toString()))
            put("heat_score", heat); put("bid_amount", bid?.get("bid_amount") ?: 0L); put("bid_yuan", ((bid?.get("bid_amount") as? Long) ?: 0L) / 100.0)
            put("rank", bid?.get("rank_slot") ?: 0); put("mixed_score", heat + ((bid?.get("bid_amount") as? Long) ?: 0L) / 100.0)
        }
    }

    /** The attached group, deal or goods, read from their tables as they are now. */
    fun relation(p: Rec): Rec? {
        val id = p["relation_id"].toString()
        val r = rec("type" to p["relation_type"], "id" to id)
        when (p["relation_type"]) {
            "group" -> Store.table("groups").firstOrNull { it["groupId"] == id }?.let {
                r["group"] = rec("group_id" to id, "group_no" to it["groupNo"], "openim_group_id" to it["openimGroupId"], "group_name" to it["groupName"], "portrait" to it["portrait"]) }
            "deal" -> GB.t("gbDeals").firstOrNull { it["id"].toString() == id }?.let { r["deal"] = GB.card(it) }
            "goods" -> Shop.goods(id)?.let { g -> r["goods"] = Shop.card(g).let { it + ("goods_id" to it["id"].toString()) } }
            else -> return null
        }
        return r
    }

    fun count(p: Rec) = Store.table("comments").count { it["post_id"] == p["id"] && it["deleted"] != true }

    fun comment(c: Rec, viewer: String?, preview: Boolean): Rec {
        val replies = Store.table("comments").filter { it["root_id"] == c["id"] && it["deleted"] != true }
        return rec().apply {
            putAll(c.filterKeys { it != "deleted" && it != "root_id" })
            put("user", user(c["user_id"].toString(), viewer))
            put("reply_user", c["reply_user_id"].takeIf { it != "0" }?.let { user(it.toString(), viewer) })
            put("reply_count", replies.size)
            put("preview_replies", if (preview) replies.take(2).map { comment(it, viewer, false) } else emptyList<Any>())
        }
    }

    fun feed(r: Req, list: List<Rec>) = r.listPage(list.map { view(it, r.uidOrNull) }) + ("page_size" to r.pageSize) + ("has_more" to (r.pageNum * r.pageSize < list.size))
}

fun circleRoutes() {
    val p = "/circle"
    fun all(r: Req) = Store.table("posts").filter { it["deleted"] != true && Circle.visible(it, r.uidOrNull) }.reversed()
    Routes.get("$p/posts") { r ->
        val me = r.uidOrNull
        val list = all(r).filter { post ->
            val owner = post["user_id"].toString()
            (r.opt("user_id") == null || owner == r.opt("user_id")) && when (r.str("filter")) {
                "follow" -> me != null && Friends.follows(me, owner)
                "friends" -> me != null && Friends.are(me, owner)
                else -> true
            }
        }.let { l -> if (r.str("filter") == "recommend") l.sortedByDescending { Circle.view(it, me)["mixed_score"] as Double } else l }
        Circle.feed(r, list)
    }
    Routes.get("$p/search") { r ->
        val kw = r.str("keyword"); val since = mapOf("day" to 1, "week" to 7, "month" to 30)[r.str("range")]?.let { timeStr(now() - it * 86_400_000L) }
        val media = mapOf("image" to "images", "video" to "videos")[r.str("media")]
        Circle.feed(r, all(r).filter { kw.isNotBlank() && it["content"].toString().contains(kw, true) && (since == null || it["create_time"].toString() >= since) &&
            (media == null || (it[media] as List<*>).isNotEmpty()) }.sortedByDescending { it["create_time"].toString() }
            .let { l -> if (r.str("sort") == "hot") l.sortedByDescending { Circle.view(it, r.uidOrNull)["heat_score"] as Double } else l })
    }
    Routes.get("$p/my/posts") { r -> Circle.feed(r, Store.table("posts").filter { it["user_id"] == r.uid && it["deleted"] != true }.reversed()) }
    Routes.get("$p/video-feed") { r ->
        val me = r.uidOrNull
        Circle.feed(r, all(r).filter { (it["videos"] as List<*>).isNotEmpty() && (r.str("filter") != "follow" || (me != null && Friends.follows(me, it["user_id"].toString()))) })
    }
    Routes.get("$p/posts/{id}") { r ->
        val post = Circle.post(r.need("id"))
        if (!Circle.visible(post, r.uidOrNull)) fail("无权查看该帖子", 403)
        Circle.view(post, r.uidOrNull)
    }
    fun fill(r: Req, post: Rec) {
        r.opt("content")?.let { post["content"] = it }
        post["comment_disabled"] = r.bool("comment_disabled")
        post["visibility"] = r.str("visibility", "public")
        post["permitted_user_ids"] = r.list("permitted_user_ids")
    }
    Routes.post("$p/posts") { r ->
        val images = r.list("images"); val videos = r.list("videos")
        if (r.str("content").isBlank() && images.isEmpty() && videos.isEmpty()) fail("内容不能为空", 400)
        val post = rec("id" to Store.nextId().toString(), "user_id" to r.uid, "images" to images, "videos" to videos,
            "media" to images.map { rec("type" to "image", "url" to it) } + videos.map { rec("type" to "video", "url" to it) },
            "relation_type" to r.str("relation_type"), "relation_id" to r.str("relation_id"),
            "favorite_count" to 0, "share_count" to 0, "likes" to mutableSetOf<String>(), "views" to 0, "create_time" to timeStr(),
            "audit_status" to 1, "audit_reason" to "", "audit_source" to "", "video_url" to (videos.firstOrNull() ?: ""), "poster_url" to "",
            "offline_status" to 0, "boost_heat" to 0.0, "nsfw_level" to r.str("nsfw_level"), "content" to "")
        fill(r, post)
        Store.table("posts") += post
        Circle.view(post, r.uid)
    }
    fun mine(r: Req) = Circle.post(r.need("id")).also { if (it["user_id"] != r.uid) fail("无权操作", 403) }
    Routes.put("$p/posts/{id}") { r -> val post = mine(r); fill(r, post); Circle.view(post, r.uid) }
    Routes.delete("$p/posts/{id}") { r -> mine(r)["deleted"] = true; null }
    Routes.post("$p/posts/{id}/offline") { r -> mine(r)["offline_status"] = 1; null }
    Routes.post("$p/posts/{id}/online") { r -> mine(r)["offline_status"] = 0; null }
    @Suppress("UNCHECKED_CAST")
    fun likes(post: Rec) = post["likes"] as MutableSet<String>
    Routes.post("$p/posts/{id}/like") { r ->
        val post = Circle.post(r.need("id"))
        if (likes(post).add(r.uid)) Store.interact(post["user_id"].toString(), r.uid, "like", mapOf("post_id" to post["id"],
            "post_preview" to post["content"].toString().take(40), "image_preview" to (post["images"] as List<*>).firstOrNull()))
        rec("like_count" to likes(post).size, "is_liked" to true)
    }
    Routes.delete("$p/posts/{id}/like") { r -> val post = Circle.post(r.need("id")); likes(post).remove(r.uid); rec("like_count" to likes(post).size, "is_liked" to false) }
    Routes.post("$p/posts/{id}/share") { r -> val post = Circle.post(r.need("id")); post["share_count"] = (post["share_count"] as Int) + 1; rec("share_count" to post["share_count"]) }
    Routes.get("$p/posts/{id}/comments") { r ->
        val post = Circle.post(r.need("id"))
        val list = Store.table("comments").filter { it["post_id"] == post["id"] && it["parent_id"] == "0" && it["deleted"] != true }.reversed()
        r.listPage(list.map { Circle.comment(it, r.uidOrNull, true) }) + ("page_size" to r.pageSize)
    }
    Routes.post("$p/posts/{id}/comments") { r ->
        val post = Circle.post(r.need("id"))
        if (post["comment_disabled"] == true && post["user_id"] != r.uid) fail("作者已关闭评论", 403)
        if (r.str("content").isBlank() && r.list("images").isEmpty()) fail("评论不能为空", 400)
        // A reply to a reply keeps its parent, and joins the thread of the top-level comment.
        val parent = r.str("parent_id", "0")
        val root = if (parent == "0") "0" else Store.table("comments").firstOrNull { it["id"] == parent }?.let { p -> p["root_id"].takeIf { it != "0" } ?: parent } ?: fail("评论不存在", 404)
        val c = rec("id" to Store.nextId().toString(), "post_id" to post["id"], "user_id" to r.uid, "content" to r.str("content"),
            "images" to r.list("images"), "parent_id" to parent, "root_id" to root, "reply_user_id" to r.str("reply_user_id", "0"),
            "create_time" to timeStr(), "status" to "approved")
        Store.table("comments") += c
        val extra = mapOf("post_id" to post["id"], "post_preview" to post["content"].toString().take(40), "comment_id" to c["id"],
            "comment_preview" to c["content"].toString().take(40), "image_preview" to (post["images"] as List<*>).firstOrNull())
        Store.interact(post["user_id"].toString(), r.uid, "comment", extra)
        c["reply_user_id"].toString().takeIf { it != "0" && it != post["user_id"] }?.let { Store.interact(it, r.uid, "comment", extra) }
        Circle.comment(c, r.uid, false)
    }
    Routes.get("$p/comments/{id}/replies") { r ->
        val list = Store.table("comments").filter { it["root_id"] == r.need("id") && it["deleted"] != true }
        r.listPage(list.map { Circle.comment(it, r.uidOrNull, false) }) + ("page_size" to r.pageSize)
    }
    Routes.delete("$p/comments/{id}") { r ->
        val c = Store.table("comments").firstOrNull { it["id"] == r.need("id") && it["deleted"] != true } ?: fail("评论不存在", 404)
        if (c["user_id"] != r.uid && Circle.post(c["post_id"].toString())["user_id"] != r.uid) fail("无权删除", 403)
        c["deleted"] = true; null
    }
    Routes.post("$p/users/{userId}/follow") { r -> Friends.follow(r.uid, r.need("userId")); rec("is_followed" to true) }
    Routes.delete("$p/users/{userId}/follow") { r ->
        val o = r.need("userId"); Store.table("follows").removeAll { it["from"] == r.uid && it["to"] == o }; rec("is_followed" to false)
    }
    Routes.post("$p/posts/{id}/view") { r ->
        val post = Circle.post(r.need("id"))
        post["views"] = (post["views"] as Int) + 1
        r.uidOrNull?.let { uid ->
            Store.table("views").removeAll { it["uid"] == uid && it["post_id"] == post["id"] }
            Store.table("views") += rec("uid" to uid, "post_id" to post["id"], "at" to now())
        }; null
    }
    Routes.get("$p/view-history") { r ->
        val ids = Store.table("views").filter { it["uid"] == r.uid }.reversed().map { it["post_id"].toString() }
        Circle.feed(r, ids.mapNotNull { id -> Store.table("posts").firstOrNull { it["id"] == id && it["deleted"] != true && Circle.visible(it, r.uid) } })
    }
    Routes.delete("$p/view-history") { r -> Store.table("views").removeAll { it["uid"] == r.uid }; null }

    // Boosts and rank bids are paid from the wallet balance.
    Routes.post("$p/posts/{id}/boosts") { r ->
        val post = Circle.post(r.need("id"))
        val tiers = (Store.seedObj("system_settings")["circle_boost_tiers"] as? List<*>)?.filterIsInstance<Map<String, Any?>>()
            ?: listOf(mapOf("tier" to "A", "amount_yuan" to 5, "heat" to 50), mapOf("tier" to "B", "amount_yuan" to 10, "heat" to 120), mapOf("tier" to "C", "amount_yuan" to 15, "heat" to 200))
        val t = tiers.firstOrNull { it["tier"] == r.need("tier") } ?: fail("档位不存在", 400)
        Wallet.pay(r, Math.round((t["amount_yuan"] as Number).toDouble() * 100), "circle_boost", "帖子加热")
        post["boost_heat"] = (post["boost_heat"] as Double) + (t["heat"] as Number).toDouble()
        rec("boost" to rec("tier" to t["tier"], "heat_value" to t["heat"]), "boost_heat" to post["boost_heat"])
    }
    fun slotPrice(slot: Int) = ((Store.seed["circle_bid_base_cents"] as? Number)?.toLong() ?: 1000L) * (11 - slot.coerceIn(1, 10))
    fun slots() = (1..5).map { s ->
        val cur = Store.table("bids").filter { it["rank_slot"] == s && (it["end"] as Long) > now() }.maxByOrNull { it["bid_amount"] as Long }
        rec("rank_slot" to s, "amount" to slotPrice(s), "amount_yuan" to slotPrice(s) / 100.0, "occupied" to (cur != null), "current_bid" to cur)
    }
    Routes.get("$p/bid_prices") { r ->
        val slot = r.int("rank_slot", 1)
        rec("bid_enabled" to true, "default_hours" to 24, "max_hours" to 168, "rank_slot" to slot, "amount" to slotPrice(slot),
            "amount_yuan" to slotPrice(slot) / 100.0, "rank_prices" to slots().map { it.filterKeys { k -> k in setOf("rank_slot", "amount", "amount_yuan") } })
    }
    Routes.get("$p/posts/{id}/bid_status") { r ->
        val post = Circle.post(r.need("id")); val slot = r.int("rank_slot", 1)
        val mine = Store.table("bids").lastOrNull { it["post_id"] == post["id"] && (it["end"] as Long) > now() }
        rec("bid_enabled" to true, "min_amount" to slotPrice(slot), "min_amount_yuan" to slotPrice(slot) / 100.0, "default_hours" to 24,
            "max_hours" to 168, "rank_slots" to slots(), "selected_rank_slot" to slot, "selected_amount" to slotPrice(slot),
            "selected_amount_yuan" to slotPrice(slot) / 100.0, "current_bid" to slots()[slot.coerceIn(1, 5) - 1]["current_bid"], "my_bid" to mine,
            "quality_score" to 1.0, "suggested_min_amount" to slotPrice(slot), "suggested_min_amount_yuan" to slotPrice(slot) / 100.0)
    }
    Routes.post("$p/posts/{id}/bids") { r ->
        val post = mine(r); val slot = r.int("rank_slot", 1); val hours = r.int("duration_hours", 24).coerceIn(1, 168)
        val amount = slotPrice(slot) * hours / 24
        Wallet.pay(r, amount, "circle_bid", "帖子竞价")
        val b = rec("id" to Store.nextId().toString(), "post_id" to post["id"], "uid" to r.uid, "rank_slot" to slot, "bid_amount" to amount,
            "bid_yuan" to amount / 100.0, "quality_score" to 1.0, "effective_score" to amount / 100.0, "start_time" to timeStr(),
            "end_time" to timeStr(now() + hours * 3_600_000L), "end" to now() + hours * 3_600_000L, "status" to "active")
        Store.table("bids") += b; b
    }
    Routes.get("$p/bids/my") { r -> r.listPage(Store.table("bids").filter { it["uid"] == r.uid }.reversed()) }
}
