/*
 * Fetches the current user's payment notices with a GET request. It reads the array from either a
 * "data" or a "rows" wrapper, decodes each element, and falls back to an empty list.
 */
package com.telravo.app.api

import com.telravo.app.api.model.PaymentNotice
import com.telravo.app.core.network.ToolsRequest
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonArray

object PaymentNoticesApi {
    private const val PREFIX = "/my/payment-notices"
    
    /**
     * 我的付款通知单
     * 查询当前用户的付款通知单列表
     */
    suspend fun fetchMyPaymentNotices(): List<PaymentNotice> {
        val response = ToolsRequest.get("$PREFIX")
        
        // 处理后端返回的不同数据包装格式
        val dataArray = when {
            // 情况 1：后端返回了包含 data 键的数组
            response.jsonObj.containsKey("data") && response.jsonObj["data"] is JsonArray -> {
                // When both keys hold arrays, "data" wins because it is tested first.
                response.jsonObj["data"]!!.jsonArray
            }
            // 情况 2：数组包装在 rows 键中
            response.jsonObj.containsKey("rows") && response.jsonObj["rows"] is JsonArray -> {
                response.jsonObj["rows"]!!.jsonArray
            }
            // 情况 3：如果完全没有或不是预期格式
            else -> return emptyList()
        }
        
        // One element that fails to decode discards the whole result, so three entries with one
        // bad one return an empty list, not two notices.
        return try {
            dataArray.map { json ->
                response.jsonParser.decodeFromJsonElement(PaymentNotice.serializer(), json)
            }
        } catch (_: Exception) {
            emptyList()
        }
    }
}
