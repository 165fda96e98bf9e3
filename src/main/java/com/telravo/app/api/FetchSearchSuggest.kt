/*
 * Sends a keyword, plus a city code through GroupBuyApi.addIfNotEmpty, to the suggestion endpoint
 * and unwraps the decoded GroupBuyStringList into a plain list of strings.
 */
package com.telravo.app.api

import com.telravo.app.api.model.GroupBuyStringList
import com.telravo.app.core.network.ToolsRequest
import kotlinx.serialization.json.JsonNull

/**
 * Search suggestions backed by /groupbuy/search/suggest.
 */
internal suspend fun fetchSearchSuggest(
    showError: Boolean,
    keyword: String,
    cityCode: String?,
): List<String> {
    val query = mutableMapOf<String, String>()
    query["keyword"] = keyword
    GroupBuyApi.addIfNotEmpty(query, "city_code", cityCode)

    val resp = ToolsRequest.get("/groupbuy/search/suggest", query, showError)
    val payload = resp.dataElement()
    if (payload is JsonNull) return emptyList()
    val list = resp.jsonParser.decodeFromJsonElement(GroupBuyStringList.serializer(), payload)
    // Both a JSON null payload and a null list inside the wrapper give an empty list, so callers
    // never get null.
    return list.list.orEmpty()
}
