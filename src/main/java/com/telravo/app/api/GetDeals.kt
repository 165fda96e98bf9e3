/*
 * Turns optional deal search filters into query parameters, GETs /groupbuy/deals and decodes the
 * data into a GroupBuyDealList, or a default instance when data is JSON null; page and page_size
 * are always sent.
 */
package com.telravo.app.api

import com.telravo.app.api.model.GroupBuyDealList
import com.telravo.app.core.network.ToolsRequest
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.decodeFromJsonElement

// 获取 deal 列表
suspend fun getDeals(
    showError: Boolean = true,
    cityCode: String? = null,
    categoryId: String? = null,
    merchantId: String? = null,
    keyword: String? = null,
    sort: String = "hot",
    lat: Double? = null,
    lng: Double? = null,
    distance: Int = 0,
    priceMinCents: Long? = null,
    priceMaxCents: Long? = null,
    dealType: Int = 0,
    businessOpen: Boolean = false,
    freeReservation: Boolean = false,
    refundable: Boolean = false,
    page: Int = 1,
    pageSize: Int = 15
): GroupBuyDealList {
    val params = buildMap {
        GroupBuyApi.addIfNotEmpty(this, "city_code", cityCode)
        GroupBuyApi.addIfNotEmpty(this, "category_id", categoryId)
        GroupBuyApi.addIfNotEmpty(this, "merchant_id", merchantId)
        GroupBuyApi.addIfNotEmpty(this, "keyword", keyword)
        // A blank sort string omits the key, while the default sends sort=hot.
        if (sort.isNotBlank()) put("sort", sort)
        if (lat != null && lng != null) {
            put("lat", lat.toString())
            put("lng", lng.toString())
        }
        // Zero or negative distance and deal type add no key, so their defaults of 0 send nothing.
        if (distance > 0) put("distance", distance.toString())
        // Price bounds are cent counts sent whenever non-null, so 0 still counts as a bound; e.g.
        // priceMinCents = 1999 sends "1999".
        if (priceMinCents != null) put("price_min_cents", priceMinCents.toString())
        if (priceMaxCents != null) put("price_max_cents", priceMaxCents.toString())
        if (dealType > 0) put("deal_type", dealType.toString())
        // The three boolean filters are sent as "1" only when true, and false omits the key.
        if (businessOpen) put("business_open", "1")
        if (freeReservation) put("free_reservation", "1")
        if (refundable) put("refundable", "1")
        put("page", page.toString())
        put("page_size", pageSize.toString())
    }
    val response = ToolsRequest.get(
        url = "/groupbuy/deals",
        param = params,
        showError = showError
    )
    // data 为 null 时返回空列表
    val element = response.dataElement()
    val list = if (element is JsonNull) null else response.jsonParser.decodeFromJsonElement<GroupBuyDealList>(element)
    return list ?: GroupBuyDealList()
}
