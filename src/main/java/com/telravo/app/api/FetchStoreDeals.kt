/*
 * Fetches one page of deals sold by a store, with the store id put into the URL path and page and
 * page_size sent as query strings, then decodes the data element into GroupBuyDealList.
 */
package com.telravo.app.api

import com.telravo.app.api.model.GroupBuyDealList
import com.telravo.app.core.network.ToolsRequest
import kotlinx.serialization.json.JsonNull

/**
 * Group-buy deals for a store backed by /groupbuy/stores/{store_id}/deals.
 */
suspend fun fetchStoreDeals(
    page: Int,
    pageSize: Int,
    storeId: String,
    showError: Boolean,
): GroupBuyDealList {
    val query = mapOf(
        "page" to page.toString(),
        "page_size" to pageSize.toString(),
    )
    val resp = ToolsRequest.get("/groupbuy/stores/$storeId/deals", query, showError)
    val payload = resp.dataElement()
    // JSON null data returns a default GroupBuyDealList.
    if (payload is JsonNull) return GroupBuyDealList()
    return resp.jsonParser.decodeFromJsonElement(GroupBuyDealList.serializer(), payload)
}
