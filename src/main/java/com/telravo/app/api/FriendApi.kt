/*
 * Wraps the server's /friend endpoints as suspend functions that send GET or POST requests through
 * ToolsRequest and turn the JSON replies into the app's models. List calls take an array from the
 * "data" key or the "rows" key and return an empty list when neither is an array or decoding
 * fails. Single-object calls decode the data element and substitute a default model when it is
 * JSON null. Friend-list and profile reads are written to the local chat database, scoped to the
 * current server user id, and profile reads also go into ProfileCache. Setting and blacklist calls
 * then patch that local row and post FriendProfileRefreshed, while can-DM answers are held in
 * memory for 60 seconds per signed-in user.
 */
package com.telravo.app.api

import com.telravo.app.api.model.BlackInfoItem
import com.telravo.app.api.model.BlackListResponse
import com.telravo.app.api.model.ChatFriend
import com.telravo.app.api.model.CheckBlackResponse
import com.telravo.app.api.model.CheckFollowResponse
import com.telravo.app.api.model.CheckFriendResponse
import com.telravo.app.api.model.FollowItem
import com.telravo.app.api.model.FollowListResponse
import com.telravo.app.api.model.FriendListItem
import com.telravo.app.api.model.FriendSearchItem
import com.telravo.app.api.model.ReceivedApplicationItem
import com.telravo.app.api.model.FriendSource
import com.telravo.app.api.model.SentApplicationItem
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.event.AppEvent
import com.telravo.app.core.event.AppEventBus
import com.telravo.app.core.network.ToolsRequest
import com.telravo.app.core.storage.AccountManager
import com.telravo.app.core.storage.ChatDatabaseManager
import com.telravo.app.core.util.currentTimeMillis
import com.telravo.app.openim.OpenIMConversationManager
import com.telravo.app.openim.OpenIMFriendInfo
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * 好友相关接口。
 *
 * 列表接口同时兼容 `data[]` 与 `rows[]` 两种返回结构；
 * 对象接口把 `data` 解码为对应的 `@Serializable` 模型。
 */
object FriendApi {
    private const val PREFIX = "/friend"

    /**
     * Owner id for local rows (written to ChatFriend.current) and for scoping the can-DM cache; it
     * is read fresh on every call, so it follows account switches.
     */
    private fun currentUserId(): String = AccountManager.getCurrentServerUserId()

    /**
     * Turns a failing getInstance into null, so callers can skip local persistence instead of
     * failing the network call.
     */
    private fun chatDb(): ChatDatabaseManager? =
        runCatching { ChatDatabaseManager.getInstance() }.getOrNull()

    /** 调试模式下打印提示信息。 */
    private fun showToast(msg: String) {
        // Output goes to standard output, and only when the debug flag is on; nothing is shown to
        // the user otherwise.
        if (AppConfig.App.debug) {
            println("🟢 [FriendApi] $msg")
        }
    }

    // ===== 搜索 =====

    suspend fun search(param: String, showError: Boolean = true): List<FriendSearchItem> {
        val resp = ToolsRequest.get("$PREFIX/search/$param", showError = showError)
        // "data" is checked first, so if both keys hold arrays, "rows" is ignored; a non-array
        // "data" falls through to "rows".
        val arr = when {
            resp.jsonObj.containsKey("data") && resp.jsonObj["data"] is JsonArray ->
                resp.jsonObj["data"]!!.jsonArray
            resp.jsonObj.containsKey("rows") && resp.jsonObj["rows"] is JsonArray ->
                resp.jsonObj["rows"]!!.jsonArray
            else -> return emptyList()
        }
        // The map runs inside a single try, so one malformed element empties the whole result
        // rather than dropping just that entry.
        return try {
            arr.map { resp.jsonParser.decodeFromJsonElement(FriendSearchItem.serializer(), it) }
        } catch (e: Exception) {
            emptyList()
        }
    }

    // ===== 列表 =====

