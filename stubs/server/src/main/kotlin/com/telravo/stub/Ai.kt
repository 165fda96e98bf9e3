// Part of the stand-in for the app's backend (stubs/server): /ai/role/* and /ai/voice/*
// (AiRoleApi, AiVoiceApi): roles, plaza, likes, comments, conversations and chat history. The
// model is a plain stand-in: its reply is computed from the role and the user's message, and the
// stream endpoint sends it as server-sent events the way ToolsRequest.postStream reads them.
package com.telravo.stub

import io.ktor.http.ContentType
import io.ktor.server.response.respondTextWriter
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

object Ai {
    fun role(id: String): Rec = Store.table("aiRoles").firstOrNull { it["role_id"] == id && it["deleted"] != true } ?: fail("角色不存在", 404)
    @Suppress("UNCHECKED_CAST") fun likes(x: Rec) = x["likes"] as MutableSet<String>

    fun card(x: Rec, viewer: String?): Rec {
        val owner = Store.users[x["owner_user_id"]] ?: rec()
        return rec().apply {
            putAll(x.filterKeys { it !in setOf("likes", "deleted", "users", "dislikes") })
            put("like_count", likes(x).size); put("is_liked", viewer in likes(x)); put("is_mine", x["owner_user_id"] == viewer)
            put("use_count", (x["users"] as Set<*>).size); put("comment_count", Store.table("aiComments").count { it["role_id"] == x["role_id"] && it["deleted"] != true })
            put("creator_nickname", owner["nickname"]); put("creator_avatar", owner["portrait"])
            put("tagline", x["persona"].toString().take(30)); put("can_talk", x["publish_status"] == 1 || x["owner_user_id"] == viewer)
            put("voice_name", Store.seedList("ai_voices").firstOrNull { it["voice_type"] == x["voice_type"] }?.get("name") ?: "")
        }
    }

    fun listed(x: Rec) = x["deleted"] != true && x["publish_status"] == 1

    /** The stand-in model: a reply built from the role's persona and what the user said. */
    fun reply(role: Rec, text: String, imageUrl: String): String {
        val said = text.trim()
        val topic = said.split(Regex("[，。！？,.!?\\s]+")).filter { it.isNotBlank() }.maxByOrNull { it.length } ?: said
        return buildString {
            append("我是${role["name"]}。")
            if (imageUrl.isNotBlank()) append("我看到你发来的图片了。")
            if (said.isNotEmpty()) append("你说「$said」，关于“$topic”，")
            append(if (said.endsWith("?") || said.endsWith("？")) "我想想……这要看你怎么看它。" else "我记下了，继续说说吧。")
            role["persona"].toString().takeIf { it.isNotBlank() }?.let { append("（${it.take(20)}）") }
        }
    }

    fun msg(uid: String, roleId: String, sender: Int, text: String, imageUrl: String = ""): Rec {
        val m = rec("id" to Store.nextId(), "uid" to uid, "role_id" to roleId, "sender" to sender,
            "content_type" to if (imageUrl.isNotBlank() && text.isBlank()) 2 else 1, "content" to text, "image_url" to imageUrl, "create_time" to nowSec())
        Store.table("aiMessages") += m
        return m
    }

    /** One chat turn: the user's message and the role's reply, both kept in the history. */
    @Suppress("UNCHECKED_CAST")
    fun turn(r: Req): Pair<Map<String, Any?>, Map<String, Any?>> {
        val role = role(r.need("role_id"))
        if (role["publish_status"] != 1 && role["owner_user_id"] != r.uid) fail("角色暂不可对话", 403)
        val text = r.str("text"); val img = r.str("image_url")
        if (text.isBlank() && img.isBlank()) fail("消息不能为空", 400)
        (role["users"] as MutableSet<String>) += r.uid
        val conv = conv(r.uid, role["role_id"].toString())
        conv["hidden"] = false
        val u = msg(r.uid, role["role_id"].toString(), 1, text, img)
        val a = msg(r.uid, role["role_id"].toString(), 2, reply(role, text, img))
        conv["last_text"] = a["content"]; conv["last_time_unix"] = nowSec()
        return u - "uid" - "role_id" to (a - "uid" - "role_id")
    }

