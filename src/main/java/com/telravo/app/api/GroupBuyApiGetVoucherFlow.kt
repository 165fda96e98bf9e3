/*
 * Fetches one page of a voucher's flow records, with voucherId placed in the request path. It
 * decodes the data element into a GroupBuyVoucherFlowList and falls back to an empty default list
 * when that element is JSON null.
 */
package com.telravo.app.api

import com.telravo.app.api.model.GroupBuyVoucherFlowList
import com.telravo.app.core.network.ToolsRequest
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.decodeFromJsonElement

suspend fun GroupBuyApi.getVoucherFlow(
    page: Int = 1,
    pageSize: Int = 20,
    voucherId: String,
    showError: Boolean = true,
): GroupBuyVoucherFlowList {
    // Paging values are always sent, even at their defaults of 1 and 20.
    val requestParams = mapOf(
        "page" to page.toString(),
        "page_size" to pageSize.toString(),
    )

    val response = ToolsRequest.get(
        url = "/groupbuy/vouchers/${voucherId}/flow",
        param = requestParams,
        showError = showError,
    )
    val element = response.dataElement()
    val flowList = if (element is JsonNull) {
        null
    } else {
        response.jsonParser.decodeFromJsonElement<GroupBuyVoucherFlowList>(element)
    }
    return flowList ?: GroupBuyVoucherFlowList()
}
