/*
 * Wraps the server's gift endpoints as suspend calls over ToolsRequest: sending a gift, exchanging
 * a record, reading gift config, and recording which gift animations the user has played. Write
 * calls return the raw ApiResponse so callers can check the outcome themselves. A send response
 * can be passed to parseSendRecordId, and the id it yields can go to submitPlayedEffect as
 * sendRecordId. List calls read the response's "data" array, or "rows" when data is not an array,
 * and decode each element. A missing array or a decoding failure gives an empty list instead of an
 * error, and no state is kept between calls.
 */
package com.telravo.app.api

import com.telravo.app.api.model.GiftEffectPlayedRecord
import com.telravo.app.api.model.GiftReceivedRecord
import com.telravo.app.api.model.GiftRecordItem
import com.telravo.app.api.model.GiftSendResponse
import com.telravo.app.api.model.GiftSentRecord
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ApiResponse
import com.telravo.app.core.network.ToolsRequest
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonArray

// ===================== 礼物 API =====================
object GiftApi {

    /**
     * Prepended to every endpoint except configGifts, which uses its own absolute path.
     */
    private const val PREFIX = "/gift"

    /** DEBUG 模式下输出日志 */
    private fun showToast(msg: String) {
        // Writes to standard output only when AppConfig.App.debug is true; nothing is shown on
        // screen.
        if (AppConfig.App.debug) println("🟢 [GiftApi] $msg")
    }

    /** 送礼 */
    internal suspend fun send(receiverId: Long, giftId: Long, payPwd: String? = null, showError: Boolean = true, bizID: Long? = null, bizType: String? = null): ApiResponse {
        val body = mutableMapOf<String, Any>(
            "receiver_id" to receiverId,
            "gift_id" to giftId
        )
        // Null, empty and whitespace-only passwords all leave the key out, so the server receives
        // only receiver_id and gift_id.
        if (!payPwd.isNullOrBlank()) body["payPwd"] = payPwd
        bizID?.let { body["biz_id"] = it }
        bizType?.let { body["biz_type"] = it }
        val result = ToolsRequest.post("$PREFIX/send", body, showError)
        // Only successes are logged, using the server message or a default text when it is blank;
        // error display is left to ToolsRequest through showError.
        if (result.isSuccess) showToast(result.msg.ifBlank { "礼物发送成功" })
        return result
    }

    /** 从送礼响应中解析赠送记录 ID（data.id），失败返回 0 */
    internal fun parseSendRecordId(resp: ApiResponse): Long {
        // A failed response and a success without an id both give 0, and submitPlayedEffect treats
        // 0 as no record.
        if (!resp.isSuccess) return 0L
        val element = resp.dataElement()
        // A JSON null data skips decoding and gives 0; otherwise data is decoded as
        // GiftSendResponse, whose id may itself be null and so also give 0.
        val data = if (element is JsonNull) null else resp.jsonParser.decodeFromJsonElement<GiftSendResponse>(element)
        return data?.id ?: 0L
    }

    /** 我的礼物列表 */
    suspend fun my(showError: Boolean = true): List<GiftReceivedRecord> {
        val result = ToolsRequest.get("$PREFIX/my", showError = showError)
        // An array under data wins over rows; for example, {"data":{},"rows":[...]} falls through
        // to rows because data is not an array, and neither being an array returns empty.
        val arr = when {
            result.jsonObj.containsKey("data") && result.jsonObj["data"] is kotlinx.serialization.json.JsonArray ->
                result.jsonObj["data"]!!.jsonArray
            result.jsonObj.containsKey("rows") && result.jsonObj["rows"] is kotlinx.serialization.json.JsonArray ->
                result.jsonObj["rows"]!!.jsonArray
            else -> return emptyList()
        }
        // One element that fails to decode discards the whole list, not just that element.
        return try { arr.map { result.jsonParser.decodeFromJsonElement<GiftReceivedRecord>(it) } }
        catch (_: Exception) { emptyList() }
    }

    /** 我赠出的礼物列表 */
    suspend fun sent(showError: Boolean = true): List<GiftSentRecord> {
        val result = ToolsRequest.get("$PREFIX/sent", showError = showError)
        val arr = when {
            result.jsonObj.containsKey("data") && result.jsonObj["data"] is kotlinx.serialization.json.JsonArray ->
                result.jsonObj["data"]!!.jsonArray
            result.jsonObj.containsKey("rows") && result.jsonObj["rows"] is kotlinx.serialization.json.JsonArray ->
                result.jsonObj["rows"]!!.jsonArray
            else -> return emptyList()
        }
        return try { arr.map { result.jsonParser.decodeFromJsonElement<GiftSentRecord>(it) } }
        catch (_: Exception) { emptyList() }
    }

