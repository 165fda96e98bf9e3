/*
 * Wraps the wallet red-packet endpoints as suspend calls that send, grab, claim, list and query
 * red packets through ToolsRequest. Every call builds a path under one shared prefix, sends a GET
 * or POST, and decodes the response with the response's own jsonParser into a model type.
 * Single-object calls return null when the request fails or the data element is JsonNull. List
 * calls fall back to empty results instead. The object keeps no state between calls, so the calls
 * can run in any order.
 */
package com.telravo.app.api

import com.telravo.app.api.model.ClaimAllData
import com.telravo.app.api.model.GroupRedPacketRecordListData
import com.telravo.app.api.model.RedPacketDetail
import com.telravo.app.api.model.RedPacketReceivedItem
import com.telravo.app.api.model.RedPacketSendResponse
import com.telravo.app.api.model.RedPacketSentItem
import com.telravo.app.api.model.RedPacketSingleDetail
import com.telravo.app.api.model.RedPacketStatus
import com.telravo.app.api.model.UnclaimedRedPacketListData
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ToolsRequest
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonArray

/**
 * 红包 API
 *
 * 端点：
 *   POST /wallet/red_packet/send_group  — 发送群红包
 *   POST /wallet/red_packet/send        — 发送私聊红包
 *   POST /wallet/red_packet/grab/{id}   — 抢红包
 *   POST /wallet/red_packet/claim/{id}  — 领取红包
 *   GET  /wallet/red_packet/sent        — 清单列表(发出)
 *   GET  /wallet/red_packet/received    — 接收红包清单
 *   GET  /wallet/red_packet/{id}        — 红包清单与领取记录
 *   GET  /wallet/red_packet/single/{id} — 抢红包单条记录
 *   GET  /wallet/red_packet/{id}/status — 红包状态查询
 *   POST /wallet/red_packet/batch_status — 批量红包状态
 *   POST /wallet/red_packet/group_records — 群聊红包记录
 *   GET  /wallet/red_packet/group/{id}/unclaimed — 群聊未领完的红包
 *   POST /wallet/red_packet/group/{id}/claim_all — 一键领取群红包
 */
object RedPacketApi {
    /**
     * Every endpoint path is built from this prefix, so changing it moves all thirteen calls at
     * once.
     */
    private const val PREFIX = "/wallet/red_packet"

    /**
     * Despite its name, this only prints to standard output, and only while AppConfig.App.debug is
     * true; release builds ignore the success message.
     */
    private fun showToast(msg: String) {
        if (AppConfig.App.debug) println("🟢 [RedPacketApi] $msg")
    }

    // ════════════════════════════════════════════════════
    //  发送红包
    // ════════════════════════════════════════════════════

    /** 发送群红包 */
    suspend fun sendGroup(
        groupId: Long,
        type: Int,
        totalAmount: Long,
        count: Int,
        blessing: String = "恭喜发财，大吉大利",
        exclusiveReceiverId: Long? = null,
        payPwd: String? = null,
        showError: Boolean = true,
    ): RedPacketSendResponse? {
        // Required fields are always present, while optional ones are left out of the map entirely
        // rather than sent as null or empty values.
        val body = buildMap<String, Any> {
            put("group_id", groupId)
            put("type", type)
            put("total_amount", totalAmount)
            put("count", count)
            put("blessing", blessing)
            if (exclusiveReceiverId != null) put("exclusive_receiver_id", exclusiveReceiverId)
            // A null, empty or whitespace-only password is omitted, so the request then carries no
            // payPwd key at all.
            if (!payPwd.isNullOrBlank()) put("payPwd", payPwd)
        }
        // The showError flag is passed through to ToolsRequest unchanged, letting callers suppress
        // its error handling for background sends.
        val res = ToolsRequest.post("$PREFIX/send_group", body, showError)
        // The success message falls back to a fixed text when the server's msg is blank. Decoding
        // is not wrapped in try, so a malformed data object throws to the caller instead of
        // returning null.
        return if (res.isSuccess) {
            showToast(res.msg.ifBlank { "红包发送成功" })
            val dataEl = res.dataElement()
            if (dataEl is kotlinx.serialization.json.JsonNull) null
            else res.jsonParser.decodeFromJsonElement(RedPacketSendResponse.serializer(), dataEl)
        } else null
    }

    /** 发送私聊红包 */
    suspend fun sendPrivate(
        receiverId: Long,
        amount: Long,
        blessing: String = "恭喜发财，大吉大利",
        payPwd: String? = null,
        showError: Boolean = true,
    ): RedPacketSendResponse? {
        // The private send uses receiver_id and amount with no count or type, unlike the group
        // body above.
        val body = buildMap<String, Any> {
            put("receiver_id", receiverId)
            put("amount", amount)
            put("blessing", blessing)
            if (!payPwd.isNullOrBlank()) put("payPwd", payPwd)
        }
        val res = ToolsRequest.post("$PREFIX/send", body, showError)
        return if (res.isSuccess) {
            showToast(res.msg.ifBlank { "红包发送成功" })
            val dataEl = res.dataElement()
            if (dataEl is kotlinx.serialization.json.JsonNull) null
            else res.jsonParser.decodeFromJsonElement(RedPacketSendResponse.serializer(), dataEl)
        } else null
    }

