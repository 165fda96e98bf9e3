/*
 * Fetches one page of reviews from the reviews/mine endpoint and decodes the data into
 * GroupBuyReviewList. When the data is JSON null it returns a default GroupBuyReviewList(), so
 * callers never get null.
 */
package com.telravo.app.api

import com.telravo.app.api.model.GroupBuyReviewList
import com.telravo.app.core.network.ToolsRequest
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.decodeFromJsonElement

suspend fun getMyReviews(
    showError: Boolean,
    page: Int,
    pageSize: Int,
): GroupBuyReviewList {
    // A fixed two-key map is used because this request has no optional filters.
    val params = mapOf(
        "page" to page.toString(),
        "page_size" to pageSize.toString(),
    )
    val response = ToolsRequest.get("/groupbuy/reviews/mine", params, showError)
    val element = response.dataElement()
    val list = if (element is JsonNull) {
        null
    } else {
        response.jsonParser.decodeFromJsonElement<GroupBuyReviewList>(element)
    }
    // A JsonNull data element falls back to a default-constructed list.
    return list ?: GroupBuyReviewList()
}
