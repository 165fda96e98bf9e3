/*
 * Fetches the stores linked to one deal, optionally sending the caller's coordinates, and decodes
 * the data into a GroupBuyDealStoreList, or a default instance when data is JSON null.
 */
package com.telravo.app.api

import com.telravo.app.api.model.GroupBuyDealStoreList
import com.telravo.app.core.network.ToolsRequest
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.decodeFromJsonElement

// 查询团购关联的门店列表。
// lat/lng 由调用方传入，两者都有时才作为参数带上。
suspend fun getDealStores(
    dealId: String,
    showError: Boolean = true,
    lat: Double? = null,
    lng: Double? = null
): GroupBuyDealStoreList {
    val params = buildMap {
        if (lat != null && lng != null) {
            put("lat", lat.toString())
            put("lng", lng.toString())
        }
    }
    val response = ToolsRequest.get(
        url = "/groupbuy/deals/$dealId/stores",
        param = params.ifEmpty { null },
        showError = showError
    )
    // data 为 null 时返回空列表
    val element = response.dataElement()
    val list = if (element is JsonNull) null else response.jsonParser.decodeFromJsonElement<GroupBuyDealStoreList>(element)
    return list ?: GroupBuyDealStoreList()
}
