/*
 * Fetches one page of notifications and decodes the data into GroupBuyNotificationList. A JSON
 * null payload yields a default GroupBuyNotificationList() instead of null.
 */
package com.telravo.app.api

import com.telravo.app.api.model.GroupBuyNotificationList
import com.telravo.app.core.network.ToolsRequest
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.decodeFromJsonElement

suspend fun getNotifications(
    showError: Boolean,
    page: Int,
    pageSize: Int,
): GroupBuyNotificationList {
    // Only the paging keys are sent; this endpoint takes no filters here.
    val params = mapOf(
        "page" to page.toString(),
        "page_size" to pageSize.toString(),
    )
    val response = ToolsRequest.get("/groupbuy/notifications", params, showError)
    val element = response.dataElement()
    val list = if (element is JsonNull) {
        null
    } else {
        response.jsonParser.decodeFromJsonElement<GroupBuyNotificationList>(element)
    }
    // The default list stands in when the data element is JsonNull, so callers need no null check.
    return list ?: GroupBuyNotificationList()
}
