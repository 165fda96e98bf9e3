/*
 * Requests one page of group-buy refunds, optionally filtered by status through
 * GroupBuyApi.addIfNotEmpty, and decodes the data element into GroupBuyRefundList, returning a
 * default instance when that element is JSON null.
 */
package com.telravo.app.api

import com.telravo.app.api.model.GroupBuyRefundList
import com.telravo.app.core.network.ToolsRequest
import kotlinx.serialization.json.JsonNull

/**
 * Group-buy refund list backed by /groupbuy/refunds.
 */
suspend fun fetchRefunds(
    showError: Boolean,
    status: String?,
    page: Int,
    pageSize: Int,
): GroupBuyRefundList {
    val query = mutableMapOf<String, String>()
    GroupBuyApi.addIfNotEmpty(query, "status", status)
    // Both paging values are always sent, whatever status is.
    query["page"] = page.toString()
    query["page_size"] = pageSize.toString()
    val resp = ToolsRequest.get("/groupbuy/refunds", query, showError)
    val payload = resp.dataElement()
    if (payload is JsonNull) return GroupBuyRefundList()
    return resp.jsonParser.decodeFromJsonElement(GroupBuyRefundList.serializer(), payload)
}
