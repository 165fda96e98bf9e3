/*
 * Wraps the server's /group endpoints as suspend functions that go through ToolsRequest, and turns
 * their JSON replies into model objects or plain result classes. List reads look for a top-level
 * "data" array and fall back to "rows", or read "data.list" for paged search. Group reads also
 * write each group into the local chat database, with "current" stamped with the signed-in server
 * user id. getInfo records any id whose server reply carries a different groupId, which is the
 * only way resolveServerGroupId can later return a value. Write calls post a parameter map and
 * most then call showToast, which only prints a line when debug is on.
 */
package com.telravo.app.api

import com.telravo.app.api.model.ChatGroup
import com.telravo.app.api.model.GroupApplicationItem
import com.telravo.app.api.model.GroupMemberLogsData
import com.telravo.app.api.model.GroupMember
import com.telravo.app.api.model.GroupScanInfo
import com.telravo.app.api.model.GroupSearchItem
import com.telravo.app.api.model.RedPacketBanWhitelistData
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.event.AppEvent
import com.telravo.app.core.event.AppEventBus
import com.telravo.app.core.network.ApiResponse
import com.telravo.app.core.network.ToolsRequest
import com.telravo.app.core.storage.AccountManager
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

object GroupApi {

    private const val PREFIX = "/group"
    /**
     * Used only by parseNestedList; the other decoders use resp.jsonParser. It skips unknown keys,
     * accepts lenient input, and coerces bad values to defaults instead of failing.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true }

    // ─────────────────────────────────────────────────────────────────
    // 内部工具
    // ─────────────────────────────────────────────────────────────────
    private fun currentUserId(): String = AccountManager.currentServerUserId
    /**
     * A failure from getInstance becomes null, so callers that use ?. skip local caching rather
     * than throw.
     */
    private fun chatDb(): com.telravo.app.core.storage.ChatDatabaseManager? =
        runCatching { com.telravo.app.core.storage.ChatDatabaseManager.getInstance() }.getOrNull()

    /**
     * Holds entries only for calls where the groupId passed to getInfo differs from the groupId
     * the server returned. Entries are added and never removed here.
     */
    private val openIMToServerGroupId = mutableMapOf<String, String>()

    /**
     * Returns null for any id that getInfo has not seen, and for ids that already matched the
     * server's groupId.
     */
    fun resolveServerGroupId(openIMGroupId: String): String? =
        openIMToServerGroupId[openIMGroupId]

    /** 解析 data.list<T> 列表 */
    private inline fun <reified T> ApiResponse.parseNestedList(): List<T> {
        // Needs a response shaped like {"data":{"list":[…]}}. A missing data object, or a "list"
        // that is not an array, gives an empty list.
        val data = dataElement() as? kotlinx.serialization.json.JsonObject ?: return emptyList()
        val array = data["list"] as? kotlinx.serialization.json.JsonArray ?: return emptyList()
        // The whole map sits inside one try, so a single element that fails to decode throws away
        // the whole page, not just that element.
        return try {
            array.map { this@GroupApi.json.decodeFromJsonElement<T>(it) }
        } catch (e: Exception) {
            if (AppConfig.App.debug) println("🟡 [GroupApi] 解析群搜索列表失败: ${e.message}")
            emptyList()
        }
    }

    /** 搜索 /group/search */
    suspend fun search(
        pageNum: Int,
        param: String,
        showError: Boolean = true,
    ): List<GroupSearchItem> {
        // The search text is sent under the key "param", together with the requested page number.
        val resp = ToolsRequest.page(
            url = "$PREFIX/search",
            pageNum = pageNum,
            param = mapOf("param" to param),
            showError = showError,
        )
        // The same "data.list" rule applies, so a page with no list comes back empty, not null.
        return resp.parseNestedList<GroupSearchItem>()
    }

    /**
     * Returns null only when "data" is JSON null. A reply whose shape does not match GroupScanInfo
     * throws from decodeFromJsonElement, because nothing here catches it.
     */
    suspend fun scan(groupId: String): GroupScanInfo? {
        val resp = ToolsRequest.get(url = "$PREFIX/scan/$groupId")
        val data = resp.dataElement()
        if (data is kotlinx.serialization.json.JsonNull) return null
        return resp.jsonParser.decodeFromJsonElement<GroupScanInfo>(data)
    }

