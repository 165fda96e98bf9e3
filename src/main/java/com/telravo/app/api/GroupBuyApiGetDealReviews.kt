/*
 * Fetches one page of reviews for a deal. Optional tag and sort-order filters go into the query
 * only through addIfNotEmpty. When the data is JSON null, an empty default review list is
 * returned.
 */
package com.telravo.app.api

import com.telravo.app.api.model.GroupBuyReviewList
import com.telravo.app.core.network.ToolsRequest

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.decodeFromJsonElement

internal suspend fun getDealReviews(
    dealId: String,
    showError: Boolean = true,
    page: Int,
    pageSize: Int,
    tag: String? = null,
    orderBy: String? = null,
): GroupBuyReviewList {
    // Page and page size are always put, so this query is never empty and is passed as is, with no
    // conversion to null.
    val query = buildMap<String, String> {
        put("page", page.toString())
        put("page_size", pageSize.toString())
        with(GroupBuyApi) {
            addIfNotEmpty("tag", tag)
            addIfNotEmpty("order_by", orderBy)
        }
    }
    val response = ToolsRequest.get("/groupbuy/deals/$dealId/reviews", query, showError)
    val element = response.dataElement()
    // JSON null data skips decoding and falls back to the empty review list.
    val list: GroupBuyReviewList? =
        if (element is JsonNull) null else response.jsonParser.decodeFromJsonElement(element)
    return list ?: GroupBuyReviewList()
}
