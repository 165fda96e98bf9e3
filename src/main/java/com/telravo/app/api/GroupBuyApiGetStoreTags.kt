/*
 * Fetches the group-buy store tags with a GET request, optionally limited to one city, and decodes
 * the response's data element into a GroupBuyStoreTagList. A JSON null data element gives an empty
 * default list rather than null.
 */
package com.telravo.app.api

import com.telravo.app.api.model.GroupBuyStoreTagList
import com.telravo.app.core.network.ToolsRequest
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.decodeFromJsonElement

suspend fun GroupBuyApi.getStoreTags(
    showError: Boolean = true,
    cityCode: String = "",
): GroupBuyStoreTagList {
    // No query parameters at all when no city is given
    val requestParams = buildMap<String, String> {
        addIfNotEmpty("city_code", cityCode)
    }.takeIf { it.isNotEmpty() }

    val response = ToolsRequest.get(
        url = "/groupbuy/stores/tags",
        param = requestParams,
        showError = showError,
    )
    val element = response.dataElement()
    val tagList = if (element is JsonNull) {
        null
    } else {
        response.jsonParser.decodeFromJsonElement<GroupBuyStoreTagList>(element)
    }
    return tagList ?: GroupBuyStoreTagList()
}