    /** 我的群聊列表 GET /group/groupList */
    suspend fun getGroupList(): List<ChatGroup> {
        // The user id is read once before the loop, so every group cached in this call gets the
        // same owner.
        val resp = ToolsRequest.get(url = "$PREFIX/groupList", showError = false)
        val currentUid = currentUserId()
        // Tries "data" first and then "rows". For example, {"rows":[{…}]} with no "data" key is
        // decoded from rows, and a body with neither array gives an empty list.
        val groups = if (resp.jsonObj.containsKey("data") && resp.jsonObj["data"] is JsonArray) {
            try {
                resp.jsonObj["data"]!!.jsonArray.map { elem ->
                    resp.jsonParser.decodeFromJsonElement<ChatGroup>(elem)
                }
            } catch (_: Exception) { emptyList() }
        } else if (resp.jsonObj.containsKey("rows") && resp.jsonObj["rows"] is JsonArray) {
            try {
                resp.jsonObj["rows"]!!.jsonArray.map { elem ->
                    resp.jsonParser.decodeFromJsonElement<ChatGroup>(elem)
                }
            } catch (_: Exception) { emptyList() }
        } else emptyList()
        // Looked up once. If it is null, the loop still runs but inserts nothing.
        val db = chatDb()
        groups.forEach { g ->
            val owned = if (g.current.isEmpty()) g.copy(current = currentUid) else g
            // Each insert is wrapped on its own, so one failing group does not stop the others
            // from being cached.
            runCatching { db?.insertGroup(owned) }
        }
        return groups
    }

    /** 群基础信息 GET /group/getInfo/{groupId} */
    suspend fun getInfo(groupId: String, silentAuth: Boolean = false): ChatGroup {
        // showError is always false. silentAuth is passed through from the caller.
        val resp = ToolsRequest.get(url = "$PREFIX/getInfo/$groupId", showError = false, silentAuth = silentAuth)
        val data = resp.dataElement()
        // When data is JSON null, a ChatGroup built from the requested id stands in. It is still
        // cached, and it still triggers the sync event.
        val g = if (data is kotlinx.serialization.json.JsonNull) {
            ChatGroup(groupId)
        } else {
            resp.jsonParser.decodeFromJsonElement<ChatGroup>(data)
        }
        // Same ownership rule as getGroupList. Here the stamped copy is both cached and returned.
        val owned = if (g.current.isEmpty()) g.copy(current = currentUserId()) else g
        runCatching { chatDb()?.insertGroup(owned) }
        // Example: calling getInfo("abc") when the server returns groupId "1024" stores abc→1024,
        // so that resolveServerGroupId("abc") gives "1024".
        if (groupId != owned.groupId) {
            openIMToServerGroupId[groupId] = owned.groupId
        }
        // No event fires for a group with an empty id, which can only happen when the server
        // returns one or the caller passed "" with a null reply.
        if (owned.groupId.isNotEmpty()) {
            AppEventBus.post(AppEvent.GroupSettingsSynced(owned.groupId))
        }
        return owned
    }

    /** 群成员列表 GET /group/getMemberList/{groupId} */
    suspend fun getMemberList(groupId: String): List<GroupMember> {
        // Uses the same data-then-rows fallback as getGroupList, but members are neither cached
        // nor stamped.
        val resp = ToolsRequest.get(url = "$PREFIX/getMemberList/$groupId", showError = false)
        return if (resp.jsonObj.containsKey("data") && resp.jsonObj["data"] is JsonArray) {
            try {
                resp.jsonObj["data"]!!.jsonArray.map { elem ->
                    resp.jsonParser.decodeFromJsonElement<GroupMember>(elem)
                }
            } catch (_: Exception) { emptyList() }
        } else if (resp.jsonObj.containsKey("rows") && resp.jsonObj["rows"] is JsonArray) {
            try {
                resp.jsonObj["rows"]!!.jsonArray.map { elem ->
                    resp.jsonParser.decodeFromJsonElement<GroupMember>(elem)
                }
            } catch (_: Exception) { emptyList() }
        } else emptyList()
    }

