package com.telravo.app.api

import com.telravo.app.api.model.GroupBuyStoreAreaList
import com.telravo.app.core.network.ToolsRequest
import kotlinx.serialization.json.JsonNull

/**
 * Store available areas backed by /groupbuy/stores/areas.
 */
internal suspend fun fetchStoreAreas(
    showError: Boolean,
    cityCode: String?,
): GroupBuyStoreAreaList {
    // city_code is the only key that can be added, so this map may stay empty.
    val query = mutableMapOf<String, String>()
    GroupBuyApi.addIfNotEmpty(query, "city_code", cityCode)

    // An empty query is sent as no query at all.
    val resp = ToolsRequest.get("/groupbuy/stores/areas", query.takeIf { it.isNotEmpty() }, showError)
    val payload = resp.dataElement()
    // A null payload returns a default GroupBuyStoreAreaList instead of being decoded.
    if (payload is JsonNull) return GroupBuyStoreAreaList()
    return resp.jsonParser.decodeFromJsonElement(GroupBuyStoreAreaList.serializer(), payload)
}
