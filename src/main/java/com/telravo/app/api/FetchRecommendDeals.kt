/*
 * Fetches one page of deals recommended for a given deal, with the deal id placed in the URL path
 * and paging sent as query parameters, then decodes the data element into GroupBuyDealList.
 */
package com.telravo.app.api

import com.telravo.app.api.model.GroupBuyDealList
import com.telravo.app.core.network.ToolsRequest
import kotlinx.serialization.json.JsonNull

/**
 * Recommended group-buy deals backed by /groupbuy/deals/{deal_id}/recommend.
 */
internal suspend fun fetchRecommendDeals(
    page: Int,
    pageSize: Int,
    dealId: String,
    showError: Boolean,
): GroupBuyDealList {
    val query = mapOf(
        "page" to page.toString(),
        "page_size" to pageSize.toString(),
    )
    val resp = ToolsRequest.get("/groupbuy/deals/$dealId/recommend", query, showError)
    val payload = resp.dataElement()
    // JSON null data yields a default GroupBuyDealList rather than a decode.
    if (payload is JsonNull) return GroupBuyDealList()
    return resp.jsonParser.decodeFromJsonElement(GroupBuyDealList.serializer(), payload)
}