    /** 群成员变动记录 POST /group/memberLogs */
    suspend fun getMemberLogs(
        groupId: String,
        changeType: Int? = null,
        startTime: String? = null,
        endTime: String? = null,
        pageNum: Int = 1,
        pageSize: Int = 20,
    ): GroupMemberLogsData? {
        // Keys are snake_case for this endpoint. The three fixed keys are always sent.
        val params = mutableMapOf<String, Any?>(
            "group_id" to groupId,
            "page_num" to pageNum,
            "page_size" to pageSize,
        )
        // Optional filters are left out instead of sent empty. For example, changeType=null with
        // startTime="" sends only group_id, page_num and page_size.
        changeType?.let { params["change_type"] = it }
        if (!startTime.isNullOrBlank()) params["start_time"] = startTime
        if (!endTime.isNullOrBlank()) params["end_time"] = endTime
        val resp = ToolsRequest.post(url = "$PREFIX/memberLogs", data = params, showError = false)
        // A failed request and a null "data" both give null, so callers cannot tell these cases
        // apart.
        if (!resp.isSuccess) return null
        val data = resp.dataElement()
        if (data is kotlinx.serialization.json.JsonNull) return null
        return resp.jsonParser.decodeFromJsonElement<GroupMemberLogsData>(data)
    }

    /** 群举报 POST /group/inform */
    suspend fun inform(
        informType: String,
        groupId: String,
        images: List<String>,
        content: String,
    ) {
        // The response is not inspected. The log line runs once post returns.
        ToolsRequest.post(
            url = "$PREFIX/inform",
            data = mapOf("informType" to informType, "groupId" to groupId, "images" to images, "content" to content),
        )
        // showToast only writes to stdout in debug builds.
        showToast("操作成功")
    }

    /** 修改群聊备注 POST /group/setRemark */
    suspend fun setRemark(groupId: String, remark: String) {
        // Sends camelCase keys and does not touch the cached group row.
        ToolsRequest.post(
            url = "$PREFIX/setRemark",
            data = mapOf("groupId" to groupId, "remark" to remark),
        )
        showToast("修改成功")
    }

    /** 置顶/取消 POST /group/setTop */
    suspend fun setTop(groupId: String, top: String) {
        // The top flag is forwarded as a string, unchanged.
        ToolsRequest.post(url = "$PREFIX/setTop", data = mapOf("groupId" to groupId, "top" to top))
    }

    /** 设置是否查看群成员名片 POST /group/setCanViewBusinessCard */
    suspend fun setCanViewBusinessCard(groupId: String, canViewBusinessCard: String) {
        // The server key is "canViewBusinessCardName", which differs from the parameter name.
        ToolsRequest.post(
            url = "$PREFIX/setCanViewBusinessCard",
            data = mapOf("groupId" to groupId, "canViewBusinessCardName" to canViewBusinessCard),
        )
        showToast("操作成功")
    }

    /** 消息免打扰 POST /group/setDisturb */
    suspend fun setDisturb(groupId: String, disturb: String) {
        // The disturb value is forwarded as a string. There is no log line and no local update.
        ToolsRequest.post(url = "$PREFIX/setDisturb", data = mapOf("groupId" to groupId, "disturb" to disturb))
    }

    /**
     * 邀请群成员 POST /group/invite
     * - [invitedUserIDs] OpenIM userID 列表（非数字会被过滤掉）
     * - [reason] 邀请原因（可为空）
     */
    suspend fun invite(
        groupId: String,
        invitedUserIDs: List<String>,
        reason: String = "",
        showError: Boolean = true,
    ) {
        // The ids are sent as numbers, so a groupId that is not a Long ends the call before any
        // request and leaves only a debug log.
        val groupIdInt = groupId.toLongOrNull()
        if (groupIdInt == null) {
            if (AppConfig.App.debug) println("🟡 [GroupApi] invite: 非法 groupId=$groupId，已中止")
            return
        }
        // Entries that fail to parse are dropped, not rejected. For example, ["12","x","34"] sends
        // [12,34] and logs the mismatch.
        val userIds = invitedUserIDs.mapNotNull { it.toLongOrNull() }
        if (userIds.size != invitedUserIDs.size) {
            if (AppConfig.App.debug) println("🟡 [GroupApi] invite: 存在非数字类型的 userID，已过滤 raw=$invitedUserIDs parsed=$userIds")
        }
        // If every entry was filtered out, or none were given, no request is made.
        if (userIds.isEmpty()) {
            if (AppConfig.App.debug) println("🟡 [GroupApi] invite: invitedUserIDs 为空，已中止 groupId=$groupId")
            return
        }
        // Keys are snake_case and the values are numeric, unlike the camelCase string maps in most
        // other calls here.
        ToolsRequest.post(
            url = "$PREFIX/invite",
            data = mapOf(
                "group_id" to groupIdInt,
                "invited_user_ids" to userIds,
                "reason" to reason,
            ),
            showError = showError,
        )
        showToast("操作成功")
    }