    suspend fun getFriendList(): List<FriendListItem> {
        val resp = ToolsRequest.get("$PREFIX/list", showError = false)
        // return@run leaves only this block, so a reply without an array still reaches the
        // persistence step below with an empty list instead of returning early.
        val items = run {
            val arr = when {
                resp.jsonObj.containsKey("data") && resp.jsonObj["data"] is JsonArray ->
                    resp.jsonObj["data"]!!.jsonArray
                resp.jsonObj.containsKey("rows") && resp.jsonObj["rows"] is JsonArray ->
                    resp.jsonObj["rows"]!!.jsonArray
                else -> return@run emptyList<FriendListItem>()
            }
            try {
                arr.map { resp.jsonParser.decodeFromJsonElement(FriendListItem.serializer(), it) }
            } catch (e: Exception) {
                emptyList()
            }
        }
        // ── 自动持久化到 ChatDatabase ──────────────────────────
        // 云端数据覆盖本地；列表未返回的 intro 从本地缓存回填。
        // 数据库可能不可用，读写都用 runCatching 包住。
        val u = currentUserId()
        val db = chatDb()
        // The local intros are read before any insert, so each backfill uses the value stored
        // before this sync; for example, a local intro "hi" with a blank server intro is stored
        // again as "hi", and a friend with no local row gets "". A database read failure yields an
        // empty map.
        val localIntroMap: Map<String, String?> = runCatching {
            (db?.getAllFriends(u) ?: emptyList())
                .associate { it.userId to it.intro }
        }.getOrDefault(emptyMap())
        // Each insert has its own runCatching, so one failing row does not stop the rest; this
        // loop only calls insertFriend and removes no local rows for friends missing from the
        // reply.
        items.forEach { item ->
            runCatching {
                db?.insertFriend(
                    ChatFriend(
                        userId = item.userId, current = u,
                        groupId = item.groupId, portrait = item.portrait,
                        nickname = item.nickname, userNo = item.userNo,
                        remark = item.remark, gender = item.gender,
                        // intro: 列表 API 如果不返回，从本地缓存回填。
                        intro = item.intro.ifBlank { localIntroMap[item.userId] ?: "" },
                        top = item.top, disturb = item.disturb,
                        black = item.black, friendSource = item.source,
                        vipLevel = item.vipLevel, isVip = item.isVip,
                        vipExpired = item.vipExpired,
                        vipCurrentExp = item.vipCurrentExp,
                        vipNextExp = item.vipNextExp,
                        isPrettyNumber = item.isPrettyNumber,
                        riskLevel = item.riskLevel,
                    )
                )
            }
        }
        // The server items are returned unchanged, so the intro backfill shows up only in the
        // database, not in the returned list.
        return items
    }

    /**
     * Only autoAccepted is read from apply's data; when the field is absent it defaults to false.
     */
    @Serializable
    private data class AutoAcceptedFlag(val autoAccepted: Boolean = false)

    /**
     * GET /friend/getInfo/{userId} — 单个好友完整 profile，合并本地缓存后写入 ProfileCache 与本地库。
     *
     * @param silentAuth 透传给 [ToolsRequest]。
     */
    suspend fun getInfo(
        userId: String,
        silentAuth: Boolean = false,
        showError: Boolean = true,
    ): ChatFriend? {
        val resp = ToolsRequest.get("$PREFIX/getInfo/$userId", silentAuth = silentAuth, showError = showError)
        val dataEl = resp.dataElement()
        /**
         * A JSON null data element yields null, but a decoding failure is not caught here and
         * reaches the caller.
         */
        val remote: ChatFriend = (if (dataEl is kotlinx.serialization.json.JsonNull) null
            else resp.jsonParser.decodeFromJsonElement(ChatFriend.serializer(), dataEl))
            ?: return null
        // ── 兼容旧数据 ──
        // 服务端没传 current 时，以 currentUserId 为准补上
        val fixed = if (remote.current.isEmpty()) remote.copy(current = currentUserId()) else remote
        // ── 合并本地 chat_friend 缓存，保留 remark / top / disturb / black 等用户设置 ──
        val merged = mergeWithLocalCache(fixed)
        /**
         * Merging happens first, so ProfileCache and the database receive the same object with the
         * locally kept settings.
         */
        ProfileCache.putFriend(merged)
        /**
         * A database write failure is swallowed; the merged profile is still returned and the
         * event still posted.
         */
        runCatching { chatDb()?.insertFriend(merged) }
        // 通知需要刷新本地联系人信息的 UI
        if (merged.userId.isNotEmpty()) {
            AppEventBus.post(AppEvent.FriendProfileRefreshed(merged.userId))
        }
        return merged
    }

