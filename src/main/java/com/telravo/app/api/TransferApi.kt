/*
 * Wraps the wallet transfer endpoints under one path prefix and turns their JSON replies into
 * typed results. Every method calls ToolsRequest, checks the reply, and then decodes the payload
 * with the reply's own jsonParser. Failures come back as null, false or an empty collection, not
 * as exceptions, except for decode errors in the two send methods. No state is kept between calls,
 * so the methods can be called in any order.
 */
package com.telravo.app.api

import com.telravo.app.api.model.TransferDetail
import com.telravo.app.api.model.TransferRecordItem
import com.telravo.app.api.model.TransferSendResponse
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ToolsRequest
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.jsonArray

object TransferApi {

    /**
     * Every endpoint path is built by appending a suffix to this prefix.
     */
    private const val PREFIX = "/wallet/transfer"

    /**
     * This only prints to standard output, and only when the debug flag is on, so nothing is shown
     * to the user.
     */
    private fun showToast(msg: String) {
        if (AppConfig.App.debug) {
            println("🟢 [TransferApi] $msg")
        }
    }

    /**
     * 单聊转账
     * POST /wallet/transfer/send
     * body: { receiver_id, amount, remark, payPwd? }
     */
    suspend fun sendFriend(
        receiverId: Long,
        amount: Long,
        remark: String = "",
        payPwd: String? = null,
        showError: Boolean = true
    ): TransferSendResponse? {
        // payPwd is added only when it is non-null and non-blank, so the server gets no payPwd key
        // at all rather than an empty one.
        val body = buildMap {
            put("receiver_id", receiverId)
            put("amount", amount)
            put("remark", remark)
            if (!payPwd.isNullOrBlank()) {
                put("payPwd", payPwd)
            }
        }
        // This returns null both on a failed status and on a successful reply whose data is
        // JsonNull. A decode failure on the next lines is not caught here and propagates to the
        // caller.
        val resp = ToolsRequest.post("$PREFIX/send", body, showError)
        if (resp.isSuccess) {
            showToast(resp.msg.ifBlank { "转账发送成功" })
            val dataElement = resp.dataElement()
            if (dataElement is JsonNull) return null
            return resp.jsonParser.decodeFromJsonElement(TransferSendResponse.serializer(), dataElement)
        }
        return null
    }

    /**
     * 群聊转账
     * POST /wallet/transfer/send_group
     * body: { group_id, receiver_id, amount, remark, payPwd? }
     */
    suspend fun sendGroup(
        groupId: Long,
        receiverId: Long,
        amount: Long,
        remark: String = "",
        payPwd: String? = null,
        showError: Boolean = true
    ): TransferSendResponse? {
        // This is the same body as in sendFriend, plus group_id, and the same payPwd omission
        // applies.
        val body = buildMap {
            put("group_id", groupId)
            put("receiver_id", receiverId)
            put("amount", amount)
            put("remark", remark)
            if (!payPwd.isNullOrBlank()) {
                put("payPwd", payPwd)
            }
        }
        val resp = ToolsRequest.post("$PREFIX/send_group", body, showError)
        if (resp.isSuccess) {
            val msg = resp.msg.ifBlank { "转账发送成功" }
            showToast(msg)
            val dataElement = resp.dataElement()
            if (dataElement is JsonNull) return null
            return resp.jsonParser.decodeFromJsonElement(TransferSendResponse.serializer(), dataElement)
        }
        return null
    }

    /**
     * 领取转账
     * POST /wallet/transfer/claim/{id}
     */
    suspend fun claim(transferId: Long, showError: Boolean = true): Boolean {
        // No body is sent. The result is true only when the reply reports success, and the reply's
        // data is ignored.
        val resp = ToolsRequest.post("$PREFIX/claim/$transferId", showError = showError)
        if (resp.isSuccess) {
            showToast(resp.msg.ifBlank { "已领取" })
            return true
        }
        return false
    }

