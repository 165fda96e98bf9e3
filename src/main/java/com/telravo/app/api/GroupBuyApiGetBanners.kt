/*
 * Fetches group-buy banners, optionally filtered by city code, and decodes the response data into
 * a banner list. When the data is JSON null, callers still get a list, because the call falls back
 * to an empty default.
 */
package com.telravo.app.api

import com.telravo.app.api.model.GroupBuyBannerList
import com.telravo.app.core.network.ToolsRequest

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.decodeFromJsonElement

internal suspend fun getBanners(showError: Boolean = true, cityCode: String? = null): GroupBuyBannerList {
    val query = buildMap<String, String> {
        with(GroupBuyApi) { addIfNotEmpty("city_code", cityCode) }
    }
    // An empty query is sent as no query at all
    val response = ToolsRequest.get("/groupbuy/banners", query.ifEmpty { null }, showError)
    val element = response.dataElement()
    // JSON null is caught before decoding, so it never reaches the decoder and leads to the
    // default list.
    val list: GroupBuyBannerList? =
        if (element is JsonNull) null else response.jsonParser.decodeFromJsonElement(element)
    return list ?: GroupBuyBannerList()
}
