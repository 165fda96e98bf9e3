/*
 * Wraps membership endpoints under one path prefix: each call goes through ToolsRequest and
 * decodes the reply with that response's own JSON parser. Each call returns an empty list or null
 * when the request fails or carries no data. createOrder always shows errors, while the other
 * calls leave that to the caller.
 */
package com.telravo.app.api

import com.telravo.app.api.model.VipMe
import com.telravo.app.api.model.VipOrderResp
import com.telravo.app.api.model.VipPackage
import com.telravo.app.api.model.VipPermissions
import com.telravo.app.core.network.ToolsRequest
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.jsonArray

object VipApi {
    private const val PREFIX = "/vip"

    /**
     * 套餐列表
     */
    suspend fun getPackages(showError: Boolean = false): List<VipPackage> {
        val resp = ToolsRequest.get("${PREFIX}/packages", showError = showError)
        if (resp.isSuccess) {
            val arr = when {
                // The list is accepted under either a data or a rows key; e.g. a body whose data
                // is an object but whose rows is an array falls through to rows, and one with
                // neither array yields an empty list.
                resp.jsonObj.containsKey("data") && resp.jsonObj["data"] is JsonArray ->
                    resp.jsonObj["data"]!!.jsonArray
                resp.jsonObj.containsKey("rows") && resp.jsonObj["rows"] is JsonArray ->
                    resp.jsonObj["rows"]!!.jsonArray
                else -> return emptyList()
            }
            // One element that fails to decode discards the whole list, not just that entry.
            return try {
                arr.map { resp.jsonParser.decodeFromJsonElement(VipPackage.serializer(), it) }
            } catch (e: Exception) {
                emptyList()
            }
        }
        return emptyList()
    }

    /**
     * 当前会员状态
     */
    suspend fun getMe(showError: Boolean = false): VipMe? {
        val resp = ToolsRequest.get("${PREFIX}/me", showError = showError)
        return if (resp.isSuccess) {
            val data = resp.dataElement()
            // JSON null data on a successful reply maps to null, like a failed request, while
            // decode errors on other shapes propagate to the caller.
            if (data !is JsonNull) {
                resp.jsonParser.decodeFromJsonElement(VipMe.serializer(), data)
            } else {
                null
            }
        } else {
            null
        }
    }

    suspend fun getPermissions(showError: Boolean = false): VipPermissions? {
        val resp = ToolsRequest.get("${PREFIX}/permissions", showError = showError)
        return if (resp.isSuccess) {
            val data = resp.dataElement()
            if (data !is JsonNull) {
                resp.jsonParser.decodeFromJsonElement(VipPermissions.serializer(), data)
            } else {
                null
            }
        } else {
            null
        }
    }

    /**
     * 创建支付订单
     */
    suspend fun createOrder(packageId: Long, payMethod: String): VipOrderResp? {
        // The body keys are snake_case while the parameters are camelCase.
        val resp = ToolsRequest.post(
            "${PREFIX}/orders",
            data = mapOf(
                "package_id" to packageId,
                "pay_method" to payMethod
            ),
            showError = true
        )
        return if (resp.isSuccess) {
            val data = resp.dataElement()
            if (data !is JsonNull) {
                resp.jsonParser.decodeFromJsonElement(VipOrderResp.serializer(), data)
            } else {
                null
            }
        } else {
            null
        }
    }
}
