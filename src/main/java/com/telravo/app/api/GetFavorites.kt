/*
 * Requests one page of favorites, optionally filtered by target type, and decodes the data into a
 * GroupBuyFavoriteList, or a default instance when data is JSON null.
 */
package com.telravo.app.api

import com.telravo.app.api.model.GroupBuyFavoriteList
import com.telravo.app.core.network.ToolsRequest
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.decodeFromJsonElement

// 收藏列表
suspend fun getFavorites(
    showError: Boolean = true,
    targetType: String = "",
    page: Int = 1,
    pageSize: Int = 15
): GroupBuyFavoriteList {
    val params = buildMap {
        GroupBuyApi.addIfNotEmpty(this, "target_type", targetType)
        // Paging keys are always sent, by default page 1 with 15 items per page.
        put("page", page.toString())
        put("page_size", pageSize.toString())
    }
    val response = ToolsRequest.get(
        url = "/groupbuy/favorites",
        param = params,
        showError = showError
    )
    // data 为 null 时返回空列表
    val element = response.dataElement()
    val list = if (element is JsonNull) null else response.jsonParser.decodeFromJsonElement<GroupBuyFavoriteList>(element)
    return list ?: GroupBuyFavoriteList()
}