    // ===== 申请 =====

    /** @return 服务端是否已自动同意该申请。 */
    suspend fun apply(
        userId: String,
        source: FriendSource,
        reason: String,
        remark: String,
    ): Boolean {
        val resp = ToolsRequest.post(
            "$PREFIX/apply",
            mapOf("userId" to userId, "source" to source.value, "reason" to reason, "remark" to remark),
        )
        val dataEl = resp.dataElement()
        // Both a null data element and a missing flag end as false through the elvis operator
        // below.
        val flag = if (dataEl is JsonNull) null
            else resp.jsonParser.decodeFromJsonElement(AutoAcceptedFlag.serializer(), dataEl)
        return flag?.autoAccepted ?: false
    }

    suspend fun applyList(): List<ReceivedApplicationItem> {
        val resp = ToolsRequest.get("$PREFIX/applyList", showError = false)
        val arr = when {
            resp.jsonObj.containsKey("data") && resp.jsonObj["data"] is JsonArray ->
                resp.jsonObj["data"]!!.jsonArray
            resp.jsonObj.containsKey("rows") && resp.jsonObj["rows"] is JsonArray ->
                resp.jsonObj["rows"]!!.jsonArray
            else -> return emptyList()
        }
        return try {
            arr.map { resp.jsonParser.decodeFromJsonElement(ReceivedApplicationItem.serializer(), it) }
        } catch (e: Exception) {
            emptyList()
        }
    }

    suspend fun applyAgree(applyId: Long) {
        // Unlike applyReject, this posts no debug message and changes no local state.
        ToolsRequest.post("$PREFIX/applyAgree", mapOf("apply_id" to applyId))
    }

    suspend fun applyReject(applyId: Long) {
        ToolsRequest.post("$PREFIX/applyReject", mapOf("apply_id" to applyId))
        showToast("操作成功")
    }

    suspend fun applyDelete(applyId: String) {
        // Deletion goes over GET with the id in the path, while agree and reject send apply_id in
        // a POST body.
        ToolsRequest.get("$PREFIX/applyDelete/$applyId")
        showToast("操作成功")
    }

    // ===== 设置 =====

    suspend fun setRemark(userId: String, remark: String) {
        val resp = ToolsRequest.post("$PREFIX/setRemark", mapOf("friend_id" to userId, "remark" to remark))
        // The local row is patched only after a successful reply; setTop and setDisturb below
        // patch it without checking the response.
        if (!resp.isSuccess) return
        // 乐观更新本地 chat_friend
        updateCachedFriend(userId) { it.copy(remark = remark) }
    }

    suspend fun setTop(userId: String, top: String) {
        ToolsRequest.post("$PREFIX/setTop", mapOf("userId" to userId, "top" to top))
        updateCachedFriend(userId) { it.copy(top = top) }
    }

    suspend fun setDisturb(userId: String, disturb: String) {
        ToolsRequest.post("$PREFIX/setDisturb", mapOf("userId" to userId, "disturb" to disturb))
        updateCachedFriend(userId) { it.copy(disturb = disturb) }
    }

    suspend fun delFriend(userId: String) {
        ToolsRequest.post("$PREFIX/delFriend", mapOf("userId" to userId))
        // The local row is removed for the current owner only; rows held under other account ids
        // stay.
        chatDb()?.deleteFriend(userId, currentUserId())
        // Marks the user as not a friend and drops the cached can-DM answer, so the next
        // canDirectMessage call asks the server again.
        ProfileCache.putFriendStatus(userId, false)
        canDirectMessageCache.remove(userId)
        // 好友删除后同时清理对应的单聊会话（会话类型 1 = 单聊）
        val convId = runCatching {
            // A lookup failure gives null, which skips the ConversationDeleted event;
            // FriendDeleted below is posted either way.
            OpenIMConversationManager.getConversationIDBySessionType(userId, 1)
        }.getOrNull()
        if (!convId.isNullOrBlank()) {
            AppEventBus.post(AppEvent.ConversationDeleted(convId))
        }
        AppEventBus.post(AppEvent.FriendDeleted(OpenIMFriendInfo(userId)))
        showToast("操作成功")
    }

