/*
 * Fetches one page of group-buy recommendations, optionally scoped by city code and cursor through
 * GroupBuyApi.addIfNotEmpty, and decodes the response's data element into GroupBuyRecommend with
 * the response's own parser.
 */
package com.telravo.app.api

import com.telravo.app.api.model.GroupBuyRecommend
import com.telravo.app.core.network.ToolsRequest
import kotlinx.serialization.json.JsonNull

/**
 * Group-buy recommendations backed by /groupbuy/home/recommend.
 */
internal suspend fun fetchRecommend(
    showError: Boolean,
    cityCode: String?,
    cursor: String?,
    pageSize: Int,
): GroupBuyRecommend {
    val query = mutableMapOf<String, String>()
    GroupBuyApi.addIfNotEmpty(query, "city_code", cityCode)
    GroupBuyApi.addIfNotEmpty(query, "cursor", cursor)
    // page_size is always sent, unlike the optional city code and cursor.
    query["page_size"] = pageSize.toString()

    val resp = ToolsRequest.get("/groupbuy/home/recommend", query, showError)
    val payload = resp.dataElement()
    // A JSON null payload returns a default-constructed object instead of being decoded.
    if (payload is JsonNull) return GroupBuyRecommend()
    return resp.jsonParser.decodeFromJsonElement(GroupBuyRecommend.serializer(), payload)
}