    /** 创建群聊 POST /group/create */
    suspend fun create(
        groupName: String,
        memberUserIDs: List<String>,
        portrait: String = "",
        notice: String = "",
    ) {
        // Uses the same filtering as invite, but an empty result does not stop the call, so a
        // group can be requested with an empty member list.
        val memberUserIds = memberUserIDs.mapNotNull { it.toLongOrNull() }
        if (memberUserIds.size != memberUserIDs.size) {
            if (AppConfig.App.debug) println("🟡 [GroupApi] create: 存在非数字类型的 userID，已过滤 raw=$memberUserIDs parsed=$memberUserIds")
        }
        // Unlike invite, nothing here checks for an empty filtered list before posting.
        ToolsRequest.post(
            url = "$PREFIX/create",
            data = mapOf(
                "group_name" to groupName,
                "portrait" to portrait,
                "notice" to notice,
                "member_user_ids" to memberUserIds,
            ),
        )
        showToast("操作成功")
    }

    /** 退出群聊 GET /group/logout/{groupId} */
    suspend fun logout(groupId: String) {
        // The local row is deleted after the request returns, keyed by groupId and the current
        // user. This mirrors the "current" stamp set when the group was cached.
        ToolsRequest.get(url = "$PREFIX/logout/$groupId", showError = false)
        // The database call is not wrapped in runCatching here, so an exception from deleteGroup
        // reaches the caller.
        chatDb()?.deleteGroup(groupId, currentUserId())
        showToast("操作成功")
    }

    /** 申请加入群聊 POST /group/join */
    suspend fun join(groupId: String, source: String, configAudit: String, reason: String) {
        // configAudit is not sent to the server. It only picks the log message below.
        ToolsRequest.post(
            url = "$PREFIX/join",
            data = mapOf("groupId" to groupId, "source" to source, "reason" to reason),
        )
        // "Y" gives the pending-review message, and any other value, including "", gives the
        // joined message.
        showToast(if (configAudit == "Y") "申请已提交，请等待管理员审核" else "加入成功")
    }

    /** 申请审核列表 GET /group/applyList */
    suspend fun applyList(): List<GroupApplicationItem> {
        // Incoming applications, decoded with the same data-then-rows fallback. Any decode error
        // empties the whole list.
        val resp = ToolsRequest.get(url = "$PREFIX/applyList", showError = false)
        return if (resp.jsonObj.containsKey("data") && resp.jsonObj["data"] is JsonArray) {
            try {
                resp.jsonObj["data"]!!.jsonArray.map { elem ->
                    resp.jsonParser.decodeFromJsonElement<GroupApplicationItem>(elem)
                }
            } catch (_: Exception) { emptyList() }
        } else if (resp.jsonObj.containsKey("rows") && resp.jsonObj["rows"] is JsonArray) {
            try {
                resp.jsonObj["rows"]!!.jsonArray.map { elem ->
                    resp.jsonParser.decodeFromJsonElement<GroupApplicationItem>(elem)
                }
            } catch (_: Exception) { emptyList() }
        } else emptyList()
    }

    /** 我的申请列表 GET /group/sentApplicationList */
    suspend fun sentApplicationList(): List<GroupApplicationItem> {
        // Same parsing as applyList, for applications the current user has sent.
        val resp = ToolsRequest.get(url = "$PREFIX/sentApplicationList", showError = false)
        return if (resp.jsonObj.containsKey("data") && resp.jsonObj["data"] is JsonArray) {
            try {
                resp.jsonObj["data"]!!.jsonArray.map { elem ->
                    resp.jsonParser.decodeFromJsonElement<GroupApplicationItem>(elem)
                }
            } catch (_: Exception) { emptyList() }
        } else if (resp.jsonObj.containsKey("rows") && resp.jsonObj["rows"] is JsonArray) {
            try {
                resp.jsonObj["rows"]!!.jsonArray.map { elem ->
                    resp.jsonParser.decodeFromJsonElement<GroupApplicationItem>(elem)
                }
            } catch (_: Exception) { emptyList() }
        } else emptyList()
    }

    /** 同意审核 POST /group/applyAgree */
    suspend fun applyAgree(applyId: Long) {
        // Takes the numeric apply id under the snake_case key apply_id. The response is ignored.
        ToolsRequest.post(url = "$PREFIX/applyAgree", data = mapOf("apply_id" to applyId))
    }