    // ===== 会话设置页的调用名 =====

    /** 会话置顶分组：置顶即好友 top=Y */
    const val GROUP_PIN = "Y"
    /**
     * setFriendGroup passes its group argument straight to setTop, so these two values become the
     * friend's top field.
     */
    const val GROUP_NORMAL = "N"

    suspend fun setFriendGroup(userId: String, group: String) = setTop(userId, group)

    /**
     * The boolean is mapped to the same "Y"/"N" strings the server uses for top and black.
     */
    suspend fun setFriendDisturb(userId: String, disturb: Boolean) = setDisturb(userId, if (disturb) "Y" else "N")

    suspend fun setFriendRemark(userId: String, remark: String) = setRemark(userId, remark)

    suspend fun updateBlackList(userId: String, black: Boolean) = if (black) addBlack(userId) else removeBlack(userId)

    suspend fun deleteFriend(userId: String) = delFriend(userId)

    suspend fun applyRefuse(applyId: Long) = applyReject(applyId)

    suspend fun checkFriend(userId: String): CheckFriendResponse {
        val resp = ToolsRequest.get("$PREFIX/checkFriend/$userId", showError = false)
        // 服务端返回空数据时降级到默认值
        val dataEl = resp.dataElement()
        // A null data element falls back to CheckFriendResponse(userId), and that default's
        // isFriend is still written into ProfileCache below.
        val result = (if (dataEl is JsonNull) null
            else resp.jsonParser.decodeFromJsonElement(CheckFriendResponse.serializer(), dataEl))
            ?: CheckFriendResponse(userId)
        ProfileCache.putFriendStatus(userId, result.isFriend)
        return result
    }

    // 内存缓存 friendId → (canDm, 过期时间)，有效期 60s。
    private const val CAN_DM_CACHE_TTL_MS = 60_000L
    /**
     * Value pair is (can-DM result, expiry time in milliseconds from currentTimeMillis).
     */
    private val canDirectMessageCache = mutableMapOf<String, Pair<Boolean, Long>>()
    /**
     * Id of the user the entries belong to; a different current user empties the map before any
     * lookup.
     */
    private var canDirectMessageCacheOwner: String? = null

    private suspend fun fetchCanDirectMessage(userId: String): Boolean {
        val resp = ToolsRequest.get("$PREFIX/sharedGroup/$userId", showError = false)
        // A missing can_dm key or a non-boolean primitive gives false; a non-primitive value makes
        // jsonPrimitive throw, which canDirectMessage catches.
        return resp.json["can_dm"]?.jsonPrimitive?.booleanOrNull ?: false
    }

    /**
     * 检查当前用户是否可以与目标私聊。
     * 结果按当前用户在内存中缓存 [CAN_DM_CACHE_TTL_MS]，请求失败时返回 false。
     */
    suspend fun canDirectMessage(userId: String): Boolean {
        if (userId.isBlank()) return false
        val uid = currentUserId()
        if (uid != canDirectMessageCacheOwner) {
            canDirectMessageCache.clear()
            canDirectMessageCacheOwner = uid
        }
        val now = currentTimeMillis()
        val cached = canDirectMessageCache[userId]
        if (cached != null) {
            // Expiry is strict: a value fetched at now=1,000,000 expires at 1,060,000, so a call
            // at 1,059,999 uses it and a call at 1,060,000 drops it and fetches again.
            if (cached.second > now) return cached.first
            canDirectMessageCache.remove(userId)
        }
        // A false answer from the server is cached like a true one, but the false returned on an
        // exception is not cached, so the next call retries.
        return try {
            val value = fetchCanDirectMessage(userId)
            canDirectMessageCache[userId] = value to (now + CAN_DM_CACHE_TTL_MS)
            value
        } catch (e: Exception) {
            if (AppConfig.App.debug) {
                println("🟡 [FriendApi] canDirectMessage 失败 uid=$userId: ${e.message}")
            }
            false
        }
    }

