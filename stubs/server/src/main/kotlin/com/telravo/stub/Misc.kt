// Part of the stand-in for the app's backend (stubs/server): notifications (the long poll and the
// interactions feed), badges, reports and feedback, and the /my/* preferences.
package com.telravo.stub

import io.ktor.http.ContentType
import io.ktor.server.response.respondText
import kotlinx.coroutines.delay

fun miscRoutes() {
    // NotificationPollManager's own client sends only the token; it waits up to `timeout` seconds for news.
    // Guests poll too (App starts it for them): they get the broadcasts, which have no addressee.
    Routes.add("GET", "/notification/poll", locked = false) { r ->
        val uid = Store.locked { r.uidOrNull }
        val since = r.long("version")
        val until = now() + r.int("timeout", 25).coerceIn(1, 25) * 1000L
        while (Store.version <= since && now() < until) delay(200)
        val list = Store.locked {
            Store.table("notifications").filter { (it["version"] as Long) > since && (it["to"] == null || it["to"] == uid) }.toList()
        }
        mapOf("has_new" to list.isNotEmpty(), "latest_version" to Store.version, "notifications" to list.map { it - "to" })
    }
    Routes.get("/notification/interactions") { r ->
        val list = Store.table("interactions").filter { it["to"] == r.uid }.reversed()
        r.listPage(list.map { it - "to" })
    }
    // The page the user is on (PushSceneTracker) and the device's push token (PushManager), kept per user.
    Routes.put("/app/user/current-page") { r -> r.user["current_page"] = r.str("page"); null }
    Routes.put("/app/user/push-token") { r -> r.user["push_token"] = r.str("token"); r.user["push_platform"] = r.str("platform"); null }
    Routes.post("/push/badge/refresh") { r -> r.user["badge"] = r.int("badge"); rec("badge" to r.int("badge")) }

    // Reports: the unified /report and the older /inform and /group/inform all land in one table.
    fun report(r: Req, type: String, target: String, reason: String) {
        val name = when (type) {
            "user" -> Store.users[target]?.get("nickname")
            "group" -> Store.table("groups").firstOrNull { it["groupId"] == target }?.get("groupName")
            else -> null
        }
        Store.table("reports") += rec("id" to Store.nextId(), "uid" to r.uid, "type" to type, "target_id" to target,
            "target_name" to (name ?: target), "inform_type" to r.int("informType"), "inform_type_text" to reason,
            "content" to r.str("content"), "images" to r.list("images").joinToString(","), "status" to 0,
            "status_text" to "待处理", "remark" to "", "create_time" to timeStr())
    }
    fun pending(r: Req, type: String, target: String) =
        Store.table("reports").any { it["uid"] == r.uidOrNull && it["type"] == type && it["target_id"] == target && it["status"] == 0 }
    Routes.get("/report/reasons") { rec("list" to Store.seedList("report_reasons")) }
    Routes.post("/report") { r ->
        val type = r.need("targetType"); val target = r.need("targetId")
        if (pending(r, type, target)) fail("您已举报过，请等待处理", 400)
        val texts = Store.seedList("report_reasons").associate { it["code"] to it["text"] }
        report(r, type, target, r.list("reasonCodes").joinToString("、") { texts[it]?.toString() ?: it } + r.str("reasonText").let { if (it.isBlank()) "" else "：$it" })
        null
    }
    Routes.get("/report/check") { r ->
        val p = pending(r, r.need("targetType"), r.need("targetId"))
        rec("blocked" to p, "status" to if (p) 0 else -1, "message" to if (p) "您已举报过，请等待处理" else "")
    }
    Routes.get("/inform/check") { r ->
        val p = pending(r, r.need("type"), r.need("target_id"))
        rec("blocked" to p, "status" to if (p) 0 else -1, "message" to if (p) "您已举报过，请等待处理" else "")
    }
    Routes.post("/inform/user") { r -> report(r, "user", r.need("targetId"), "举报类型${r.int("informType")}"); null }
    Routes.post("/group/inform") { r -> report(r, "group", r.need("groupId"), "举报类型${r.int("informType")}"); null }
    Routes.post("/feedback") { r ->
        report(r, "feedback", r.str("type", "bug"), "意见反馈")
        val id = Store.table("reports").last()["id"]
        rec("id" to id, "status" to 0)
    }
    Routes.get("/my/report-records") { r -> Store.table("reports").filter { it["uid"] == r.uid }.reversed().map { it - "uid" } }

    Routes.get("/my/official-pref") { r -> rec("official_hidden" to (r.user["official_hidden"] ?: ""), "official_pinned" to (r.user["official_pinned"] ?: "")) }
    Routes.put("/my/official-pref") { r ->
        r.user["official_hidden"] = r.str("official_hidden"); r.user["official_pinned"] = r.str("official_pinned"); null
    }
    Routes.get("/my/group-ban-appeal/status") { r ->
        val a = Store.table("groupBanAppeals").lastOrNull { it["uid"] == r.uid && it["group_id"] == r.need("group_id") }
        rec("has_appeal" to (a != null), "status" to a?.get("status"), "reject_reason" to a?.get("reject_reason"))
    }
    Routes.get("/my/payment-notices") { r ->
        Store.table("walletRecords").filter { it["uid"] == r.uid }.reversed().take(50).map {
            rec("id" to it["id"], "action_type" to if ((it["amount"] as Number).toLong() >= 0) 1 else 2, "type" to it["type"],
                "title" to it["title"], "amount" to it["amount"], "remark" to it["remark"], "related_user_id" to (it["related_user_id"] ?: 0),
                "related_user_name" to (it["related_user_name"] ?: ""), "out_trade_no" to it["order_no"],
                "balance_after" to it["balance_after"], "create_time" to it["create_time"])
        }
    }

    // Chat extras: the operator's emoji packs and "+" panel entries, and each user's favourite emojis.
    Routes.get("/emoji/home") { r ->
        rec("system" to Store.seedList("emoji_packs"),
            "favorites" to Store.table("emojiFavorites").filter { it["uid"] == r.uid }.map { it - "uid" })
    }
    Routes.post("/emoji/favorites") { r ->
        val url = r.need("url")
        Store.table("emojiFavorites").firstOrNull { it["uid"] == r.uid && it["url"] == url }?.let { return@post it - "uid" }
        val e = rec("id" to Store.nextId(), "uid" to r.uid, "name" to r.str("name"), "url" to url, "file_type" to r.str("file_type"),
            "fileType" to r.str("file_type"), "create_time" to timeStr())
        Store.table("emojiFavorites") += e; e - "uid"
    }
    Routes.delete("/emoji/favorites/{id}") { r ->
        if (!Store.table("emojiFavorites").removeAll { it["id"].toString() == r.need("id") && it["uid"] == r.uid }) fail("表情不存在", 404); null
    }
    Routes.get("/chat_extensions") { r ->
        val ext = Store.seedObj("chat_extensions")
        if (r.str("include_skins") == "1") ext else ext - "skins"
    }
}
