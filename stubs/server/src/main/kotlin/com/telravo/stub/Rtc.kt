// Part of the stand-in for the app's backend (stubs/server): /rtc/* (RtcApi): call rooms,
// invitations (sent to the invitees as IM messages of type 1101), answer, reject and hang-up
// (1702 "rtc_call_ended" to the others), and join tokens for the plain RTC stand-in.
package com.telravo.stub

object Rtc {
    fun room(id: String): Rec = Store.table("rtcRooms").firstOrNull { it["roomID"] == id } ?: fail("通话不存在", 404)
    @Suppress("UNCHECKED_CAST") fun joined(r: Rec) = r["joined"] as MutableSet<String>
    @Suppress("UNCHECKED_CAST") fun invitees(r: Rec) = r["invitees"] as MutableSet<String>
    fun token(roomID: String, uid: String) = "rtc." + hmacMd5(Settings["app.secret"], "$roomID:$uid")
    fun wsUrl() = Settings.baseUrl.replaceFirst("http", "ws") + "/rtc/ws"
    fun busy(uid: String) = Store.table("rtcRooms").any { it["active"] == true && (uid in joined(it)) }

    fun end(room: Rec, by: String) {
        if (room["active"] != true) return
        room["active"] = false; room["endTime"] = now()
        val content = mapOf("kind" to "rtc_call_ended", "roomID" to room["roomID"], "callType" to room["callType"], "endedBy" to by, "timestamp" to now())
        (joined(room) + invitees(room) + room["inviterID"].toString() - by).forEach { Im.signal(by, it, 1702, content) }
    }
}

fun rtcRoutes() {
    val p = "/rtc"
    Routes.post("$p/initiate_call") { r ->
        val me = r.uid
        val groupID = r.str("groupID")
        if (groupID.isNotEmpty()) {
            Groups.mustMember(groupID, me)
            if (Groups.get(groupID)["configCall"] == "N") fail("本群已关闭群通话", 403)
        }
        if (Rtc.busy(me)) fail("您正在通话中", 400)
        val wanted = r.list("inviteeIDs").filter { it != me }
        if (wanted.isEmpty() && groupID.isEmpty()) fail("请选择通话对象", 400)
        val skipped = wanted.filter { Rtc.busy(it) || !Store.users.containsKey(it) || Friends.blocked(it, me) }
        val invitees = (wanted - skipped.toSet()).toMutableSet()
        if (invitees.isEmpty() && groupID.isEmpty()) fail("对方忙线中", 400)
        val roomID = "room_${Store.nextId()}"
        val callType = r.str("callType", "audio")
        Store.table("rtcRooms") += rec("roomID" to roomID, "inviterID" to me, "invitees" to invitees, "joined" to mutableSetOf(me),
            "callType" to callType, "sessionType" to r.int("sessionType", 1), "groupID" to groupID, "active" to true, "startTime" to now())
        val invite = mapOf("roomID" to roomID, "inviterID" to me, "callType" to callType, "sessionType" to r.int("sessionType", 1), "groupID" to groupID)
        invitees.forEach { Im.signal(me, it, 1101, invite) }
        rec("roomID" to roomID, "token" to Rtc.token(roomID, me), "wsURL" to Rtc.wsUrl(), "needAnswerAPI" to true,
            "skippedUsers" to skipped.map { rec("userID" to it, "reason" to if (Rtc.busy(it)) "busy" else "unavailable") })
    }
    Routes.post("$p/get_token") { r ->
        val room = Rtc.room(r.need("roomID"))
        if (room["active"] != true) fail("通话已结束", 400)
        val g = room["groupID"].toString()
        if (r.uid !in Rtc.joined(room) && r.uid !in Rtc.invitees(room) && (g.isEmpty() || Groups.member(g, r.uid) == null)) fail("无权加入该通话", 403)
        rec("token" to Rtc.token(room["roomID"].toString(), r.uid), "roomID" to room["roomID"], "wsURL" to Rtc.wsUrl())
    }
    Routes.post("$p/answer_call") { r ->
        val room = Rtc.room(r.need("roomID"))
        if (room["active"] != true) fail("通话已结束", 400)
        val g = room["groupID"].toString()
        if (r.uid !in Rtc.invitees(room) && (g.isEmpty() || Groups.member(g, r.uid) == null)) fail("无权加入该通话", 403)
        Rtc.joined(room) += r.uid
        rec("token" to Rtc.token(room["roomID"].toString(), r.uid), "roomID" to room["roomID"], "wsURL" to Rtc.wsUrl())
    }
    Routes.post("$p/reject_call") { r ->
        val room = Rtc.room(r.need("roomID"))
        Rtc.invitees(room) -= r.uid
        if (room["groupID"] == "" || (Rtc.invitees(room).isEmpty() && Rtc.joined(room).size <= 1)) Rtc.end(room, r.uid); null
    }
    Routes.post("$p/hangup_call") { r ->
        val room = Rtc.room(r.need("roomID"))
        Rtc.joined(room) -= r.uid; Rtc.invitees(room) -= r.uid
        if (room["groupID"] == "" || Rtc.joined(room).isEmpty()) Rtc.end(room, r.uid); null
    }
}