    /**
     * 批量查询用户是否已删号（GET /friend/deletedStatus）。
     *
     * 服务端返回 `deleted: {user_id: bool}`。
     *
     * @return [userIds] 中值为 true 的 uid 集合；请求失败时为空集合
     */
    suspend fun deletedStatus(userIds: List<String>): Set<String> {
        if (userIds.isEmpty()) return emptySet()
        // Duplicates are dropped before joining, for example ["a","b","a"] becomes "a,b".
        val raw = userIds.distinct().joinToString(",")
        // Request failures, a missing "deleted" key or a non-object value (jsonObject throws) all
        // end as an empty set.
        val map = runCatching {
            val resp = ToolsRequest.get("$PREFIX/deletedStatus", mapOf("user_ids" to raw), showError = false)
            resp.json["deleted"]?.jsonObject
        }.getOrNull() ?: return emptySet()
        // The keys come from the reply as they are and are not filtered against userIds.
        return map.entries.mapNotNull { (uid, el) ->
            uid.takeIf { el.jsonPrimitive.booleanOrNull == true }
        }.toSet()
    }

    suspend fun checkFollow(userId: String): CheckFollowResponse {
        val resp = ToolsRequest.get("$PREFIX/checkFollow/$userId", showError = false)
        val dataEl = resp.dataElement()
        val result = (if (dataEl is JsonNull) null
            else resp.jsonParser.decodeFromJsonElement(CheckFollowResponse.serializer(), dataEl))
            ?: CheckFollowResponse(userId)
        ProfileCache.putFollowStatus(userId, result.isFollowed)
        return result
    }

    suspend fun sentApplicationList(): List<SentApplicationItem> {
        val resp = ToolsRequest.get("$PREFIX/sentApplicationList", showError = false)
        val arr = when {
            resp.jsonObj.containsKey("data") && resp.jsonObj["data"] is JsonArray ->
                resp.jsonObj["data"]!!.jsonArray
            resp.jsonObj.containsKey("rows") && resp.jsonObj["rows"] is JsonArray ->
                resp.jsonObj["rows"]!!.jsonArray
            else -> return emptyList()
        }
        return try {
            arr.map { resp.jsonParser.decodeFromJsonElement(SentApplicationItem.serializer(), it) }
        } catch (e: Exception) {
            emptyList()
        }
    }

    // ===== 关注 / 粉丝 =====

    suspend fun follow(userId: String) {
        ToolsRequest.post("$PREFIX/follow", mapOf("userId" to userId))
        showToast("已关注")
    }

    suspend fun unfollow(userId: String) {
        ToolsRequest.post("$PREFIX/unfollow", mapOf("userId" to userId))
        showToast("已取消关注")
    }

    /**
     * Paging values are sent as strings, and a null data element gives a default
     * FollowListResponse.
     */
    suspend fun followListPage(page: Int = 1, pageSize: Int = 15): FollowListResponse {
        val resp = ToolsRequest.get(
            url = "$PREFIX/followList",
            param = mapOf("page" to page.toString(), "page_size" to pageSize.toString()),
            showError = false,
        )
        val dataEl = resp.dataElement()
        val result = if (dataEl is JsonNull) null
            else resp.jsonParser.decodeFromJsonElement(FollowListResponse.serializer(), dataEl)
        return result ?: FollowListResponse()
    }

    suspend fun followerListPage(page: Int = 1, pageSize: Int = 15): FollowListResponse {
        val resp = ToolsRequest.get(
            url = "$PREFIX/followerList",
            param = mapOf("page" to page.toString(), "page_size" to pageSize.toString()),
            showError = false,
        )
        val dataEl = resp.dataElement()
        val result = if (dataEl is JsonNull) null
            else resp.jsonParser.decodeFromJsonElement(FollowListResponse.serializer(), dataEl)
        return result ?: FollowListResponse()
    }

