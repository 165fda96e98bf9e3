/*
 * Fetches a page of vouchers with a GET request, optionally filtered by status and type, and
 * decodes the data element into a GroupBuyVoucherList. A JSON null data element gives an empty
 * default list.
 */
package com.telravo.app.api

import com.telravo.app.api.model.GroupBuyVoucherList
import com.telravo.app.core.network.ToolsRequest
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.decodeFromJsonElement

suspend fun GroupBuyApi.getVouchers(
    showError: Boolean = true,
    status: String = "",
    type: String = "",
    page: Int = 1,
    pageSize: Int = 20,
): GroupBuyVoucherList {
    val requestParams = buildMap {
        addIfNotEmpty("status", status)
        addIfNotEmpty("type", type)
        // page and page_size are sent on every call, unlike the two filters.
        put("page", page.toString())
        put("page_size", pageSize.toString())
    }

    val response = ToolsRequest.get(
        url = "/groupbuy/vouchers",
        param = requestParams,
        showError = showError,
    )
    val element = response.dataElement()
    val voucherList = if (element is JsonNull) {
        null
    } else {
        // Decoding failures are not caught here and reach the caller.
        response.jsonParser.decodeFromJsonElement<GroupBuyVoucherList>(element)
    }
    return voucherList ?: GroupBuyVoucherList()
}