    /**
     * 查询流水记录
     * @param startTime 可选，开始时间
     * @param endTime 可选，结束时间
     * @param showError 是否显示错误提示
     */
    suspend fun records(startTime: String? = null, endTime: String? = null, showError: Boolean = true): List<GiftRecordItem> {
        val params = mutableMapOf<String, String>()
        if (!startTime.isNullOrBlank()) params["start_time"] = startTime
        if (!endTime.isNullOrBlank()) params["end_time"] = endTime
        // Only non-blank bounds appear: start "a" and end "b" give "?start_time=a&end_time=b",
        // only end gives "?end_time=b", and neither gives no query at all.
        val queryString = if (params.isNotEmpty()) "?${params.entries.joinToString("&") { "${it.key}=${it.value}" }}" else ""
        val result = ToolsRequest.get("$PREFIX/records$queryString", showError = showError)
        val arr = when {
            result.jsonObj.containsKey("data") && result.jsonObj["data"] is JsonArray ->
                result.jsonObj["data"]!!.jsonArray
            result.jsonObj.containsKey("rows") && result.jsonObj["rows"] is JsonArray ->
                result.jsonObj["rows"]!!.jsonArray
            else -> return emptyList()
        }
        return try {
            arr.map { result.jsonParser.decodeFromJsonElement<GiftRecordItem>(it) }
        } catch (_: Exception) { emptyList() }
    }

    /** 兑换奖项 */
    internal suspend fun exchange(recordId: Long, showError: Boolean = true): ApiResponse {
        val body = mapOf("record_id" to recordId)
        val result = ToolsRequest.post("$PREFIX/exchange", body, showError)
        // Unlike send, this logs whether or not the request succeeded, falling back to the success
        // text when the message is blank.
        showToast(result.msg.ifBlank { "兑换成功" })
        return result
    }

    /**
     * 获取礼物配置列表
     * GET /app/config/gifts
     */
    internal suspend fun configGifts(showError: Boolean = true): ApiResponse {
        // requireToken is set explicitly here; the other calls rely on ToolsRequest's default.
        return ToolsRequest.get("/app/config/gifts", showError = showError)
    }

    // =========================================================================
    // 礼物动效播放记录
    // =========================================================================

    /**
     * 提交礼物动画播放记录
     * @param giftId        礼物 ID
     * @param giftAnimation 动效唯一标识
     * @param sendRecordId  对应送礼记录 ID（可选，大于 0 时提交）
     * @param showError     是否显示错误提示（默认 false）
     */
    internal suspend fun submitPlayedEffect(
        giftId: Long,
        giftAnimation: String,
        sendRecordId: Long = 0L,
        showError: Boolean = false
    ): ApiResponse {
        val body = mutableMapOf<String, Any>(
            "gift_id"        to giftId,
            "gift_animation" to giftAnimation
        )
        // Only positive ids are sent, so the 0 returned by parseSendRecordId leaves the field out.
        if (sendRecordId > 0) body["send_record_id"] = sendRecordId
        return ToolsRequest.post("$PREFIX/effect/played", body, showError)
    }

    /** 查询自己已播放过的动效记录（默认静默） */
    suspend fun getPlayedEffects(showError: Boolean = false): List<GiftEffectPlayedRecord> {
        val result = ToolsRequest.get("$PREFIX/effect/played", showError = showError)
        // Uses the same data-then-rows lookup as the other list calls, and reports errors silently
        // by default.
        val arr = when {
            result.jsonObj.containsKey("data") && result.jsonObj["data"] is JsonArray ->
                result.jsonObj["data"]!!.jsonArray
            result.jsonObj.containsKey("rows") && result.jsonObj["rows"] is JsonArray ->
                result.jsonObj["rows"]!!.jsonArray
            else -> return emptyList()
        }
        // A decoding failure returns an empty list, which looks the same as having no played
        // records.
        return try {
            arr.map { result.jsonParser.decodeFromJsonElement<GiftEffectPlayedRecord>(it) }
        } catch (_: Exception) { emptyList() }
    }
}
