// Part of the stand-in for the app's backend (stubs/server): the server's state, kept in memory
// from the requests, plus what only an operator creates, read from seed.json.
package com.telravo.stub

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import java.util.UUID

object Store {
    private val mutex = Mutex()
    suspend fun <T> locked(block: suspend () -> T): T = mutex.withLock { block() }

    /** Operator data: system settings, version, announcements, FAQs, gifts, bubbles, packages … */
    var seed: Map<String, Any?> = emptyMap()
    val users = linkedMapOf<String, Rec>()          // userId → profile (LocalUser shape)
    val secrets = mutableMapOf<String, Rec>()        // userId → password, payPwd, devices
    val tokens = mutableMapOf<String, String>()      // login token → userId
    val imTokens = mutableMapOf<String, String>()    // IM token → userId
    val codes = mutableMapOf<String, String>()       // phone or email → last code sent
    val imOnline = mutableSetOf<String>()            // users whose IM client is logged in
    val tables = mutableMapOf<String, MutableList<Rec>>()
    private var seq = 1000L
    /** Bumped on every notification; the long poll waits on it. */
    @Volatile var version = 0L

    fun reset() {
        val text = Store::class.java.getResourceAsStream("/seed.json")!!.readBytes().decodeToString()
        @Suppress("UNCHECKED_CAST")
        seed = plain(Json.parseToJsonElement(text).jsonObject) as Map<String, Any?>
        listOf(users, secrets, tokens, imTokens, codes, tables).forEach { (it as MutableMap<*, *>).clear() }
        imOnline.clear()
        seq = 1000L
        Uploads.clear()
        version = 0L
        seedList("users").forEach { u -> users[u["userId"].toString()] = Accounts.profile(u) }
        seedList("broadcasts").forEach { b -> notify(null, "system_broadcast", b) }
    }

    fun nextId(): Long = ++seq
    fun newToken(): String = UUID.randomUUID().toString().replace("-", "")
    fun table(name: String): MutableList<Rec> = tables.getOrPut(name) { mutableListOf() }

    @Suppress("UNCHECKED_CAST")
    fun seedList(key: String): List<Rec> = (seed[key] as? List<Map<String, Any?>>)?.map { it.toMutableMap() } ?: emptyList()
    @Suppress("UNCHECKED_CAST")
    fun seedObj(key: String): Rec = (seed[key] as? Map<String, Any?>)?.toMutableMap() ?: rec()

    /** A notification for the long poll (toUid null: everyone). */
    fun notify(toUid: String?, kind: String, payload: Map<String, Any?>) {
        version++
        table("notifications") += rec("version" to version, "to" to toUid, "type" to kind,
            "payload" to payload + ("kind" to kind), "created_at" to timeStr())
    }

    /** An entry of the interactions feed (comment, like, follow …) of user [toUid]. */
    fun interact(toUid: String, fromUid: String, type: String, extra: Map<String, Any?> = emptyMap()) {
        if (toUid == fromUid) return
        val from = users[fromUid]
        table("interactions") += rec("id" to nextId(), "to" to toUid, "type" to type, "from_user_id" to fromUid,
            "from_nickname" to from?.get("nickname"), "from_avatar" to from?.get("portrait"), "created_at" to timeStr()).apply { putAll(extra) }
    }

    fun brief(uid: String): Rec {
        val u = users[uid] ?: rec()
        return rec("userId" to uid, "nickname" to u["nickname"], "portrait" to u["portrait"], "faceURL" to u["portrait"],
            "isVip" to (u["isVip"] ?: false), "vipLevel" to (u["vipLevel"] ?: 0))
    }
}
