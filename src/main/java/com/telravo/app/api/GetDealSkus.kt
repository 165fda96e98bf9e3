/*
 * Requests the SKU tiers of one deal by its id and decodes the response data into a
 * GroupBuySkuList.
 */
package com.telravo.app.api

import com.telravo.app.api.model.GroupBuySkuList
import com.telravo.app.core.network.ToolsRequest
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.decodeFromJsonElement

// 查询团购的 SKU 档位列表
suspend fun getDealSkus(dealId: String, showError: Boolean = true): GroupBuySkuList {
    val response = ToolsRequest.get(
        url = "/groupbuy/deals/$dealId/skus",
        showError = showError
    )
    // data 为 null 时返回空列表
    val element = response.dataElement()
    // Only a non-null element is decoded, so a body that does not match GroupBuySkuList throws a
    // decoding error instead of yielding the default list.
    val list = if (element is JsonNull) null else response.jsonParser.decodeFromJsonElement<GroupBuySkuList>(element)
    return list ?: GroupBuySkuList()
}