    /**
     * Int.MAX_VALUE as the page size asks for everything in one page; it is sent as "2147483647".
     */
    suspend fun followList(): List<FollowItem> = followListPage(page = 1, pageSize = Int.MAX_VALUE).list

    suspend fun followerList(): List<FollowItem> = followerListPage(page = 1, pageSize = Int.MAX_VALUE).list

    // ===== 黑名单 =====

    suspend fun addBlack(userId: String) {
        ToolsRequest.post("$PREFIX/addBlack", mapOf("friend_id" to userId))
        // The local black flag uses the same "Y"/"N" strings; it is set without checking the
        // response.
        updateCachedFriend(userId) { it.copy(black = "Y") }
        showToast("已加入黑名单")
    }

    suspend fun removeBlack(userId: String) {
        ToolsRequest.post("$PREFIX/removeBlack", mapOf("friend_id" to userId))
        updateCachedFriend(userId) { it.copy(black = "N") }
        showToast("已取消拉黑")
    }

    suspend fun getBlackList(): List<BlackInfoItem> {
        val resp = ToolsRequest.get("$PREFIX/blackList", showError = false)
        val dataEl = resp.dataElement()
        // A null data element or a null blacks field gives an empty list, but a decoding failure
        // reaches the caller.
        if (dataEl is kotlinx.serialization.json.JsonNull) return emptyList()
        return resp.jsonParser.decodeFromJsonElement(BlackListResponse.serializer(), dataEl).blacks ?: emptyList()
    }

    suspend fun checkBlack(userId: String): CheckBlackResponse {
        val resp = ToolsRequest.get("$PREFIX/checkBlack/$userId", showError = false)
        val dataEl = resp.dataElement()
        // A null data element gives a default CheckBlackResponse for userId and, unlike
        // checkFriend, updates no cache.
        return if (dataEl is kotlinx.serialization.json.JsonNull) CheckBlackResponse(userId)
        else resp.jsonParser.decodeFromJsonElement(CheckBlackResponse.serializer(), dataEl)
    }

    // ===== 举报 =====

    /** 提交举报，成功后提示"操作成功"。 */
    suspend fun inform(informType: String, userId: String, images: List<String>, content: String) {
        // The image list goes into the body as a list value under "images", next to the other
        // fields.
        ToolsRequest.post(
            "$PREFIX/inform",
            mapOf("informType" to informType, "userId" to userId, "images" to images, "content" to content),
        )
        showToast("操作成功")
    }

    // ===== 内部：本地 chat_friend 缓存更新 =====

    /**
     * 服务端返回的 remark / top / disturb / black 为空时，
     * 用本地 chat_friend 缓存中的值补上。
     */
    private fun mergeWithLocalCache(remote: ChatFriend): ChatFriend {
        // Only the four user settings are backfilled, and a non-blank remote value always wins;
        // for example, remote remark "" with local "x" gives "x". getAllFriends is not wrapped
        // here, so a database read error reaches getInfo.
        val db = chatDb() ?: return remote
        val local = db.getAllFriends(currentUserId()).firstOrNull { it.userId == remote.userId } ?: return remote
        return remote.copy(
            remark = remote.remark.ifBlank { local.remark },
            top = remote.top.ifBlank { local.top },
            disturb = remote.disturb.ifBlank { local.disturb },
            black = remote.black.ifBlank { local.black },
        )
    }

    /**
     * 通用"更新本地 chat_friend 行"助手：读现有行 → 应用 [transform] → 回写。
     * 找不到行时静默返回。
     */
    private fun updateCachedFriend(userId: String, transform: (ChatFriend) -> ChatFriend) {
        val db = chatDb() ?: return
        // With no database or no existing row for this owner, it returns before posting any event,
        // so settings for a user not yet stored locally change nothing here.
        val existing = db.getAllFriends(currentUserId()).firstOrNull { it.userId == userId } ?: return
        // A failing transform or insert is swallowed, and the refresh event below is still posted.
        runCatching { db.insertFriend(transform(existing)) }
        // 通知需要刷新本地联系人信息的 UI。
        if (userId.isNotEmpty()) {
            AppEventBus.post(AppEvent.FriendProfileRefreshed(userId))
        }
    }
}
