// Part of the stand-in for the app's backend (stubs/server): the IM server's part for the OpenIM
// SDK stand-in (stubs/openim, its PROTOCOL.md). A client logs in with the token of /auth/imToken
// (header "token"), calls POST /im/... with JSON and gets {errCode, errMsg, data}; it long-polls
// /im/events for what happened since. Conversations, messages, read marks, friends and groups
// come from the same state as the HTTP endpoints, so both sides stay in step.
package com.telravo.stub

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receiveChannel
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.utils.io.readRemaining
import kotlinx.coroutines.delay
import kotlinx.io.readByteArray
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

object Im {
    /** Queues an event for each of [to]; clients read them in order of "seq". */
    fun event(to: Collection<String>, type: String, data: Any?) {
        to.toSet().forEach { uid -> Store.table("imEvents") += rec("seq" to Store.nextId(), "to" to uid, "type" to type, "data" to data) }
    }

    // ---- views in the SDK's shapes ----
    fun friendInfo(owner: String, friend: String): Rec {
        val u = Store.users[friend] ?: rec(); val f = Friends.row(owner, friend)
        // Unlike OpenIM, which reports when the friendship was made, this stub gives "createTime"
        // as the current time on every call, and it always sets "addSource" to 0.
        return rec("ownerUserID" to owner, "friendUserID" to friend, "userID" to friend, "nickname" to u["nickname"], "faceURL" to u["portrait"],
            "remark" to (f?.get("remark") ?: ""), "createTime" to now(), "addSource" to 0, "operatorUserID" to owner, "ex" to "",
            "isPinned" to (f?.get("top") == "Y"))
    }
    fun applyInfo(a: Rec): Rec {
        val from = Store.users[a["from"]] ?: rec(); val to = Store.users[a["to"]] ?: rec()
        // In OpenIM, "createTime" is when the request was sent and "handleTime" is when it was
        // handled. This stub gives the current time for both, and it names the receiver as
        // "handlerUserID" even while the request is still pending.
        return rec("fromUserID" to a["from"], "fromNickname" to from["nickname"], "fromFaceURL" to from["portrait"], "toUserID" to a["to"],
            "toNickname" to to["nickname"], "toFaceURL" to to["portrait"], "handleResult" to when (a["status"]) { 2 -> 1; 3 -> -1; else -> 0 },
            "reqMsg" to a["reason"], "createTime" to now(), "handlerUserID" to a["to"], "handleMsg" to "", "handleTime" to now(), "ex" to "")
    }
    fun blackInfo(owner: String, target: String): Rec {
        val u = Store.users[target] ?: rec()
        return rec("ownerUserID" to owner, "blockUserID" to target, "nickname" to u["nickname"], "faceURL" to u["portrait"], "createTime" to now(), "operatorUserID" to owner)
    }
    fun groupInfo(id: String): Rec {
        val g = Store.table("groups").firstOrNull { it["groupId"] == id } ?: rec("groupId" to id)
        // Unlike OpenIM, which reports the group's real creation time and introduction, this stub
        // always gives "createTime" as 0 and "introduction" as empty. It also fixes "groupType",
        // "lookMemberInfo" and "applyMemberFriend" whatever the group's settings are.
        return rec("groupID" to id, "groupName" to g["groupName"], "notification" to g["notice"], "introduction" to "", "faceURL" to g["portrait"],
            "ownerUserID" to g["owner"], "creatorUserID" to g["owner"], "createTime" to 0L, "memberCount" to Groups.members(id).size,
            "status" to when { g["isBanned"] == true -> 1; g["owner"] == null -> 2; g["configSpeak"] == "N" -> 3; else -> 0 },
            "groupType" to 2, "needVerification" to if (g["configAudit"] == "Y") 0 else 2, "lookMemberInfo" to 0, "applyMemberFriend" to 0, "ex" to "")
    }
    fun memberInfo(m: Rec): Rec {
        val u = Store.users[m["userId"]] ?: rec()
        // OpenIM reports how a member joined and who invited them. This stub always gives
        // "joinSource" as 2 and "inviterUserID" as empty, even for members who joined on their own
        // or were invited by someone named in the group log.
        return rec("groupID" to m["groupId"], "userID" to m["userId"], "nickname" to (m["remark"].toString().ifBlank { u["nickname"].toString() }),
            "faceURL" to u["portrait"], "roleLevel" to when (m["memberType"]) { "master" -> 100; "manager" -> 60; else -> 20 },
            "joinTime" to (m["joinTime"] as Long) * 1000, "joinSource" to 2, "inviterUserID" to "", "muteEndTime" to m["muteUntil"], "ex" to "")
    }
    fun groupApplyInfo(a: Rec): Rec {
        val g = Store.table("groups").firstOrNull { it["groupId"] == a["groupId"] } ?: rec(); val u = Store.users[a["from"]] ?: rec()
        // OpenIM's "reqTime" is when the application was made. This stub gives the current time
        // instead, although the application record keeps its own "createTime". It also always
        // gives "joinSource" as 3, even for applications made through an invite.
        return rec("groupID" to a["groupId"], "groupName" to g["groupName"], "groupFaceURL" to g["portrait"], "userID" to a["from"],
            "nickname" to u["nickname"], "userFaceURL" to u["portrait"], "reqMsg" to a["reason"], "reqTime" to now(),
            "handleResult" to when (a["handleResult"]) { 1 -> 1; 2 -> -1; else -> 0 }, "joinSource" to 3, "inviterUserID" to (a["inviter"] ?: ""))
    }
    private fun memberIds(id: String) = Groups.members(id).map { it["userId"].toString() }
    private fun managerIds(id: String) = Groups.members(id).filter { it["memberType"] != "member" }.map { it["userId"].toString() }