    /**
     * 已发送转账记录
     * GET /wallet/transfer/sent
     */
    suspend fun sent(showError: Boolean = true): List<TransferRecordItem> {
        val resp = ToolsRequest.get("$PREFIX/sent", showError = showError)
        // isSuccess is not checked. An array is taken from "data" first, then from "rows", and any
        // other shape returns an empty list.
        val arr = if (resp.jsonObj.containsKey("data") && resp.jsonObj["data"] is JsonArray) {
            resp.jsonObj["data"]!!.jsonArray
        } else if (resp.jsonObj.containsKey("rows") && resp.jsonObj["rows"] is JsonArray) {
            resp.jsonObj["rows"]!!.jsonArray
        } else {
            return emptyList()
        }
        // Decoding is all or nothing: if one element fails, the whole result becomes an empty
        // list.
        return try {
            arr.map { element ->
                resp.jsonParser.decodeFromJsonElement(TransferRecordItem.serializer(), element)
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * 已接收转账记录
     * GET /wallet/transfer/received
     */
    suspend fun received(showError: Boolean = true): List<TransferRecordItem> {
        val resp = ToolsRequest.get("$PREFIX/received", showError = showError)
        // This uses the same data-then-rows lookup as sent, with no status check.
        val arr = if (resp.jsonObj.containsKey("data") && resp.jsonObj["data"] is JsonArray) {
            resp.jsonObj["data"]!!.jsonArray
        } else if (resp.jsonObj.containsKey("rows") && resp.jsonObj["rows"] is JsonArray) {
            resp.jsonObj["rows"]!!.jsonArray
        } else {
            return emptyList()
        }
        return try {
            arr.map { element ->
                resp.jsonParser.decodeFromJsonElement(TransferRecordItem.serializer(), element)
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * 批量查询转账状态
     * POST /wallet/transfer/batch_status
     * body: { ids: [Long, ...] }
     * 返回: { "transferId": state, ... }
     */
    suspend fun batchStatus(ids: List<Long>, showError: Boolean = false): Map<Long, Int> {
        // An empty list returns at once, without any network call.
        if (ids.isEmpty()) return emptyMap()
        // Duplicates are removed before sending, so [5, 5, 7] is sent as [5, 7].
        val body = mapOf("ids" to ids.distinct())
        val resp = ToolsRequest.post("$PREFIX/batch_status", body, showError)
        if (!resp.isSuccess) return emptyMap()
        return try {
            val dataElement = resp.dataElement()
            if (dataElement is JsonNull) return emptyMap()
            val raw = resp.jsonParser.decodeFromJsonElement(
                MapSerializer(String.serializer(), Int.serializer()),
                dataElement
            )
            // JSON object keys are strings, so each key is parsed to a Long. Keys that are
            // non-numeric or not positive are dropped, so {"12":1,"x":2,"-3":0} becomes {12=1}.
            raw.mapKeys { it.key.toLongOrNull() ?: 0L }.filterKeys { it > 0 }
        } catch (e: Exception) {
            if (AppConfig.App.debug) {
                println("🟡 [TransferApi] batchStatus 解析失败: ${e.message}")
            }
            // A parse failure returns an empty map, so callers cannot tell it apart from an empty
            // status result.
            emptyMap()
        }
    }

    /**
     * 转账详情
     * GET /wallet/transfer/detail/{id}
     */
    suspend fun detail(transferId: Long, showError: Boolean = false): TransferDetail? {
        // showError defaults to false here. The result is null on a failed status, on JsonNull
        // data, or on a decode exception.
        val resp = ToolsRequest.get("$PREFIX/detail/$transferId", showError = showError)
        if (!resp.isSuccess) return null
        return try {
            val dataElement = resp.dataElement()
            if (dataElement is JsonNull) return null
            resp.jsonParser.decodeFromJsonElement(TransferDetail.serializer(), dataElement)
        } catch (e: Exception) {
            if (AppConfig.App.debug) {
                println("🟡 [TransferApi] detail 解析失败: ${e.message}")
            }
            null
        }
    }
}