    /** 拒绝审核 POST /group/applyReject */
    suspend fun applyReject(applyId: Long) {
        // Mirrors applyAgree, with the same key and the same ignored response.
        ToolsRequest.post(url = "$PREFIX/applyReject", data = mapOf("apply_id" to applyId))
    }

    // ═════════════════════════════════════════════════════════════════
    // 群管理
    // ═════════════════════════════════════════════════════════════════

    suspend fun kickMember(groupId: String, userId: String) {
        // Both ids must parse as Long. The post sends the numeric values under camelCase keys
        // groupId and userId.
        val groupIdInt = groupId.toLongOrNull()
        if (groupIdInt == null) {
            if (AppConfig.App.debug) println("🟡 [GroupApi] kickMember: 非法 groupId=$groupId，已中止")
            return
        }
        // A userId that is not numeric ends the call with only a debug log, just as a bad groupId
        // does.
        val userIdInt = userId.toLongOrNull()
        if (userIdInt == null) {
            if (AppConfig.App.debug) println("🟡 [GroupApi] kickMember: 非法 userId=$userId，已中止")
            return
        }
        // The call posts to the /group/manager path, like every other member-management call
        // below.
        ToolsRequest.post(url = "$PREFIX/manager/kickMember", data = mapOf("groupId" to groupIdInt, "userId" to userIdInt))
        showToast("已移出群聊")
    }

    suspend fun transferOwner(groupId: String, userId: String) {
        // Uses the same two Long checks as kickMember, but posts with no log line afterwards.
        val groupIdInt = groupId.toLongOrNull()
        if (groupIdInt == null) {
            if (AppConfig.App.debug) println("🟡 [GroupApi] transferOwner: 非法 groupId=$groupId，已中止")
            return
        }
        val userIdInt = userId.toLongOrNull()
        if (userIdInt == null) {
            if (AppConfig.App.debug) println("🟡 [GroupApi] transferOwner: 非法 userId=$userId，已中止")
            return
        }
        // Posts numeric ids. setAdmin and cancelAdmin send the same keys as raw strings instead.
        ToolsRequest.post(url = "$PREFIX/manager/transferOwner", data = mapOf("groupId" to groupIdInt, "userId" to userIdInt))
    }

    suspend fun editPortrait(groupId: String, portrait: String) {
        // Goes through managerEditToast, so it logs "修改成功" afterwards. Most of the edit calls that
        // follow use managerEdit and do not log.
        managerEditToast("editPortrait", "groupId" to groupId, "portrait" to portrait)
    }

    suspend fun editGroupName(groupId: String, groupName: String) {
        // Name changes are not written back to the cached group row here.
        managerEditToast("editGroupName", "groupId" to groupId, "groupName" to groupName)
    }

    suspend fun editNotice(groupId: String, notice: String) {
        // Like the portrait and name edits, this logs the default message after posting.
        managerEditToast("editNotice", "groupId" to groupId, "notice" to notice)
    }

    suspend fun editNoticeTop(groupId: String, noticeTop: String) {
        // From here on, most single-value settings post {"groupId", key} to /group/manager/<name>,
        // with the key matching the endpoint suffix.
        managerEdit("editNoticeTop", "groupId" to groupId, "noticeTop" to noticeTop)
    }

    suspend fun editConfigAudit(groupId: String, configAudit: String) {
        managerEdit("editConfigAudit", "groupId" to groupId, "configAudit" to configAudit)
    }

    suspend fun editPrivacyScan(groupId: String, privacyScan: String) {
        managerEdit("editPrivacyScan", "groupId" to groupId, "privacyScan" to privacyScan)
    }

    suspend fun editPrivacyNo(groupId: String, privacyNo: String) {
        managerEdit("editPrivacyNo", "groupId" to groupId, "privacyNo" to privacyNo)
    }

    suspend fun editPrivacyName(groupId: String, privacyName: String) {
        managerEdit("editPrivacyName", "groupId" to groupId, "privacyName" to privacyName)
    }

    suspend fun editConfigNickname(groupId: String, configNickname: String) {
        managerEdit("editConfigNickname", "groupId" to groupId, "configNickname" to configNickname)
    }

    suspend fun editConfigSpeak(groupId: String, configSpeak: String) {
        managerEdit("editConfigSpeak", "groupId" to groupId, "configSpeak" to configSpeak)
    }

