/*
 * Fetches the current user's report records with a GET on a fixed path, with error display off,
 * then decodes each element of the response's list array into ReportRecordItem.
 */
package com.telravo.app.api

import com.telravo.app.api.model.ReportRecordItem
import com.telravo.app.core.network.ToolsRequest
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonArray

/**
 * 举报记录列表。
 */
object ReportRecordsApi {

    private const val PREFIX = "/my/report-records"

    /**
     * 获取当前用户的举报记录。
     * @return 举报记录列表；响应中无 data/rows 数组或解析失败时返回空列表
     */
    suspend fun fetchMyRecords(): List<ReportRecordItem> {
        val response = ToolsRequest.get(
            PREFIX,
            showError = false
        )
        // The "data" key wins when both arrays are present; any other response shape returns an
        // empty list early.
        val listArray = when {
            response.jsonObj.containsKey("data") && response.jsonObj["data"] is JsonArray ->
                response.jsonObj["data"]!!.jsonArray
            response.jsonObj.containsKey("rows") && response.jsonObj["rows"] is JsonArray ->
                response.jsonObj["rows"]!!.jsonArray
            else -> return emptyList()
        }
        // One element that fails to decode discards the whole list, so the result is an empty list
        // rather than a partial one.
        return try {
            listArray.map { elem ->
                response.jsonParser.decodeFromJsonElement(ReportRecordItem.serializer(), elem)
            }
        } catch (e: Exception) {
            emptyList()
        }
    }
}
