// Part of the stand-in for the app's backend (stubs/server): the IM server's part for the OpenIM
// SDK stand-in. Changes made through the HTTP endpoints (friends, groups) become IM events that
// the logged-in clients fetch, so both sides stay in step.
package com.telravo.stub

object Im {
    /** Queues an event for each of [to]; clients read them in order of "seq". */
    fun event(to: Collection<String>, type: String, data: Map<String, Any?> = emptyMap()) {
        to.toSet().forEach { uid ->
            Store.table("imEvents") += rec("seq" to Store.nextId(), "to" to uid, "type" to type, "data" to data, "time" to now())
        }
    }

    fun friendsChanged(a: String, b: String) = event(listOf(a, b), "friendsChanged", mapOf("userIDs" to listOf(a, b)))
    fun friendApplication(to: String) = event(listOf(to), "friendApplication")
    fun groupChanged(groupId: String, alsoTo: String? = null) =
        event(Groups.members(groupId).map { it["userId"].toString() } + listOfNotNull(alsoTo), "groupChanged", mapOf("groupID" to groupId))
}

/** A signalling message from [from] to [to] (RTC invitations and notices), delivered through the IM layer. */
fun Im.signal(from: String, to: String, contentType: Int, content: Map<String, Any?>) =
    event(listOf(to), "signal", mapOf("sendID" to from, "recvID" to to, "contentType" to contentType, "content" to j(content).toString()))