    // ---- what the HTTP side reports ----
    fun friendAdded(a: String, b: String) { event(listOf(a), "friendAdded", friendInfo(a, b)); event(listOf(b), "friendAdded", friendInfo(b, a)) }
    fun friendDeleted(a: String, b: String) { event(listOf(a), "friendDeleted", friendInfo(a, b)); event(listOf(b), "friendDeleted", friendInfo(b, a)) }
    fun friendChanged(owner: String, friend: String) = event(listOf(owner), "friendInfoChanged", friendInfo(owner, friend))
    fun friendApply(a: Rec, type: String) = event(listOf(a["from"].toString(), a["to"].toString()), type, applyInfo(a))
    fun black(owner: String, target: String, added: Boolean) = event(listOf(owner), if (added) "blackAdded" else "blackDeleted", blackInfo(owner, target))
    fun memberAdded(m: Rec) {
        val id = m["groupId"].toString()
        event(listOf(m["userId"].toString()), "joinedGroupAdded", groupInfo(id))
        event(memberIds(id), "groupMemberAdded", memberInfo(m))
        groupChanged(id)
    }
    fun memberDeleted(m: Rec) {
        val id = m["groupId"].toString()
        event(listOf(m["userId"].toString()), "joinedGroupDeleted", groupInfo(id))
        event(memberIds(id) + m["userId"].toString(), "groupMemberDeleted", memberInfo(m))
        groupChanged(id)
    }
    fun memberChanged(m: Rec) = event(memberIds(m["groupId"].toString()), "groupMemberInfoChanged", memberInfo(m))
    fun groupChanged(id: String) = event(memberIds(id), "groupInfoChanged", groupInfo(id))
    fun groupApply(a: Rec, type: String) = event(managerIds(a["groupId"].toString()) + a["from"].toString(), type, groupApplyInfo(a))

    /** A signalling message from [from] to [to] (RTC invitations and notices); delivered, not kept in the history. */
    fun signal(from: String, to: String, contentType: Int, content: Map<String, Any?>) {
        val data = j(content).toString()
        val u = Store.users[from] ?: rec()
        event(listOf(to), "newMessage", rec("clientMsgID" to Store.newToken(), "serverMsgID" to Store.newToken(), "createTime" to now(),
            "sendTime" to now(), "sessionType" to 1, "sendID" to from, "recvID" to to, "msgFrom" to 200, "contentType" to contentType,
            "senderNickname" to u["nickname"], "senderFaceUrl" to u["portrait"], "status" to 2, "content" to data,
            "customElem" to rec("data" to data, "extension" to "", "description" to ""), "notificationElem" to rec("detail" to data)))
    }

