/*
 * Wraps the number mall endpoints under one path prefix. Each call goes through ToolsRequest and
 * decodes the response's data element with that response's own JSON parser. The two list calls
 * fall back to empty models when the request fails or data is JSON null, while getTags,
 * createOrder and getOrderDetail return null instead. getAllItems builds on getItems by fetching
 * successive pages until a stop condition. showToast only prints, and only when the debug flag is
 * on.
 */
package com.telravo.app.api

import com.telravo.app.api.model.NumberMallItem
import com.telravo.app.api.model.NumberMallItemList
import com.telravo.app.api.model.NumberMallOrderItem
import com.telravo.app.api.model.NumberMallOrderList
import com.telravo.app.api.model.NumberMallOrderResponse
import com.telravo.app.api.model.NumberMallTag
import com.telravo.app.api.model.NumberMallTagList
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ToolsRequest
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.decodeFromJsonElement

object NumberMallApi {
    private const val PREFIX = "/number_mall"

    private fun showToast(msg: String) {
        if (AppConfig.App.debug) {
            println("\uD83D\uDFE2 [NumberMallApi] $msg")
        }
    }

    suspend fun getItems(
        type: String? = null,
        category: String? = null,
        keyword: String? = null,
        page: Int = 1,
        pageSize: Int = 20,
        showError: Boolean = true
    ): NumberMallItemList {
        // Paging values are sent as strings; optional filters are added only when non-blank, so
        // blank values never reach the query.
        val params = mutableMapOf("page" to "$page", "page_size" to "$pageSize")
        if (!type.isNullOrBlank()) params["type"] = type
        if (!category.isNullOrBlank()) params["category"] = category
        if (!keyword.isNullOrBlank()) params["keyword"] = keyword
        val resp = ToolsRequest.get("$PREFIX/items", params, showError)
        return if (resp.isSuccess) resp.dataElement().takeIf { it !is JsonNull }
            ?.let { resp.jsonParser.decodeFromJsonElement(it) } ?: NumberMallItemList()
        else NumberMallItemList()
    }

    suspend fun getAllItems(
        type: String? = null,
        pageSize: Int = 100,
        maxPages: Int = 30,
        showError: Boolean = true,
    ): List<NumberMallItem> {
        val out = mutableListOf<NumberMallItem>()
        // With pageSize 100 and a total of 250, pages 1 and 2 add 100 each, page 3 adds 50 and the
        // short page ends the loop; maxPages caps requests even if the server never signals the
        // end.
        for (page in 1..maxPages) {
            // Errors are shown only for the first page, so a failure on a later page stays silent
            // and simply ends the loop via an empty list.
            val data = getItems(type = type, page = page, pageSize = pageSize, showError = showError && page == 1)
            if (data.list.isEmpty()) break
            out += data.list
            // Stop once the reported total is reached or a short page arrives
            if ((data.total > 0 && out.size >= data.total) || data.list.size < pageSize) break
        }
        // Items repeated across pages are collapsed by id, keeping the first occurrence.
        return out.distinctBy { it.id }
    }

    suspend fun getTags(showError: Boolean = false): List<NumberMallTag>? {
        val resp = ToolsRequest.get("$PREFIX/tags", showError = showError)
        // A null result means the request failed or data was null, unlike an empty list from a
        // successful call.
        if (!resp.isSuccess) return null
        val list = resp.dataElement().takeIf { it !is JsonNull }
            ?.let { resp.jsonParser.decodeFromJsonElement<NumberMallTagList>(it) }
        return list?.list
    }

    suspend fun createOrder(
        itemId: String,
        payMethod: String = "balance",
        groupId: Long? = null,
        returnUrl: String? = null,
        showError: Boolean = true
    ): NumberMallOrderResponse? {
        // item_id is sent as a number; "42" becomes 42, while a non-numeric id becomes 0.
        val params = mutableMapOf<String, Any>("item_id" to (itemId.toIntOrNull() ?: 0), "pay_method" to payMethod)
        // group_id is added only when it is positive, so zero or negative values are dropped.
        if (groupId != null && groupId > 0) params["group_id"] = groupId
        if (!returnUrl.isNullOrBlank()) params["return_url"] = returnUrl
        val resp = ToolsRequest.post("$PREFIX/orders", params, showError)
        if (resp.isSuccess) {
            // The server message is printed when present, otherwise the fixed text.
            showToast(resp.msg.ifBlank { "下单成功" })
            return resp.dataElement().takeIf { it !is JsonNull }?.let { resp.jsonParser.decodeFromJsonElement(it) }
        }
        return null
    }

    suspend fun getOrders(page: Int = 1, pageSize: Int = 20, status: String? = null, showError: Boolean = true): NumberMallOrderList {
        val params = mutableMapOf("page" to "$page", "page_size" to "$pageSize")
        if (!status.isNullOrBlank()) params["status"] = status
        val resp = ToolsRequest.get("$PREFIX/orders", params, showError)
        return if (resp.isSuccess) resp.dataElement().takeIf { it !is JsonNull }
            ?.let { resp.jsonParser.decodeFromJsonElement(it) } ?: NumberMallOrderList()
        else NumberMallOrderList()
    }

    suspend fun getOrderDetail(merchantOrderNo: String, showError: Boolean = true): NumberMallOrderItem? {
        // The order number is placed directly into the path without encoding.
        val resp = ToolsRequest.get("$PREFIX/orders/$merchantOrderNo", showError = showError)
        return if (resp.isSuccess) resp.dataElement().takeIf { it !is JsonNull }
            ?.let { resp.jsonParser.decodeFromJsonElement(it) } else null
    }
}
