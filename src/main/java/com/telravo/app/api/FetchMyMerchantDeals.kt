/*
 * Requests one page of deals from the my-merchant endpoint, optionally filtered by keyword, and
 * decodes the response data into MyMerchantDeals. Unlike the sibling fetchers, it returns null
 * instead of an empty default when the data is JSON null.
 */
package com.telravo.app.api

import com.telravo.app.api.model.MyMerchantDeals
import com.telravo.app.core.network.ToolsRequest
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.decodeFromJsonElement

suspend fun getMyMerchantDeals(
    showError: Boolean,
    page: Int,
    pageSize: Int,
    keyword: String?,
): MyMerchantDeals? {
    val params = buildMap {
        // page and page_size are always sent as decimal strings, so page 2 with size 20 becomes
        // "2" and "20".
        put("page", page.toString())
        put("page_size", pageSize.toString())
        GroupBuyApi.addIfNotEmpty(this, "keyword", keyword)
    }
    val response = ToolsRequest.get("/groupbuy/my-merchant/deals", params, showError)
    val element = response.dataElement()
    // Callers must handle null here, because no empty MyMerchantDeals is built as a fallback.
    if (element is JsonNull) {
        return null
    }
    return response.jsonParser.decodeFromJsonElement<MyMerchantDeals>(element)
}