    suspend fun editConfigMedia(groupId: String, configMedia: String) {
        managerEdit("editConfigMedia", "groupId" to groupId, "configMedia" to configMedia)
    }

    suspend fun editConfigAssign(groupId: String, configAssign: String) {
        managerEdit("editConfigAssign", "groupId" to groupId, "configAssign" to configAssign)
    }

    suspend fun editConfigPacket(groupId: String, configPacket: String) {
        managerEdit("editConfigPacket", "groupId" to groupId, "configPacket" to configPacket)
    }

    suspend fun editConfigReceive(groupId: String, configReceive: String) {
        managerEdit("editConfigReceive", "groupId" to groupId, "configReceive" to configReceive)
    }

    suspend fun editConfigReceiveWhitelist(groupId: String, configReceiveWhitelist: String) {
        managerEdit("editConfigReceiveWhitelist", "groupId" to groupId, "configReceiveWhitelist" to configReceiveWhitelist)
    }

    suspend fun getRedPacketBanWhitelist(groupId: String): RedPacketBanWhitelistData? {
        // groupId is appended to the query string as given, with no escaping done here.
        val resp = ToolsRequest.get(url = "$PREFIX/manager/redPacketBanWhitelist?groupId=$groupId", showError = false)
        // Like getMemberLogs, both failure and a null payload give null.
        if (!resp.isSuccess) return null
        val data = resp.dataElement()
        if (data is kotlinx.serialization.json.JsonNull) return null
        return resp.jsonParser.decodeFromJsonElement<RedPacketBanWhitelistData>(data)
    }

    /**
     * All values are strings here, including the user ids, unlike kickMember, which sends Longs.
     */
    suspend fun setRedPacketBanWhitelist(groupId: String, enabled: String, userIds: List<String>) {
        ToolsRequest.post(
            url = "$PREFIX/manager/setRedPacketBanWhitelist",
            data = mapOf(
                "groupId" to groupId,
                "enabled" to enabled,
                "userIds" to userIds,
            ),
        )
    }

    suspend fun editConfigAmount(groupId: String, configAmount: String) {
        managerEdit("editConfigAmount", "groupId" to groupId, "configAmount" to configAmount)
    }

    suspend fun editConfigPacketDelay(groupId: String, configPacketDelay: String, configPacketDelayMinutes: String? = null) {
        // The minutes value is sent only when it is non-null and non-empty. For example, (g, "N",
        // "") sends only groupId and configPacketDelay.
        val params = mutableMapOf<String, Any?>("groupId" to groupId, "configPacketDelay" to configPacketDelay)
        if (!configPacketDelayMinutes.isNullOrEmpty()) params["configPacketDelayMinutes"] = configPacketDelayMinutes
        ToolsRequest.post(url = "$PREFIX/manager/editConfigPacketDelay", data = params)
    }

    /**
     * Both optional reward fields follow the same rule: null or empty means the key is left out.
     */
    suspend fun editConfigReward(groupId: String, configReward: String, configRewardAmount: String? = null, configRewardUserNo: String? = null) {
        val params = mutableMapOf<String, Any?>("groupId" to groupId, "configReward" to configReward)
        if (!configRewardAmount.isNullOrEmpty()) params["configRewardAmount"] = configRewardAmount
        if (!configRewardUserNo.isNullOrEmpty()) params["configRewardUserNo"] = configRewardUserNo
        ToolsRequest.post(url = "$PREFIX/manager/editConfigReward", data = params)
    }

    suspend fun editConfigTitle(groupId: String, configTitle: String) {
        managerEdit("editConfigTitle", "groupId" to groupId, "configTitle" to configTitle)
    }

    suspend fun editConfigCall(groupId: String, configCall: String) {
        managerEdit("editConfigCall", "groupId" to groupId, "configCall" to configCall)
    }

    suspend fun editConfigInvite(groupId: String, configInvite: String) {
        managerEdit("editConfigInvite", "groupId" to groupId, "configInvite" to configInvite)
    }

    suspend fun editConfigMember(groupId: String, configMember: String) {
        managerEdit("editConfigMember", "groupId" to groupId, "configMember" to configMember)
    }

    /**
     * Ids are forwarded as strings without the Long check used by kickMember and transferOwner.
     */
    suspend fun setAdmin(groupId: String, userId: String) {
        ToolsRequest.post(url = "$PREFIX/manager/setAdmin", data = mapOf("groupId" to groupId, "userId" to userId))
        showToast("已设为管理员")
    }