    // ---- conversations and messages ----
    fun convId(uid: String, peer: String?, groupID: String?): String =
        if (!groupID.isNullOrBlank()) "sg_$groupID" else "si_" + listOf(uid, peer.orEmpty()).sorted().joinToString("_")

    /** The caller's conversation record, made on first use. */
    fun conv(uid: String, id: String): Rec = Store.table("imConvs").firstOrNull { it["owner"] == uid && it["conversationID"] == id }
        ?: rec("owner" to uid, "conversationID" to id, "recvMsgOpt" to 0, "isPinned" to false, "groupAtType" to 0, "isMsgDestruct" to false,
            "ex" to "", "draftText" to "", "draftTextTime" to 0L, "readSeq" to 0L, "clearSeq" to 0L, "hidden" to false).also { Store.table("imConvs") += it }

    fun visible(uid: String, m: Rec): Boolean {
        @Suppress("UNCHECKED_CAST") val gone = m["deletedFor"] as Set<String>
        val c = Store.table("imConvs").firstOrNull { it["owner"] == uid && it["conversationID"] == m["conversationID"] }
        return uid !in gone && (m["onlyFor"] == null || m["onlyFor"] == uid) && (m["seq"] as Long) > ((c?.get("clearSeq") as? Long) ?: 0L)
    }
    fun maxSeq(id: String): Long = Store.table("imMsgs").filter { it["conversationID"] == id }.maxOfOrNull { it["seq"] as Long } ?: 0L
    fun messages(uid: String, id: String) = Store.table("imMsgs").filter { it["conversationID"] == id && visible(uid, it) }
    fun out(m: Rec, uid: String): Map<String, Any?> {
        @Suppress("UNCHECKED_CAST") val readers = m["readBy"] as Set<String>
        return m.filterKeys { it !in setOf("deletedFor", "onlyFor", "readBy", "conversationID") } +
            mapOf("isRead" to (m["sendID"] != uid && uid in readers || m["sendID"] == uid && readers.isNotEmpty()))
    }

    fun convView(c: Rec): Rec {
        val uid = c["owner"].toString(); val id = c["conversationID"].toString()
        val group = id.startsWith("sg_")
        val peer = if (group) null else id.removePrefix("si_").split("_").firstOrNull { it != uid } ?: uid
        val gid = if (group) id.removePrefix("sg_") else null
        val g = gid?.let { x -> Store.table("groups").firstOrNull { it["groupId"] == x } }
        val u = peer?.let { Store.users[it] }
        val list = messages(uid, id)
        val last = list.lastOrNull()
        val unread = list.count { it["sendID"] != uid && (it["seq"] as Long) > (c["readSeq"] as Long) && it["contentType"] != 2101 }
        // OpenIM's "isPrivateChat" follows the conversation's private-chat setting. This stub does
        // not store that setting, so every conversation reports false.
        return rec("conversationID" to id, "conversationType" to if (group) 3 else 1, "userID" to (peer ?: ""), "groupID" to (gid ?: ""),
            "showName" to if (group) g?.get("groupName") else (Friends.row(uid, peer!!)?.get("remark")?.toString()?.ifBlank { null } ?: u?.get("nickname")),
            "faceURL" to if (group) g?.get("portrait") else u?.get("portrait"), "recvMsgOpt" to c["recvMsgOpt"], "unreadCount" to unread,
            "groupAtType" to c["groupAtType"], "latestMsg" to (last?.let { j(out(it, uid)).toString() } ?: ""),
            "latestMsgSendTime" to (last?.get("sendTime") ?: 0L), "draftText" to c["draftText"], "draftTextTime" to c["draftTextTime"],
            "isPinned" to c["isPinned"], "isPrivateChat" to false, "isMsgDestruct" to c["isMsgDestruct"],
            "isNotInGroup" to (group && Groups.member(gid!!, uid) == null), "ex" to c["ex"])
    }

