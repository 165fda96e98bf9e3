/*
 * Fetches one page of nearby stores, building query parameters from optional city, coordinates and
 * distance, and decodes the data into GroupBuyNearbyList. Parameters with no usable value are left
 * out of the map. A JSON null payload gives a default GroupBuyNearbyList().
 */
package com.telravo.app.api

import com.telravo.app.api.model.GroupBuyNearbyList
import com.telravo.app.core.network.ToolsRequest
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.decodeFromJsonElement

suspend fun getNearbyStores(
    showError: Boolean,
    cityCode: String?,
    lat: Double?,
    lng: Double?,
    distance: Int,
    page: Int,
    pageSize: Int,
): GroupBuyNearbyList {
    val params = buildMap {
        GroupBuyApi.addIfNotEmpty(this, "city_code", cityCode)
        // Coordinates are sent only as a pair: with lat 31.2 and lng null, neither key is added.
        if (lat != null && lng != null) {
            put("lat", lat.toString())
            put("lng", lng.toString())
        }
        // A distance of zero or less adds no distance key, so 0 sends no distance filter.
        if (distance > 0) {
            put("distance", distance.toString())
        }
        // Paging keys are always present, whatever the optional filters above add.
        put("page", page.toString())
        put("page_size", pageSize.toString())
    }
    val response = ToolsRequest.get("/groupbuy/home/nearby", params, showError)
    val element = response.dataElement()
    val list = if (element is JsonNull) {
        null
    } else {
        response.jsonParser.decodeFromJsonElement<GroupBuyNearbyList>(element)
    }
    return list ?: GroupBuyNearbyList()
}