    fun conv(uid: String, roleId: String): Rec = Store.table("aiConvs").firstOrNull { it["uid"] == uid && it["role_id"] == roleId }
        ?: rec("uid" to uid, "role_id" to roleId, "pinned" to false, "hidden" to false, "read_at" to 0L, "last_text" to "", "last_time_unix" to 0L).also { Store.table("aiConvs") += it }

    fun commentView(c: Rec, viewer: String?, preview: Boolean): Rec {
        fun who(id: Any?) = (Store.users[id] ?: rec()).let { rec("user_id" to id?.toString().orEmpty(), "user_no" to it["userNo"], "nickname" to it["nickname"], "portrait" to it["portrait"]) }
        val replies = Store.table("aiComments").filter { it["parent_id"] == c["id"] && it["deleted"] != true }
        val role = Store.table("aiRoles").firstOrNull { it["role_id"] == c["role_id"] }
        return rec().apply {
            putAll(c.filterKeys { it !in setOf("likes", "deleted") })
            put("user", who(c["user_id"])); put("reply_user", who(c["reply_user_id"]).takeIf { c["reply_user_id"] != "0" } ?: who(null))
            put("like_count", likes(c).size); put("is_liked", viewer in likes(c)); put("is_mine", c["user_id"] == viewer)
            put("can_delete", c["user_id"] == viewer || role?.get("owner_user_id") == viewer); put("reply_count", replies.size)
            put("preview_replies", if (preview) replies.take(2).map { commentView(it, viewer, false) } else emptyList<Any>())
        }
    }

