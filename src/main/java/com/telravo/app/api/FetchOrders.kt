/*
 * Fetches one page of orders with a status filter and decodes the data into GroupBuyOrderList. A
 * JSON null payload yields a default GroupBuyOrderList().
 */
package com.telravo.app.api

import com.telravo.app.api.model.GroupBuyOrderList
import com.telravo.app.core.network.ToolsRequest
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.decodeFromJsonElement

suspend fun getOrders(
    showError: Boolean,
    status: String,
    page: Int,
    pageSize: Int,
): GroupBuyOrderList {
    val params = buildMap {
        // status is a non-null String but still goes through addIfNotEmpty, the helper the other
        // fetchers use for optional values.
        GroupBuyApi.addIfNotEmpty(this, "status", status)
        put("page", page.toString())
        put("page_size", pageSize.toString())
    }
    val response = ToolsRequest.get("/groupbuy/orders", params, showError)
    val element = response.dataElement()
    val list = if (element is JsonNull) {
        null
    } else {
        response.jsonParser.decodeFromJsonElement<GroupBuyOrderList>(element)
    }
    // A JsonNull data element falls back to a default-constructed order list.
    return list ?: GroupBuyOrderList()
}
