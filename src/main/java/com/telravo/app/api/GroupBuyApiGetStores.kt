/*
 * Sends a filtered, paged store search as GET query parameters and decodes the data element into a
 * GroupBuyStoreList. Each optional filter is added only when it holds a value, while page and
 * page_size are always sent. A JSON null data element gives an empty default list.
 */
package com.telravo.app.api

import com.telravo.app.api.model.GroupBuyStoreList
import com.telravo.app.core.network.ToolsRequest
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.decodeFromJsonElement

suspend fun GroupBuyApi.getStores(
    showError: Boolean = true,
    cityCode: String = "",
    keyword: String = "",
    categoryId: String = "",
    district: String = "",
    lat: Double? = null,
    lng: Double? = null,
    distance: Int = 0,
    sort: String = "",
    priceMinCents: Long? = null,
    priceMaxCents: Long? = null,
    discount: String = "",
    hasDeals: Boolean = false,
    openNow: Boolean = false,
    tags: List<String> = emptyList(),
    page: Int = 1,
    pageSize: Int = 15,
): GroupBuyStoreList {
    val requestParams = buildMap {
        addIfNotEmpty("city_code", cityCode)
        addIfNotEmpty("keyword", keyword)
        addIfNotEmpty("category_id", categoryId)
        addIfNotEmpty("district", district)
        // Coordinates are sent only as a pair, so lat = 31.2 with lng = null sends neither.
        if (lat != null && lng != null) {
            put("lat", lat.toString())
            put("lng", lng.toString())
        }
        // A distance of zero or below means no distance filter.
        if (distance > 0) put("distance", distance.toString())
        if (sort.isNotBlank()) put("sort", sort)
        // A price bound of 0 is still sent; only null leaves it out.
        if (priceMinCents != null) put("price_min_cents", priceMinCents.toString())
        if (priceMaxCents != null) put("price_max_cents", priceMaxCents.toString())
        if (discount.isNotBlank()) put("discount", discount)
        // Flags are sent as "1" when true and left out when false.
        if (hasDeals) put("has_deals", "1")
        if (openNow) put("open_now", "1")
        // Tags go out as one comma-joined value, so ["a", "b"] becomes "a,b".
        if (tags.isNotEmpty()) put("tags", tags.joinToString(","))
        put("page", page.toString())
        put("page_size", pageSize.toString())
    }

    val response = ToolsRequest.get(
        url = "/groupbuy/stores",
        param = requestParams,
        showError = showError,
    )
    val element = response.dataElement()
    val storeList = if (element is JsonNull) {
        null
    } else {
        response.jsonParser.decodeFromJsonElement<GroupBuyStoreList>(element)
    }
    return storeList ?: GroupBuyStoreList()
}
