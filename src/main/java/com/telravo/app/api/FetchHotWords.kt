/*
 * Fetches the group-buy search hot words, optionally for one city, and returns them as a list of
 * strings, with an empty list when the response data is JSON null.
 */
package com.telravo.app.api

import com.telravo.app.api.model.GroupBuyStringList
import com.telravo.app.core.network.ToolsRequest
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.decodeFromJsonElement

suspend fun getHotWords(
    showError: Boolean,
    cityCode: String?,
): List<String> {
    // If the helper adds no city_code entry, ifEmpty turns the empty map into null, so
    // ToolsRequest.get gets null rather than an empty map.
    val params = buildMap {
        GroupBuyApi.addIfNotEmpty(this, "city_code", cityCode)
    }.ifEmpty { null }
    val response = ToolsRequest.get("/groupbuy/search/hot-words", params, showError)
    val element = response.dataElement()
    val wrapper = if (element is JsonNull) {
        null
    } else {
        response.jsonParser.decodeFromJsonElement<GroupBuyStringList>(element)
    }
    // A JsonNull data element ends here as an empty list, never null.
    return wrapper?.list ?: emptyList()
}