    // ════════════════════════════════════════════════════
    //  抢/领红包
    // ════════════════════════════════════════════════════

    /** 抢群红包 */
    suspend fun grab(batchId: Long, showError: Boolean = true): RedPacketDetail? {
        // The batch id travels only in the path, and no request body is passed.
        val res = ToolsRequest.post("$PREFIX/grab/$batchId", showError = showError)
        return if (res.isSuccess) {
            showToast(res.msg.ifBlank { "领取成功" })
            val dataEl = res.dataElement()
            if (dataEl is kotlinx.serialization.json.JsonNull) null
            else res.jsonParser.decodeFromJsonElement(RedPacketDetail.serializer(), dataEl)
        } else null
    }

    /** 领取私聊红包 */
    suspend fun claim(redPacketId: Long, showError: Boolean = true): RedPacketDetail? {
        // The same decode path as grab is used, so both calls return a RedPacketDetail.
        val res = ToolsRequest.post("$PREFIX/claim/$redPacketId", showError = showError)
        return if (res.isSuccess) {
            showToast(res.msg.ifBlank { "领取成功" })
            val dataEl = res.dataElement()
            if (dataEl is kotlinx.serialization.json.JsonNull) null
            else res.jsonParser.decodeFromJsonElement(RedPacketDetail.serializer(), dataEl)
        } else null
    }

    // ════════════════════════════════════════════════════
    //  红包清单
    // ════════════════════════════════════════════════════

    /** 清单列表(发出) */
    suspend fun sent(showError: Boolean = true): List<RedPacketSentItem> {
        // Unlike the single-object calls, this never checks isSuccess. It reads the top-level JSON
        // directly, so a failed response without an array simply yields an empty list.
        val res = ToolsRequest.get("$PREFIX/sent", showError = showError)
        // Both keys are accepted. For example, {"data":[...]} is used first, and {"rows":[...]} is
        // used only when data is missing or not an array. Any other shape returns emptyList()
        // immediately.
        val rows = when {
            res.jsonObj.containsKey("data") && res.jsonObj["data"] is kotlinx.serialization.json.JsonArray ->
                res.jsonObj["data"]!!.jsonArray
            res.jsonObj.containsKey("rows") && res.jsonObj["rows"] is kotlinx.serialization.json.JsonArray ->
                res.jsonObj["rows"]!!.jsonArray
            else -> return emptyList()
        }
        // A single row that fails to decode discards the whole list, so the result is all rows or
        // none.
        return try {
            rows.map { res.jsonParser.decodeFromJsonElement(RedPacketSentItem.serializer(), it) }
        } catch (_: Exception) { emptyList() }
    }

    /** 接收红包清单 */
    suspend fun received(showError: Boolean = true): List<RedPacketReceivedItem> {
        // This follows the same data-then-rows lookup and the same all-or-nothing decoding as
        // sent.
        val res = ToolsRequest.get("$PREFIX/received", showError = showError)
        val rows = when {
            res.jsonObj.containsKey("data") && res.jsonObj["data"] is kotlinx.serialization.json.JsonArray ->
                res.jsonObj["data"]!!.jsonArray
            res.jsonObj.containsKey("rows") && res.jsonObj["rows"] is kotlinx.serialization.json.JsonArray ->
                res.jsonObj["rows"]!!.jsonArray
            else -> return emptyList()
        }
        return try {
            rows.map { res.jsonParser.decodeFromJsonElement(RedPacketReceivedItem.serializer(), it) }
        } catch (_: Exception) { emptyList() }
    }

    /** 红包清单与领取记录 */
    suspend fun detail(batchId: Long, showError: Boolean = true): RedPacketDetail? {
        // The id sits directly after the prefix, so it shares a path shape with literal routes
        // such as sent and received.
        val res = ToolsRequest.get("$PREFIX/$batchId", showError = showError)
        return if (res.isSuccess) {
            val dataEl = res.dataElement()
            if (dataEl is kotlinx.serialization.json.JsonNull) null
            else res.jsonParser.decodeFromJsonElement(RedPacketDetail.serializer(), dataEl)
        } else null
    }

    /** 抢红包单条记录 */
    suspend fun singleDetail(redPacketId: Long, showError: Boolean = true): RedPacketSingleDetail? {
        val res = ToolsRequest.get("$PREFIX/single/$redPacketId", showError = showError)
        return if (res.isSuccess) {
            val dataEl = res.dataElement()
            if (dataEl is kotlinx.serialization.json.JsonNull) null
            else res.jsonParser.decodeFromJsonElement(RedPacketSingleDetail.serializer(), dataEl)
        } else null
    }

