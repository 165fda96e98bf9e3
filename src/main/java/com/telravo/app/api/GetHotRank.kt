/*
 * Fetches the hot-deal ranking from /groupbuy/home/hot, optionally narrowed by city and category,
 * and decodes it into the same GroupBuyDealList type the deal search uses, or a default instance
 * when data is JSON null.
 */
package com.telravo.app.api

import com.telravo.app.api.model.GroupBuyDealList
import com.telravo.app.core.network.ToolsRequest
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.decodeFromJsonElement

// 热团榜
suspend fun getHotRank(
    showError: Boolean = true,
    cityCode: String? = null,
    categoryId: String? = null,
    limit: Int = 20
): GroupBuyDealList {
    val params = buildMap {
        GroupBuyApi.addIfNotEmpty(this, "city_code", cityCode)
        GroupBuyApi.addIfNotEmpty(this, "category_id", categoryId)
        // limit is always sent, 20 unless the caller overrides it.
        put("limit", limit.toString())
    }
    val response = ToolsRequest.get(
        url = "/groupbuy/home/hot",
        param = params,
        showError = showError
    )
    // data 为 null 时返回空列表
    val element = response.dataElement()
    val list = if (element is JsonNull) null else response.jsonParser.decodeFromJsonElement<GroupBuyDealList>(element)
    return list ?: GroupBuyDealList()
}
