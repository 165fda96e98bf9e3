/*
 * Fetches a group's expansion packages and creates expansion orders through ToolsRequest, both
 * under the "/group" path. getPackages reads the list from "data" or else "rows", and returns an
 * empty list when the request fails, no array is found, or decoding fails. createOrder posts the
 * group, package and payment method, and returns null when the request fails or the payload is
 * JSON null.
 */
package com.telravo.app.api

import com.telravo.app.api.model.GroupExpansionOrderResp
import com.telravo.app.api.model.GroupExpansionPackage
import com.telravo.app.core.network.ToolsRequest
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonArray

/** 群扩容套餐/创建订单 */
object GroupExpansionApi {

    private const val PREFIX = "/group"

    /**
     * showError defaults to false, so a failed package fetch is requested without error display
     * unless the caller opts in.
     */
    suspend fun getPackages(groupId: String, showError: Boolean = false): List<GroupExpansionPackage> {
        val response =
            ToolsRequest.get(
                "$PREFIX/expansion_packages?group_id=$groupId",
                showError = showError
            )
        if (!response.isSuccess) return emptyList()
        val jsonObj = response.jsonObj
        // The list may come back under "data" or "rows"
        val listJson = when {
            // The JsonArray check means a non-array "data" value falls through to "rows".
            jsonObj.containsKey("data") && jsonObj["data"] is JsonArray ->
                jsonObj["data"]!!.jsonArray
            jsonObj.containsKey("rows") && jsonObj["rows"] is JsonArray ->
                jsonObj["rows"]!!.jsonArray
            else -> return emptyList()
        }
        return try {
            val jsonParser = response.jsonParser
            listJson.map { jsonParser.decodeFromJsonElement<GroupExpansionPackage>(it) }
        } catch (_: Exception) {
            emptyList()
        }
    }

    suspend fun createOrder(groupId: String, packageId: Long, payMethod: String): GroupExpansionOrderResp? {
        val response =
            ToolsRequest.post(
                "$PREFIX/expansion_orders",
                data = mapOf(
                    "group_id" to groupId,
                    "package_id" to packageId,
                    "pay_method" to payMethod
                ),
                showError = true
            )
        if (!response.isSuccess) return null
        val data = response.dataElement()
        if (data is JsonNull) return null
        val jsonParser = response.jsonParser
        // Decoding errors here are not caught and reach the caller.
        return jsonParser.decodeFromJsonElement<GroupExpansionOrderResp>(data)
    }
}