    fun convList(uid: String) = Store.table("imConvs").filter { it["owner"] == uid && it["hidden"] != true }.map { convView(it) }
        .sortedWith(compareByDescending<Rec> { it["isPinned"] == true }.thenByDescending { maxOf(it["latestMsgSendTime"] as Long, it["draftTextTime"] as Long) })

    fun totalUnread(uid: String) = convList(uid).filter { it["recvMsgOpt"] == 0 }.sumOf { it["unreadCount"] as Int }

    fun touched(uid: String, id: String) {
        val c = conv(uid, id)
        val isNew = c["hidden"] == true || c["announced"] != true
        c["hidden"] = false; c["announced"] = true
        event(listOf(uid), if (isNew) "newConversation" else "conversationChanged", listOf(convView(c)))
        event(listOf(uid), "totalUnread", totalUnread(uid))
    }

    /** Keeps a message the caller sends and hands it to everyone in the conversation. */
    fun send(uid: String, msg: Map<String, Any?>, recvID: String, groupID: String): Rec {
        val group = groupID.isNotBlank()
        if (group) {
            Groups.member(groupID, uid) ?: fail("你不在该群中", 1205)
            if (Groups.muted(groupID, uid)) fail("你已被禁言", 1405)
        } else {
            Store.users[recvID] ?: fail("用户不存在", 1004)
            if (Friends.blocked(recvID, uid)) fail("消息已发出，但被对方拒收了", 1302)
            val system = Store.seedList("notification_accounts").any { it["userID"] == recvID || it["userID"] == uid }
            val admin = Groups.memberships(uid).any { m ->
                val peer = Groups.member(m["groupId"].toString(), recvID)
                peer != null && (m["memberType"] != "member" || peer["memberType"] != "member")
            }
            // a shop's or a group-buy merchant's service chat: the customer bound it to the service account (ShopApi.bindServiceConversation, /groupbuy/service/session/conversation)
            val service = listOf("shopServiceConv", "gbServiceConv").any { t -> Store.table(t).any { (it["uid"] == uid && it["peer"] == recvID) || (it["uid"] == recvID && it["peer"] == uid) } }
            if (!system && !admin && !service && !Friends.are(uid, recvID) && recvID != uid) fail("对方还不是你的好友", 1303)
        }
        val id = convId(uid, recvID, groupID)
        val u = Store.users[uid] ?: rec()
        val m = rec().apply {
            putAll(msg)
            put("serverMsgID", Store.newToken()); put("sendTime", now()); put("seq", maxSeq(id) + 1); put("status", 2)
            put("sessionType", if (group) 3 else 1); put("sendID", uid); put("recvID", if (group) "" else recvID); put("groupID", groupID)
            put("senderNickname", u["nickname"]); put("senderFaceUrl", u["portrait"]); put("msgFrom", 100)
            put("conversationID", id); put("deletedFor", mutableSetOf<String>()); put("readBy", mutableSetOf<String>())
            if (get("createTime") == null || get("createTime") == 0L) put("createTime", now())
        }
        Store.table("imMsgs") += m
        val members = if (group) memberIds(groupID) else listOf(uid, recvID).distinct()
        conv(uid, id)["readSeq"] = m["seq"]
        event(members - uid, "newMessage", out(m, "")); members.forEach { touched(it, id) }
        return m
    }

    fun uid(r: Req): String = Store.imTokens[r.call.request.headers["token"] ?: ""] ?: fail("token 已失效", 1501)