    /** A plain image for a prompt: one solid colour taken from the prompt's hash, kept as an upload. */
    fun image(uid: String, prompt: String): String {
        val img = BufferedImage(512, 512, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics(); g.color = Color(prompt.hashCode() or 0x404040); g.fillRect(0, 0, 512, 512); g.dispose()
        val out = ByteArrayOutputStream(); ImageIO.write(img, "png", out)
        return Uploads.put("ai/$uid/${Store.nextId()}.png", out.toByteArray())
    }
}

fun aiRoutes() {
    val p = "/ai/role"
    fun page(r: Req, list: List<Rec>) = r.listPage(list.map { Ai.card(it, r.uidOrNull) })
    Routes.get("$p/plaza") { r ->
        val list = Store.table("aiRoles").filter { Ai.listed(it) && r.uidOrNull !in (it["dislikes"] as Set<*>) && it["name"].toString().contains(r.str("keyword")) }
        page(r, if (r.str("sort") == "new") list.reversed() else list.sortedByDescending { Ai.likes(it).size * 3 + (it["users"] as Set<*>).size })
    }
    Routes.get("$p/mine") { r -> page(r, Store.table("aiRoles").filter { it["owner_user_id"] == r.uid && it["deleted"] != true }.reversed()) }
    Routes.get("$p/by_author") { r -> page(r, Store.table("aiRoles").filter { it["owner_user_id"] == r.need("user_id") && Ai.listed(it) }.reversed()) }
    Routes.get("$p/detail") { r ->
        val x = Ai.role(r.need("role_id"))
        if (!Ai.listed(x) && x["owner_user_id"] != r.uidOrNull) fail("角色不存在", 404)
        Ai.card(x, r.uidOrNull)
    }
    val fields = listOf("name", "avatar_url", "cover_url", "persona", "worldview", "opening_line", "voice_type")
    Routes.post("$p/create") { r ->
        if (r.str("name").isBlank()) fail("请填写角色名称", 400)
        val x = rec("role_id" to Store.nextId().toString(), "owner_user_id" to r.uid, "cover_video_url" to "", "opening_audio_url" to "",
            "voice_status" to 0, "publish_status" to 0, "audit_status" to 1, "audit_reason" to "", "likes" to mutableSetOf<String>(),
            "users" to mutableSetOf<String>(), "dislikes" to mutableSetOf<String>(), "create_time" to timeStr())
        fields.forEach { x[it] = r.str(it) }
        Store.table("aiRoles") += x
        rec("role_id" to x["role_id"])
    }
    fun mine(r: Req) = Ai.role(r.need("role_id")).also { if (it["owner_user_id"] != r.uid) fail("无权操作", 403) }
    Routes.post("$p/update") { r -> val x = mine(r); fields.forEach { f -> r.opt(f)?.let { x[f] = it } }; rec("role_id" to x["role_id"]) }
    Routes.post("$p/publish") { r ->
        val x = mine(r); x["publish_status"] = if (r.bool("publish")) 1 else 2
        rec("role_id" to x["role_id"], "publish_status" to x["publish_status"], "audit_status" to x["audit_status"])
    }
    Routes.post("$p/delete") { r -> mine(r)["deleted"] = true; null }
    Routes.post("$p/gen_text") { r ->
        val text = r.str("text").trim(); if (text.isBlank()) fail("内容不能为空", 400)
        if (r.str("mode") == "compose") {
            val name = text.split(Regex("[，。,.\\s]+")).first().take(8)
            rec("name" to name, "persona" to "一个$text 的角色，说话温和，乐于倾听。", "worldview" to "故事发生在与「$name」有关的世界里：$text。",
                "opening_line" to "你好，我是$name。想聊聊$text 吗？", "text" to text)
        } else rec("text" to text.replace(Regex("\\s+"), " ").let { if (it.last() in "。！？.!?") it else "$it。" })
    }
    Routes.post("$p/gen_image") { r -> rec("url" to Ai.image(r.uid, r.need("prompt"))) }
    Routes.post("$p/voice/asr") { fail("语音输入暂时不可用，先打字聊吧", 503) }
    Routes.get("$p/voices") { rec("list" to Store.seedList("ai_voices")) }
    Routes.get("$p/assets") { r -> r.listPage(Store.table("aiAssets").filter { it["uid"] == r.uid }.reversed().map { it - "uid" }) }
    Routes.post("$p/assets") { r ->
        val a = rec("asset_id" to Store.nextId().toString(), "uid" to r.uid, "url" to r.need("url"), "source" to 2, "prompt" to "", "create_time" to nowSec())
        Store.table("aiAssets") += a; a - "uid"
    }
    Routes.post("$p/assets/delete") { r -> Store.table("aiAssets").removeAll { it["asset_id"] == r.need("asset_id") && it["uid"] == r.uid }; null }

    Routes.post("$p/chat") { r -> val (u, a) = Ai.turn(r); rec("user_msg" to u, "ai_msg" to a) }
    Routes.post("$p/chat/stream") { r ->
        val (u, a) = Ai.turn(r)
        val text = a["content"].toString()
        Reply.Stream { call ->
            call.respondTextWriter(ContentType.Text.EventStream) {
                fun frame(v: Any?) { write("data: ${j(v)}\n\n"); flush() }
                frame(mapOf("type" to "start", "user_msg" to u))
                text.chunked(6).forEachIndexed { i, part -> frame(mapOf("type" to "delta", "text" to part, "seq" to i)); kotlinx.coroutines.delay(20) }
                frame(mapOf("type" to "done", "ai_msg" to a))
                write("data: [DONE]\n\n"); flush()
            }
        }
    }
    Routes.get("$p/chat/history") { r ->
        val before = r.long("before_id")
        val all = Store.table("aiMessages").filter { it["uid"] == r.uid && it["role_id"] == r.need("role_id") && (before <= 0 || (it["id"] as Long) < before) }
        rec("list" to all.takeLast(r.pageSize).map { it - "uid" - "role_id" }, "total" to all.size)
    }
    Routes.post("$p/chat/clear") { r -> Store.table("aiMessages").removeAll { it["uid"] == r.uid && it["role_id"] == r.need("role_id") }; null }
    Routes.get("$p/conversations") { r ->
        val list = Store.table("aiConvs").filter { it["uid"] == r.uid && it["hidden"] != true }
            .mapNotNull { c -> Store.table("aiRoles").firstOrNull { it["role_id"] == c["role_id"] && it["deleted"] != true }?.let { c to it } }
            .sortedWith(compareByDescending<Pair<Rec, Rec>> { it.first["pinned"] == true }.thenByDescending { it.first["last_time_unix"] as Long })
            .map { (c, x) ->
                val unread = Store.table("aiMessages").count { it["uid"] == r.uid && it["role_id"] == c["role_id"] && it["sender"] == 2 && (it["create_time"] as Long) > (c["read_at"] as Long) && (it["id"] as Long) > ((c["read_id"] as? Long) ?: 0L) }
                Ai.card(x, r.uid) + mapOf("last_text" to c["last_text"], "last_time_unix" to c["last_time_unix"], "unread" to unread,
                    "has_chat" to Store.table("aiMessages").any { it["uid"] == r.uid && it["role_id"] == c["role_id"] }.toString(), "pinned" to c["pinned"].toString())
            }
        rec("list" to list, "total" to list.size)
    }
    Routes.post("$p/conversations/read") { r ->
        Ai.conv(r.uid, r.need("role_id"))["read_id"] = Store.table("aiMessages").lastOrNull { it["uid"] == r.uid && it["role_id"] == r.need("role_id") }?.get("id") ?: 0L; null
    }
    Routes.post("$p/conversations/hide") { r -> Ai.conv(r.uid, r.need("role_id"))["hidden"] = r.bool("value"); null }
    Routes.post("$p/conversations/pin") { r -> Ai.conv(r.uid, r.need("role_id"))["pinned"] = r.bool("value"); null }
    Routes.post("$p/impression") { r -> r.list("role_ids").forEach { id -> Store.table("aiRoles").firstOrNull { it["role_id"] == id }?.let { it["impressions"] = ((it["impressions"] as? Int) ?: 0) + 1 } }; null }
    @Suppress("UNCHECKED_CAST")
    Routes.post("$p/dislike") { r -> (Ai.role(r.need("role_id"))["dislikes"] as MutableSet<String>) += r.uid; null }
    Routes.post("$p/inform") { r ->
        Store.table("reports") += rec("id" to Store.nextId(), "uid" to r.uid, "type" to "ai_role", "target_id" to r.need("role_id"),
            "target_name" to Ai.role(r.str("role_id"))["name"], "inform_type" to r.int("inform_type"), "inform_type_text" to "举报",
            "content" to r.str("content"), "images" to r.list("images").joinToString(","), "status" to 0, "status_text" to "待处理",
            "remark" to "", "create_time" to timeStr()); null
    }
    Routes.post("$p/like") { r ->
        val x = Ai.role(r.need("role_id"))
        if (Ai.likes(x).add(r.uid)) Store.interact(x["owner_user_id"].toString(), r.uid, "like", mapOf("source" to "ai_role", "role_id" to x["role_id"]))
        rec("like_count" to Ai.likes(x).size, "is_liked" to true)
    }
    Routes.post("$p/unlike") { r -> val x = Ai.role(r.need("role_id")); Ai.likes(x).remove(r.uid); rec("like_count" to Ai.likes(x).size, "is_liked" to false) }
    Routes.get("$p/comment/list") { r ->
        val list = Store.table("aiComments").filter { it["role_id"] == r.need("role_id") && it["parent_id"] == "0" && it["deleted"] != true }.reversed()
        r.listPage(list.map { Ai.commentView(it, r.uidOrNull, true) })
    }
    Routes.get("$p/comment/replies") { r ->
        r.listPage(Store.table("aiComments").filter { it["parent_id"] == r.need("comment_id") && it["deleted"] != true }.map { Ai.commentView(it, r.uidOrNull, false) })
    }
    Routes.post("$p/comment/create") { r ->
        val x = Ai.role(r.need("role_id"))
        val content = r.need("content"); if (content.length > 500) fail("评论最多500字", 400)
        val parent = r.str("parent_id", "0")
        val replyTo = if (parent != "0") Store.table("aiComments").firstOrNull { it["id"] == parent }?.get("user_id")?.toString() ?: fail("评论不存在", 404) else "0"
        val c = rec("id" to Store.nextId().toString(), "role_id" to x["role_id"], "user_id" to r.uid, "content" to content, "parent_id" to parent,
            "reply_user_id" to replyTo, "likes" to mutableSetOf<String>(), "create_time" to timeStr())
        Store.table("aiComments") += c
        val extra = mapOf("source" to "ai_role", "role_id" to x["role_id"], "comment_id" to c["id"], "comment_preview" to content.take(40))
        Store.interact(x["owner_user_id"].toString(), r.uid, "comment", extra)
        if (replyTo != "0" && replyTo != x["owner_user_id"]) Store.interact(replyTo, r.uid, "comment", extra)
        rec("comment" to Ai.commentView(c, r.uid, false), "comment_count" to Ai.card(x, r.uid)["comment_count"])
    }
    Routes.post("$p/comment/delete") { r ->
        val c = Store.table("aiComments").firstOrNull { it["id"] == r.need("comment_id") && it["deleted"] != true } ?: fail("评论不存在", 404)
        val x = Ai.role(c["role_id"].toString())
        if (c["user_id"] != r.uid && x["owner_user_id"] != r.uid) fail("无权删除", 403)
        c["deleted"] = true
        rec("comment_count" to Ai.card(x, r.uid)["comment_count"])
    }
    for (like in listOf(true, false)) Routes.post("$p/comment/${if (like) "like" else "unlike"}") { r ->
        val c = Store.table("aiComments").firstOrNull { it["id"] == r.need("comment_id") && it["deleted"] != true } ?: fail("评论不存在", 404)
        if (like && Ai.likes(c).add(r.uid)) Store.interact(c["user_id"].toString(), r.uid, "comment_like", mapOf("source" to "ai_role", "role_id" to c["role_id"], "comment_id" to c["id"], "comment_preview" to c["content"].toString().take(40)))
        if (!like) Ai.likes(c).remove(r.uid)
        rec("like_count" to Ai.likes(c).size, "is_liked" to like)
    }

    // Voice chat: a session record and an RTC token for the plain RTC stand-in.
    val v = "/ai/voice"
    Routes.post("$v/start") { r ->
        Store.table("aiVoice").firstOrNull { it["uid"] == r.uid && it["active"] == true }?.let { it["active"] = false }
        val role = r.opt("role_id")?.let { Ai.role(it) }
        val room = "ai_${Store.nextId()}"
        val s = rec("uid" to r.uid, "session_id" to room, "room_id" to room, "active" to true, "start" to now())
        Store.table("aiVoice") += s
        rec("session_id" to room, "room_id" to room, "rtc_token" to Rtc.token(room, r.uid), "user_id" to r.uid, "agent_user_id" to "agent_$room",
            "max_duration_sec" to 600, "welcome_message" to (role?.get("opening_line") ?: "你好，我们聊聊吧。"), "rtc_app_id" to Settings["app.id"],
            "role_name" to (role?.get("name") ?: ""), "role_avatar" to (role?.get("avatar_url") ?: ""), "opening_line" to (role?.get("opening_line") ?: ""))
    }
    Routes.post("$v/stop") { r -> Store.table("aiVoice").filter { it["uid"] == r.uid }.forEach { it["active"] = false }; null }
    Routes.get("$v/status") { r ->
        val s = Store.table("aiVoice").lastOrNull { it["uid"] == r.uid && it["active"] == true && now() - (it["start"] as Long) < 600_000 }
        rec("active" to (s != null), "session_id" to (s?.get("session_id") ?: ""), "room_id" to (s?.get("room_id") ?: ""),
            "start_time" to (s?.let { timeStr(it["start"] as Long) } ?: ""), "elapsed_sec" to (s?.let { (now() - (it["start"] as Long)) / 1000 } ?: 0), "max_duration_sec" to 600)
    }
}