    /** 红包状态查询 */
    suspend fun status(batchId: Long, showError: Boolean = false): RedPacketStatus? {
        // The default showError is false, unlike the send and claim calls, so failed status polls
        // stay quiet unless a caller asks otherwise.
        val res = ToolsRequest.get("$PREFIX/$batchId/status", showError = showError)
        return if (res.isSuccess) {
            val dataEl = res.dataElement()
            if (dataEl is kotlinx.serialization.json.JsonNull) null
            else res.jsonParser.decodeFromJsonElement(RedPacketStatus.serializer(), dataEl)
        } else null
    }

    /** 批量红包状态，解析失败时返回空表 */
    suspend fun batchStatus(ids: List<Long>, chatType: Int = 0, showError: Boolean = false): Map<String, Int> {
        // An empty id list returns without any network call.
        if (ids.isEmpty()) return emptyMap()
        val body = buildMap<String, Any> {
            put("ids", ids)
            // A chatType of zero or below omits chat_type from the body entirely.
            if (chatType > 0) put("chat_type", chatType)
        }
        val res = ToolsRequest.post("$PREFIX/batch_status", body, showError)
        // A failed request also yields an empty map, so callers cannot tell failure from "no
        // statuses".
        if (!res.isSuccess) return emptyMap()
        return try {
            // The data is decoded as a map from string keys to int values. A JsonNull data element
            // produces null here, which the trailing elvis turns into an empty map. A parse
            // exception is logged only in debug mode and also becomes empty.
            val dataEl = res.dataElement()
            if (dataEl is kotlinx.serialization.json.JsonNull) null
            else res.jsonParser.decodeFromJsonElement<Map<String, Int>>(dataEl)
        } catch (e: Exception) {
            if (AppConfig.App.debug) println("🟡 [RedPacketApi] batchStatus 解析失败: ${e.message}")
            emptyMap()
        } ?: emptyMap()
    }

    /** 群聊红包记录(page_size 最大 100) */
    suspend fun groupRecords(
        groupId: String,
        searchUid: String? = null,
        startTime: String? = null,
        endTime: String? = null,
        pageNum: Int = 1,
        pageSize: Int = 20,
        showError: Boolean = false,
    ): GroupRedPacketRecordListData? {
        val body = buildMap<String, Any> {
            put("group_id", groupId)
            put("page_num", pageNum)
            // The page size is capped but has no lower bound. For example, 150 is sent as 100,
            // while 0 or a negative value passes through unchanged. pageNum is never checked.
            put("page_size", pageSize.coerceAtMost(100))
            // Blank filter strings are treated like null and left out of the request.
            if (!searchUid.isNullOrBlank()) put("search_uid", searchUid)
            if (!startTime.isNullOrBlank()) put("start_time", startTime)
            if (!endTime.isNullOrBlank()) put("end_time", endTime)
        }
        val res = ToolsRequest.post("$PREFIX/group_records", body, showError)
        return if (res.isSuccess) {
            val dataEl = res.dataElement()
            if (dataEl is kotlinx.serialization.json.JsonNull) null
            else res.jsonParser.decodeFromJsonElement(GroupRedPacketRecordListData.serializer(), dataEl)
        } else null
    }

    /** 群聊当前未领完的红包列表 */
    suspend fun getUnclaimed(groupId: String, showError: Boolean = false): UnclaimedRedPacketListData? {
        // The groupId string is inserted into the path exactly as given.
        val res = ToolsRequest.get("$PREFIX/group/$groupId/unclaimed", showError = showError)
        return if (res.isSuccess) {
            val dataEl = res.dataElement()
            if (dataEl is kotlinx.serialization.json.JsonNull) null
            else res.jsonParser.decodeFromJsonElement(UnclaimedRedPacketListData.serializer(), dataEl)
        } else null
    }

    /** 一键领取群里的未领红包，同 [claimAll] */
    suspend fun claimAllUnclaimed(groupId: String, showError: Boolean = true): ClaimAllData? = claimAll(groupId, showError)

    /** 领取单个红包，同 [claim] */
    suspend fun claimRedPacket(redPacketId: Long, showError: Boolean = true): RedPacketDetail? = claim(redPacketId, showError)

    /** 拆红包，同 [claim] */
    suspend fun open(redPacketId: Long, showError: Boolean = true): RedPacketDetail? = claim(redPacketId, showError)

    /** 一键领取当前群所有可领群红包 */
    suspend fun claimAll(groupId: String, showError: Boolean = true): ClaimAllData? {
        // This is a bodyless POST keyed only by the group in the path. Success shows its own
        // fallback message before decoding ClaimAllData.
        val res = ToolsRequest.post("$PREFIX/group/$groupId/claim_all", showError = showError)
        return if (res.isSuccess) {
            showToast(res.msg.ifBlank { "一键领取完成" })
            val dataEl = res.dataElement()
            if (dataEl is kotlinx.serialization.json.JsonNull) null
            else res.jsonParser.decodeFromJsonElement(ClaimAllData.serializer(), dataEl)
        } else null
    }
}