    suspend fun cancelAdmin(groupId: String, userId: String) {
        ToolsRequest.post(url = "$PREFIX/manager/cancelAdmin", data = mapOf("groupId" to groupId, "userId" to userId))
        showToast("已取消管理员")
    }

    /**
     * seconds is passed through unchanged. Any value above 0 logs "muted", and 0 or a negative
     * value logs "unmuted".
     */
    suspend fun muteMember(groupId: String, userId: String, seconds: Long) {
        ToolsRequest.post(url = "$PREFIX/manager/muteMember", data = mapOf("groupId" to groupId, "userId" to userId, "seconds" to seconds))
        showToast(if (seconds > 0) "已禁言" else "已解除禁言")
    }

    /**
     * Flags read from checkKicked. Each one is false when the field is absent.
     */
    data class CheckKickedResult(
        val kicked: Boolean,
        val wasMember: Boolean,
        val isMember: Boolean,
    )

    /**
     * Reads the top-level resp.json. A missing key, or one whose value is not a boolean, becomes
     * false, so a failed request gives all false.
     */
    suspend fun checkKicked(groupId: String): CheckKickedResult {
        val resp = ToolsRequest.get(url = "$PREFIX/checkKicked/$groupId", showError = false, silentAuth = true)
        val obj = resp.json
        val kicked = obj["kicked"]?.jsonPrimitive?.booleanOrNull ?: false
        val wasMember = obj["wasMember"]?.jsonPrimitive?.booleanOrNull ?: false
        val isMember = obj["isMember"]?.jsonPrimitive?.booleanOrNull ?: false
        return CheckKickedResult(kicked, wasMember, isMember)
    }

    /**
     * Snapshot built by getMuteStatus. When fields are missing, the strings are "",
     * muteSecondsLeft is 0 and memberType is 1.
     */
    data class MuteStatusResult(
        val muted: Boolean,
        val reason: String,
        val selfMuted: Boolean,
        val muteUntil: String,
        val muteSecondsLeft: Long,
        val allMuted: Boolean,
        val groupBanned: Boolean,
        val memberType: Int,
    )

    /**
     * silentAuth is true and errors are not shown, so a failed call still returns a result filled
     * with defaults and does not throw.
     */
    suspend fun getMuteStatus(groupId: String): MuteStatusResult {
        val resp = ToolsRequest.get(url = "$PREFIX/muteStatus/$groupId", showError = false, silentAuth = true)
        val obj = resp.json
        /**
         * For string fields, a JSON null becomes the text "null" through JsonPrimitive.content,
         * not "".
         */
        return MuteStatusResult(
            muted = obj["muted"]?.jsonPrimitive?.booleanOrNull ?: false,
            reason = obj["reason"]?.jsonPrimitive?.content ?: "",
            selfMuted = obj["self_muted"]?.jsonPrimitive?.booleanOrNull ?: false,
            muteUntil = obj["mute_until"]?.jsonPrimitive?.content ?: "",
            muteSecondsLeft = obj["mute_seconds_left"]?.jsonPrimitive?.longOrNull ?: 0,
            allMuted = obj["all_muted"]?.jsonPrimitive?.booleanOrNull ?: false,
            groupBanned = obj["group_banned"]?.jsonPrimitive?.booleanOrNull ?: false,
            memberType = obj["member_type"]?.jsonPrimitive?.intOrNull ?: 1,
        )
    }

    /**
     * The vararg pairs become the request body. If a key repeats, toMap keeps the last value.
     */
    private suspend fun managerEdit(endpoint: String, vararg params: Pair<String, String>) {
        ToolsRequest.post(
            url = "$PREFIX/manager/$endpoint",
            data = params.toMap(),
        )
    }

    /**
     * No caller in this object passes toast, so it always logs "修改成功".
     */
    private suspend fun managerEditToast(endpoint: String, vararg params: Pair<String, String>, toast: String = "修改成功") {
        ToolsRequest.post(
            url = "$PREFIX/manager/$endpoint",
            data = params.toMap(),
        )
        showToast(toast)
    }

    /**
     * Only prints to stdout in debug builds and shows nothing in the UI, so the "toasts" above
     * have no visible effect otherwise.
     */
    private fun showToast(msg: String) {
        if (AppConfig.App.debug) println("🟢 [GroupApi] $msg")
    }
}