    /** POST /im/...: the IM envelope, the IM token, no request signing (the SDK's own client). */
    suspend fun dispatch(call: ApplicationCall, path: String) {
        val out: Map<String, Any?> = try {
            val found = Routes.find("POST", path) ?: fail("未知接口 $path", 404)
            val body = if (path == "/im/upload") JsonObject(emptyMap()) else call.receiveText().let {
                if (it.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(it).jsonObject
            }
            val query = call.request.queryParameters.entries().associate { it.key to it.value.first() }
            val req = Req(call, "POST", path, query, body, found.second, emptyMap())
            val data = if (found.first.locked) Store.locked { found.first.handler(req) } else found.first.handler(req)
            mapOf("errCode" to 0, "errMsg" to "", "data" to data)
        } catch (e: ApiError) {
            mapOf("errCode" to e.code, "errMsg" to e.message)
        } catch (e: Exception) {
            e.printStackTrace(); mapOf("errCode" to 500, "errMsg" to (e.message ?: "error"))
        }
        call.respondText(j(out).toString(), ContentType.Application.Json)
    }
}

fun imRoutes() {
    val p = "/im"
    fun body(r: Req, k: String): Map<String, Any?> {
        @Suppress("UNCHECKED_CAST") return (r.any(k) as? Map<String, Any?>) ?: emptyMap()
    }
    Routes.post("$p/login") { r ->
        val uid = Im.uid(r)
        if (r.str("userID", uid) != uid) fail("token 与用户不符", 1501)
        Store.imOnline += uid
        rec("userID" to uid)
    }
    Routes.post("$p/logout") { r -> val uid = Im.uid(r); Store.imOnline -= uid; Store.imTokens.remove(r.call.request.headers["token"]); null }
    Routes.add("POST", "$p/events", locked = false) { r ->
        val uid = Store.locked { Im.uid(r) }
        val token = r.call.request.headers["token"]
        val since = r.long("since")
        if (since <= 0) return@add rec("seq" to Store.locked { Store.nextId() }, "events" to emptyList<Any>())
        val until = now() + r.long("timeoutMs", 25_000).coerceIn(0, 25_000)
        var ready: List<Rec>
        do {
            ready = Store.locked {
                if (!Store.imTokens.containsKey(token)) fail("token 已失效", 1501)
                Store.table("imEvents").filter { it["to"] == uid && (it["seq"] as Long) > since }.toList()
            }
            if (ready.isEmpty() && now() < until) delay(150)
        } while (ready.isEmpty() && now() < until)
        // A forced logout is delivered once; the token ends with it.
        if (ready.any { it["type"] == "kickedOffline" }) Store.locked { Store.imTokens.remove(token); Store.imOnline -= uid }
        rec("seq" to (ready.maxOfOrNull { it["seq"] as Long } ?: since), "events" to ready.map { rec("type" to it["type"], "data" to it["data"]) })
    }
    Routes.add("POST", "$p/upload", locked = false) { r ->
        val id = Store.locked { Im.uid(r); Store.nextId() }
        val bytes = r.call.receiveChannel().readRemaining().readByteArray()
        val name = r.str("name", "file").replace(Regex("[^A-Za-z0-9._-]"), "_")
        rec("url" to Uploads.put("im/$id/$name", bytes))
    }
    Routes.post("$p/user/fcmToken") { r -> Store.users[Im.uid(r)]?.set("pushToken", r.str("token")); null }

    Routes.post("$p/conv/list") { r ->
        val all = Im.convList(Im.uid(r)); val off = r.int("offset"); val n = r.int("count")
        if (n <= 0) all.drop(off) else all.drop(off).take(n)
    }
    Routes.post("$p/conv/get") { r ->
        val uid = Im.uid(r); val src = r.need("sourceID")
        val id = if (r.int("sessionType", 1) == 1) Im.convId(uid, src, null) else Im.convId(uid, null, src)
        Im.conv(uid, id)["hidden"] = false
        Im.convView(Im.conv(uid, id))
    }
    Routes.post("$p/conv/set") { r ->
        val uid = Im.uid(r); val c = Im.conv(uid, r.need("conversationID")); val req = body(r, "req")
        listOf("recvMsgOpt", "isPinned", "groupAtType", "isMsgDestruct", "ex").forEach { k -> req[k]?.let { c[k] = if (it is Long) it.toInt() else it } }
        Im.touched(uid, c["conversationID"].toString()); null
    }
    Routes.post("$p/conv/draft") { r ->
        val uid = Im.uid(r); val c = Im.conv(uid, r.need("conversationID"))
        c["draftText"] = r.str("draftText"); c["draftTextTime"] = if (r.str("draftText").isEmpty()) 0L else now()
        Im.touched(uid, c["conversationID"].toString()); null
    }
    Routes.post("$p/conv/delete") { r ->
        val uid = Im.uid(r); val c = Im.conv(uid, r.need("conversationID"))
        c["clearSeq"] = Im.maxSeq(c["conversationID"].toString()); c["readSeq"] = c["clearSeq"]
        if (!r.bool("keepConversation")) c["hidden"] = true
        Im.event(listOf(uid), "conversationChanged", listOf(Im.convView(c))); Im.event(listOf(uid), "totalUnread", Im.totalUnread(uid)); null
    }
    Routes.post("$p/conv/read") { r ->
        val uid = Im.uid(r); val id = r.need("conversationID"); val c = Im.conv(uid, id)
        val mine = Im.messages(uid, id).filter { it["sendID"] != uid && (it["seq"] as Long) > (c["readSeq"] as Long) }
        c["readSeq"] = Im.maxSeq(id)
        @Suppress("UNCHECKED_CAST") mine.forEach { (it["readBy"] as MutableSet<String>) += uid }
        mine.groupBy { it["sendID"].toString() }.forEach { (sender, ms) ->
            Im.event(listOf(sender), "c2cReadReceipt", listOf(rec("userID" to uid, "msgIDList" to ms.map { it["clientMsgID"] }, "readTime" to now(), "sessionType" to ms[0]["sessionType"])))
        }
        Im.touched(uid, id); null
    }

    Routes.post("$p/friend/list") { r ->
        val uid = Im.uid(r)
        Store.table("friends").filter { it["owner"] == uid && (!r.bool("filterBlack") || !Friends.blocked(uid, it["friend"].toString())) }
            .map { Im.friendInfo(uid, it["friend"].toString()) }
    }
    Routes.post("$p/friend/update") { r ->
        val uid = Im.uid(r)
        r.list("friendUserIDs").forEach { f -> Friends.row(uid, f)?.let { it["remark"] = r.str("remark"); Im.friendChanged(uid, f) } }; null
    }

    Routes.post("$p/group/joined") { r -> Groups.memberships(Im.uid(r)).map { Im.groupInfo(it["groupId"].toString()) } }
    Routes.post("$p/group/members") { r ->
        val uid = Im.uid(r); val id = r.need("groupID"); Groups.mustMember(id, uid)
        val list = Groups.members(id).filter { m ->
            when (r.int("filter")) { 1 -> m["memberType"] == "master"; 2 -> m["memberType"] == "manager"; 3 -> m["memberType"] == "member"; else -> true }
        }.map { Im.memberInfo(it) }
        val n = r.int("count"); if (n <= 0) list.drop(r.int("offset")) else list.drop(r.int("offset")).take(n)
    }
    Routes.post("$p/group/invite") { r ->
        val uid = Im.uid(r); val id = r.need("groupID"); Groups.mustMember(id, uid)
        r.list("userIDList").filter { Store.users.containsKey(it) }.forEach { Groups.addMember(id, it, by = uid) }; null
    }
    Routes.post("$p/group/kick") { r ->
        val uid = Im.uid(r); val id = r.need("groupID"); Groups.manager(id, uid)
        r.list("userIDList").forEach { t -> Groups.member(id, t)?.takeIf { it["memberType"] != "master" }?.let { Groups.removeMember(id, t, "kick", uid) } }; null
    }
    Routes.post("$p/group/transfer") { r ->
        val uid = Im.uid(r); val id = r.need("groupID"); val me = Groups.mustMember(id, uid)
        if (me["memberType"] != "master") fail("仅群主可转让", 1206)
        val t = Groups.member(id, r.need("newOwnerUserID")) ?: fail("该用户不在群中", 1205)
        me["memberType"] = "member"; t["memberType"] = "master"; Groups.get(id)["owner"] = t["userId"]
        Im.memberChanged(me); Im.memberChanged(t); Im.groupChanged(id); null
    }
    Routes.post("$p/group/set") { r ->
        val uid = Im.uid(r); val id = r.need("groupID"); Groups.manager(id, uid); val g = Groups.get(id)
        r.opt("groupName")?.let { g["groupName"] = it }; r.opt("faceURL")?.let { g["portrait"] = it }; r.opt("notification")?.let { g["notice"] = it }
        Im.groupChanged(id); null
    }
    Routes.post("$p/group/setMember") { r ->
        val uid = Im.uid(r); val id = r.need("groupID"); val target = r.need("userID")
        val m = Groups.member(id, target) ?: fail("该用户不在群中", 1205)
        if (target != uid) Groups.manager(id, uid)
        r.opt("nickname")?.let { m["remark"] = it }
        r.opt("roleLevel")?.toIntOrNull()?.let { lvl ->
            if (Groups.mustMember(id, uid)["memberType"] != "master") fail("仅群主可设置管理员", 1206)
            if (m["memberType"] != "master") m["memberType"] = if (lvl >= 60) "manager" else "member"
        }
        Im.memberChanged(m); null
    }

    Routes.post("$p/msg/send") { r ->
        val uid = Im.uid(r)
        Im.out(Im.send(uid, body(r, "message"), r.str("recvID"), r.str("groupID")), uid)
    }
    Routes.post("$p/msg/insert") { r ->
        val uid = Im.uid(r); val groupID = r.str("groupID"); val recv = r.str("recvID")
        val id = Im.convId(uid, if (r.str("sendID") == uid) recv else r.str("sendID").ifBlank { recv }, groupID)
        val m = rec().apply {
            putAll(body(r, "message")); put("seq", Im.maxSeq(id) + 1); put("sendTime", (get("sendTime") as? Long)?.takeIf { it > 0 } ?: now())
            put("sendID", r.str("sendID", uid)); put("recvID", recv); put("groupID", groupID); put("sessionType", if (groupID.isBlank()) 1 else 3)
            put("status", 2); put("conversationID", id); put("onlyFor", uid); put("deletedFor", mutableSetOf<String>()); put("readBy", mutableSetOf<String>())
        }
        Store.table("imMsgs") += m; Im.conv(uid, id)["readSeq"] = m["seq"]; Im.touched(uid, id)
        m["clientMsgID"]
    }
    fun find(uid: String, conv: String, client: String) =
        Store.table("imMsgs").firstOrNull { it["conversationID"] == conv && it["clientMsgID"] == client && Im.visible(uid, it) } ?: fail("消息不存在", 1504)
    Routes.post("$p/msg/revoke") { r ->
        val uid = Im.uid(r); val m = find(uid, r.need("conversationID"), r.need("clientMsgID"))
        val gid = m["groupID"].toString()
        val admin = gid.isNotBlank() && Groups.member(gid, uid)?.get("memberType") != "member"
        if (m["sendID"] != uid && !admin) fail("只能撤回自己的消息", 1509)
        val minutes = (Store.seedObj("system_settings")["message_recall_minutes"] as? Number)?.toLong() ?: 15L
        if (m["sendID"] == uid && !admin && now() - (m["sendTime"] as Long) > minutes * 60_000) fail("超过${minutes}分钟的消息不能撤回", 1510)
        val u = Store.users[uid] ?: rec(); val s = Store.users[m["sendID"]] ?: rec()
        val info = rec("revokerID" to uid, "revokerNickname" to u["nickname"], "clientMsgID" to m["clientMsgID"], "revokeTime" to now(),
            "sourceMessageSendTime" to m["sendTime"], "sourceMessageSendID" to m["sendID"], "sourceMessageSenderNickname" to s["nickname"],
            "sessionType" to m["sessionType"], "seq" to m["seq"])
        m["contentType"] = 2101; m["notificationElem"] = rec("detail" to j(info).toString())
        val members = if (gid.isNotBlank()) Groups.members(gid).map { it["userId"].toString() } else listOf(m["sendID"].toString(), m["recvID"].toString())
        Im.event(members, "revoked", info); members.forEach { Im.touched(it, m["conversationID"].toString()) }; null
    }
    Routes.post("$p/msg/delete") { r ->
        val uid = Im.uid(r); val m = find(uid, r.need("conversationID"), r.need("clientMsgID"))
        @Suppress("UNCHECKED_CAST") (m["deletedFor"] as MutableSet<String>) += uid
        Im.event(listOf(uid), "msgDeleted", Im.out(m, uid)); Im.touched(uid, m["conversationID"].toString()); null
    }
    Routes.post("$p/msg/deleteAll") { r ->
        val uid = Im.uid(r)
        Store.table("imConvs").filter { it["owner"] == uid }.forEach { it["clearSeq"] = Im.maxSeq(it["conversationID"].toString()); it["readSeq"] = it["clearSeq"] }
        Im.event(listOf(uid), "conversationChanged", Im.convList(uid)); Im.event(listOf(uid), "totalUnread", 0); null
    }
    Routes.post("$p/msg/setLocalEx") { r -> val uid = Im.uid(r); find(uid, r.need("conversationID"), r.need("clientMsgID"))["localEx"] = r.str("localEx"); null }
    Routes.post("$p/msg/history") { r ->
        val uid = Im.uid(r); val all = Im.messages(uid, r.need("conversationID")); val n = r.int("count", 20).coerceAtLeast(1)
        val start = all.indexOfFirst { it["clientMsgID"] == r.str("startClientMsgID") }
        val page = if (start < 0) all.takeLast(n) else if (r.bool("reverse")) all.drop(start + 1).take(n) else all.take(start).takeLast(n)
        val end = if (r.bool("reverse")) page.lastOrNull() == all.lastOrNull() else page.firstOrNull() == all.firstOrNull()
        rec("messageList" to page.map { Im.out(it, uid) }, "isEnd" to end, "lastMinSeq" to (page.firstOrNull()?.get("seq") ?: 0L))
    }
    fun text(m: Rec): String = listOf("textElem" to "content", "atTextElem" to "text", "quoteElem" to "text", "fileElem" to "fileName")
        .joinToString(" ") { (e, f) -> ((m[e] as? Map<*, *>)?.get(f) ?: "").toString() }
    fun item(uid: String, id: String, list: List<Rec>): Rec {
        val v = Im.convView(Im.conv(uid, id))
        return rec("conversationID" to id, "conversationType" to v["conversationType"], "showName" to v["showName"], "faceURL" to v["faceURL"],
            "messageCount" to list.size, "messageList" to list.map { Im.out(it, uid) })
    }
    Routes.post("$p/msg/search") { r ->
        val uid = Im.uid(r); val words = r.list("keywordList").filter { it.isNotBlank() }
        val senders = r.list("senderUserIDList"); val types = r.list("messageTypeList").mapNotNull { it.toIntOrNull() }
        val conv = r.str("conversationID")
        val hits = Store.table("imMsgs").filter { m ->
            (conv.isBlank() || m["conversationID"] == conv) && Im.visible(uid, m) && m["contentType"] != 2101 &&
                (Store.table("imConvs").any { it["owner"] == uid && it["conversationID"] == m["conversationID"] }) &&
                (senders.isEmpty() || m["sendID"] in senders) && (types.isEmpty() || (m["contentType"] as Number).toInt() in types) &&
                (words.isEmpty() || words.any { w -> text(m).contains(w, true) })
        }
        val groups = hits.groupBy { it["conversationID"].toString() }.map { (id, l) -> item(uid, id, l.reversed()) }
        val n = r.int("count"); val pageIdx = r.int("pageIndex", 1).coerceAtLeast(1)
        rec("totalCount" to hits.size, "searchResultItems" to if (n <= 0) groups else groups.drop((pageIdx - 1) * n).take(n))
    }
    Routes.post("$p/msg/find") { r ->
        val uid = Im.uid(r)
        @Suppress("UNCHECKED_CAST") val params = (r.any("searchParams") as? List<Map<String, Any?>>).orEmpty()
        val items = params.map { sp ->
            val id = sp["conversationID"].toString(); val ids = (sp["clientMsgIDList"] as? List<*>).orEmpty().map { it.toString() }
            item(uid, id, Im.messages(uid, id).filter { it["clientMsgID"] in ids })
        }
        rec("totalCount" to items.sumOf { it["messageCount"] as Int }, "findResultItems" to items, "searchResultItems" to items)
    }
}
